package de.syteria.utils.vbhelper;

/**
 * Holds an object reference that a called method can set for its caller (VB "ByRef").
 */
public class ByRefObject<T>
{
	private T object;

	public ByRefObject()
	{
	}

	public ByRefObject(T object)
	{
		this.object = object;
	}

	public T getObject()
	{
		return object;
	}

	public void setObject(T object)
	{
		this.object = object;
	}
}
