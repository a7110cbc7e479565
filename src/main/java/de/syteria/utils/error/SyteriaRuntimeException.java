/*
 * Abstract unchecked base exception whose four constructors hand a message, a cause or both to
 * RuntimeException; ParameterOutOfRangeException builds its formatted message and passes it
 * through the message constructor.
 */
package de.syteria.utils.error;

/**
 * Basisklasse für RuntimeExceptions in syteria und esm.
 *
 */
public abstract class SyteriaRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -7107209176816851248L;

    public SyteriaRuntimeException()
    {
        super();
    }

    public SyteriaRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SyteriaRuntimeException(String message)
    {
        super(message);
    }

    public SyteriaRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
