package de.syteria.utils.error;

import java.text.NumberFormat;

/**
 * Exception, für Übergabeparameter unzulässig sind (Bereichsfehler, z. B. < 0
 * oder > 100).
 */
public class ParameterOutOfRangeException extends SyteriaRuntimeException
{
    private static final long serialVersionUID = -8913178556652955724L;

    protected static final String TEXT_FORMAT = "Der Parameter \"%s\" muss zwischen %s und %s liegen, war aber %s.";

    /**
     * Konstruktor für eine Integerexception.
     * 
     * @param parameterName String
     * @param value int
     * @param unterGrenze int
     * @param obereGrenze int
     */
    public ParameterOutOfRangeException(String parameterName, int value,
                                        int unterGrenze, int obereGrenze)
    {
        // Integer variant. The numbers are formatted without fraction digits but with the default
        // locale's grouping, e.g. 12345 becomes "12,345" in an English locale.
        this(generateFehlerSatz(Integer.class, parameterName, 
                                Integer.valueOf(value), 
                                Integer.valueOf(unterGrenze), 
                                Integer.valueOf(obereGrenze)),
                                parameterName, 
                                Integer.valueOf(value),
                                Integer.valueOf(unterGrenze), 
                                Integer.valueOf(obereGrenze));
    }

    /**
     * Eigentlicher Konstruktor.
     * 
     * @param fehlerSatz
     * @param parameterName
     * @param value
     * @param unterGrenze
     * @param obereGrenze
     */
    private ParameterOutOfRangeException(String fehlerSatz,
                                         String parameterName, Number value,
                                         Number unterGrenze,
                                         Number obereGrenze)
    {
        // Only the finished sentence is kept. The parameter name, value and bounds are not stored,
        // so a catcher can read them only from getMessage().
        super(fehlerSatz);
    }

    /**
     * Fehlersatz generieren Alle Formatparameter MUESSEN vom gleichen Typ sein!
     * 
     * @param parameterName
     * @param value
     * @param unterGrenze
     * @param obereGrenze
     * @return String
     */
    private static String generateFehlerSatz(Class<?> clazz,
                                             String parameterName,
                                             Number value,
                                             Number unterGrenze,
                                             Number obereGrenze)
    {
        NumberFormat nf = null;

        // This formatter gives one to three fraction digits in the default locale. For example,
        // 2.0 becomes "2.0" and 1.23456 becomes "1.235" in an English locale.
        NumberFormat f1 = NumberFormat.getInstance();
        f1.setMaximumFractionDigits(3);
        f1.setMinimumFractionDigits(1);
        // For Integer the configured formatter is replaced. Any other class keeps the fractional
        // format, so clazz must match the Number types passed in.
        if (clazz == Integer.class)
        { // es soll ein Integer gebildet werden
            f1 = NumberFormat.getIntegerInstance();
        }
        nf = f1;
        return String.format(TEXT_FORMAT, parameterName, nf.format(value),
                             nf.format(unterGrenze), nf.format(obereGrenze));
    }

    /**
     * Konstruktor für eine Doubleexception.
     * 
     * @param parameterName String
     * @param woert double
     * @param unterGrenze double
     * @param obereGrenze double
     */
    public ParameterOutOfRangeException(String parameterName, double woert,
                                        double unterGrenze, double obereGrenze)
    {
        // Double variant. Value and bounds get one to three fraction digits, so a bound of 100
        // prints as "100.0".
        this(generateFehlerSatz(Double.class, parameterName, 
                                Double.valueOf(woert), 
                                Double.valueOf(unterGrenze),
                                Double.valueOf(obereGrenze)), parameterName,
        Double.valueOf(woert), 
        Double.valueOf(unterGrenze), 
        Double.valueOf(obereGrenze));
    }
}
