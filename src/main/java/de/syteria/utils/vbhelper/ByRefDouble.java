package de.syteria.utils.vbhelper;

/**
 * Holds a double that a called method can change for its caller (VB "ByRef").
 */
public class ByRefDouble
{
	private double value;

	public ByRefDouble(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}
}
