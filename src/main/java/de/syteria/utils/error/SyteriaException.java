package de.syteria.utils.error;

import de.syteria.utils.enums.FehlerEnum;

/**
 * Allgemeine Exception falls keine spezielle
 * ESMFehler-Exception s. w. e. l.
 * Die Exception beinhaltet verpflichtend einen AnwenderText,
 * eine FehlerNr und einen FehlerEnum.
 */
public class SyteriaException extends Exception
{
    private static final long serialVersionUID = 2841388667879844522L;

    /**
     * simpleClassName and methodName are not set by the constructor. They stay null until their
     * setters are called.
     */
    private String simpleClassName = null;
    
    private String methodName = null;
    
    private String anwenderText;
    
    private FehlerEnum fehler;
    
    private int fehlerNr;

    /**
     * Konstruktor
     * 
     * @param message
     * @param anwenderText
     * @param fehler
     * @param fehlerNr
     * @param cause
     */
    public SyteriaException(String message, 
                          String anwenderText, 
                          FehlerEnum fehler, 
                          int fehlerNr, 
                          Throwable cause)
    {
        // Only message and cause go to Exception. anwenderText, fehler and fehlerNr are stored
        // here as given, without a null check, and are reachable only through the getters.
        super(message, cause);
        this.anwenderText = anwenderText;
        this.fehler = fehler;
        this.fehlerNr = fehlerNr;
    }

    public String getAnwenderText()
    {
        return anwenderText;
    }

    public FehlerEnum getFehler()
    {
        return fehler;
    }

    public int getFehlerNr()
    {
        return fehlerNr;
    }

    public String getSimpleClassName()
    {
        return simpleClassName;
    }

    public void setSimpleClassName(String simpleClassName)
    {
        this.simpleClassName = simpleClassName;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    /**
     * @return serialVersionUID (ID für ObjectOutputStream)
     */
    public static long getSerialversionuid()
    {
        // Returns the same constant that serialization uses for this class.
        return serialVersionUID;
    }
}
