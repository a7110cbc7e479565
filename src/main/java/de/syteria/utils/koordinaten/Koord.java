/*
 * Converts between a long count of 1/3,600,000 degree units and a double in decimal degrees.
 */
package de.syteria.utils.koordinaten;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Koordinaten Hilfsklasse
 */
public class Koord {
    private static final int PRECIZION = 8; // Komma-Stellen fuer Genauigkeit bei der Berechnung

    // Prevent instantiation
    private Koord() {
    }

    public static double GPS_Msec2GradDez(long gps_msec){
        // Divides to 8 decimal places, rounding half up, so 1800000 gives 0.5.
        return BigDecimal.valueOf(gps_msec).divide(BigDecimal.valueOf(3600000d), PRECIZION, RoundingMode.HALF_UP).doubleValue();
    }

    public static long GPS_GradDez2Msec(double gradDez){
        // The cast truncates toward zero, so 0.5 gives 1800000.
        return (long)(gradDez * 3600000);
    }
}
