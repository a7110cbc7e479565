/*
 * Picks the next free numeric suffix for files named baseName followed by digits, counting up from
 * the number in the first listed name past every suffix already in use.
 */
package de.syteria.utils.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameFinder
	{
	private String baseName;
	
	public FileNameFinder(String baseName)
		{
		this.baseName = baseName;
		}

	/**
	 * For example, baseName "log" and files ["log3.txt", "log4.txt"] gives a start of 3; then 4 is
	 * taken, so the result is 5. An empty array returns 0, and baseName is used as regex syntax.
	 */
	public int findNextSuffix(String[] alFiles)
		{
		int numFound = 0;
		if(alFiles.length > 0)
			{
			String file = alFiles[0];
			Pattern p = Pattern.compile(baseName + "(\\d+)");
			Matcher m = p.matcher(file);
			int suffix = 0;
			if(m.find())
				{
				suffix = Integer.parseInt(m.group(1));
				}
			boolean restart = true;
			for(int i = 0; i < alFiles.length && restart; i++)
				{
				++suffix;
				restart = false;
				int j = 0;
				for(; j < alFiles.length; j++)
					{
					if(alFiles[j].matches(baseName + suffix + ".*"))
						{
						restart = true;
						break;
						}
					}
				
				if(suffix < alFiles.length)
					{
					file = alFiles[suffix];
					}
				numFound = suffix;
				}
			}
		return numFound;
		}
	}
