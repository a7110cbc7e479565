/*
 * Callback for print outcomes, together with the integer status codes it receives. Code 0 is the
 * uninitialised state, 1 to 3 are the OK states and 4 to 9 are the kannNichtDrucken variants.
 */
package de.syteria.androidutils.printer;

import androidx.annotation.IntDef;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PrintResultListener {

    void onDruckStatus( @DruckStatus final int druckStatus );

    int NICHT_INITIALISIERT = 0;
    int OK = 1;
    int OK_IMDRUCKPROZESS = 2;
    int OK_AUSDRUCK_ABGESCHLOSSEN = 3;

    int kannNichtDrucken = 4;
    int kannNichtDruckenSensor = 5;
    int kannNichtDruckenBluetooth = 6;
    int kannNichtDruckenConnection = 7;
    int kannNichtDruckenSensorTimeout = 8;
    int getKannNichtDruckenKlappe = 9;

    /**
     * Source-retention IntDef that lets Android lint check that ints annotated as DruckStatus come
     * from the listed constants.
     */
    @Documented
    @Retention( RetentionPolicy.SOURCE )
    @IntDef ( {
       NICHT_INITIALISIERT,
       OK,
       OK_IMDRUCKPROZESS,
       OK_AUSDRUCK_ABGESCHLOSSEN,
       kannNichtDrucken,
       kannNichtDruckenSensor,
       kannNichtDruckenBluetooth,
       kannNichtDruckenConnection,
       getKannNichtDruckenKlappe
    } )
    @interface DruckStatus {}

}
