package de.syteria.utils.vbhelper;

/**
 * Holds a String that a called method can change for its caller (VB "ByRef").
 * As a CharSequence it stands for its current value.
 */
public class ByRefString implements CharSequence
{
	private String value;

	public ByRefString(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean contains(CharSequence s)
	{
		return value.contains(s);
	}

	@Override
	public int length()
	{
		return value.length();
	}

	@Override
	public char charAt(int index)
	{
		return value.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return value.subSequence(start, end);
	}

	@Override
	public String toString()
	{
		return value;
	}
}
