package de.syteria.utils.vbhelper;

/**
 * Holds a boolean that a called method can change for its caller (VB "ByRef").
 */
public class ByRefBoolean
{
	private boolean value;

	public ByRefBoolean(boolean value)
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}

	public boolean isTrue()
	{
		return value;
	}

	public boolean isFalse()
	{
		return !value;
	}
}
