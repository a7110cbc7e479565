/*
 * Groups Bluetooth state codes 1 to 5 as implicitly static int constants of an annotation type.
 */
package de.syteria.utils.enums;

import java.lang.annotation.Documented;

@Documented
public @interface BlueToothStatus {
    int unbekannt = 1;
    int keinBluetooth=2;
    int blueToothEin=3;
    int blueToothAus=4;
    int keineRechte =5;
}
