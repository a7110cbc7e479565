/*
 * Lists Bluetooth discovery, pairing and printer connection outcomes, ending with unbekannt; the
 * constants carry no data of their own.
 */
package de.syteria.utils.enums;

public enum BluetoothConnectionStatus {
    gefunden,
    nicht_gefunden,
    gefunden_paired,
    blueToothFehler,
    blueToothFehlerkeineRechte,
    woosimDruckerNichtGepaired,
    woosimConnectionErfolgreich,
    woosimConnectionFehlgeschlagen,
    woosimNichtConnected,
    wosimConnectionLost,
    mehrAlsEinWoosimDruckerGefunden,
    neustartVersuchFehlheschlagen,
    unbekannt;

}
