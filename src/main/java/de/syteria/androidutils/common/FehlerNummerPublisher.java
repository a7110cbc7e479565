/*
 * Maps numeric error codes and Bluetooth connection status names to user-facing texts from the
 * Android string resources. Both methods are static and keep no state, so callers pass in the
 * Resources to read from.
 */
package de.syteria.androidutils.common;

import android.content.res.Resources;

import de.syteria.androidutils.R;
import de.syteria.utils.enums.BluetoothConnectionStatus;

public class FehlerNummerPublisher {

    /**
     * Only codes 500, 502, 203 and 512 have a text, and every other code returns null, so callers
     * must handle a null result. For example, 404 matches no case and returns null.
     */
    public static String getTextForFehlerNr( final Resources resources, final int fehlerNr ) {
        String anwederTextString = null;
        switch ( fehlerNr ) {
            case 500:
                anwederTextString = resources.getString( R.string.anwendertext500 );
                break;
            case 502:
                anwederTextString = resources.getString( R.string.anwendertext502 );
                break;
            case 203:
                anwederTextString = resources.getString( R.string.anwendertext203 );
                break;
            case 512:
                anwederTextString = resources.getString( R.string.anwendertext512 );
        }

        return anwederTextString;
    }

    public static String getTextForBluetoothFehler( final Resources ressourcen, final String fehlerId ) {
        // valueOf needs the exact name of an enum constant. An unknown name throws
        // IllegalArgumentException and a null id throws NullPointerException, before any text is
        // chosen.
        final BluetoothConnectionStatus fehler = BluetoothConnectionStatus.valueOf( fehlerId );
        final String msg;
        switch ( fehler ) {
            case woosimNichtConnected :
            case neustartVersuchFehlheschlagen :
            case wosimConnectionLost :
            case woosimConnectionFehlgeschlagen :
            case nicht_gefunden :
            case unbekannt :
                msg= ressourcen.getString( R.string.anwendertext_bluetooth_unbekannt );
                break;
            case blueToothFehlerkeineRechte :
                msg= ressourcen.getString( R.string.anwendertext_bluetooth_keine_Rechte );
                break;
            case woosimDruckerNichtGepaired :
                msg= ressourcen.getString( R.string.anwendertext_printer_nicht_gefunden );
                break;
            case mehrAlsEinWoosimDruckerGefunden :
                msg= ressourcen.getString( R.string.anwendertext_bluetooth_zwei_drucker );
                break;
            case blueToothFehler :
                msg= ressourcen.getString( R.string.anwendertext_bluetooth_fehler );
                break;
            // A status without its own text, such as a successful connection, falls back to the
            // raw id string that was passed in.
            default:
                msg= fehlerId;
        }
        return msg;
    }
}
