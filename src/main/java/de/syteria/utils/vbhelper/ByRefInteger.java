package de.syteria.utils.vbhelper;

/**
 * Holds an int that a called method can change for its caller (VB "ByRef").
 */
public class ByRefInteger
{
	private int value;

	public ByRefInteger(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
