/*
 * Command-line tool that checks each argument as a device ID with GeraeteId.pruefRechnerName. When
 * the check fails, it appends the character from GeraeteId.fnPruefChr and checks the ID again. It
 * prints the result with its validity through a PrintStream in the console's encoding, which main
 * sets up before any ID is handled.
 */
package de.syteria.utils;

import de.syteria.utils.init.GeraeteId;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Diese Java-Klasse ergänzt und prüft Geräte-IDs.<br>
 * Eventuelle Parameter werden als zu prüfende Geräte-ID-Zeichenfolgen verstanden.
 */
@SuppressWarnings("WeakerAccess")
public class GeraeteIdGenerator {

    /**
     * Set in main; generateNew uses it, so it must not run before main has assigned it.
     */
    private static PrintStream out;

    public final static void main(String[] args)
            throws UnsupportedEncodingException, NoSuchFieldException, IllegalAccessException {

        String codepage = new OutputStreamWriter(System.out).getEncoding();
        // Any encoding name starting with Cp is replaced by IBM850 for the output stream.
        if (codepage.startsWith("Cp")) {
            codepage = "IBM850";
        }
        out = new PrintStream(System.out, true, codepage);

        out.println("GeräteId (" + codepage + ")");
        out.println();

        if (args.length > 0) {

            for (String id: args) {
                generateNew(id);
            }

        } else {
            out.println("Start: java -jar GeraeteIdGenerator.jar GeräteId [GeräteId]...");
        }
    }

    private static void generateNew(String geraeteId) {
        boolean ok = GeraeteId.pruefRechnerName(geraeteId);

        // A valid ID is printed unchanged; an invalid one gets the check character appended and is
        // checked again when printed, so the line can still say nicht gültig.
        if (!ok) {
            // Prüfzeichen anhängen
            geraeteId += GeraeteId.fnPruefChr(geraeteId);
        }

        // A length warning is printed unless the ID has 15 characters; for example, a 14-character
        // ID is printed with "14 Zeichen!! " in front.
        String xxx = geraeteId.length() == 15 ? "" : geraeteId.length()+" Zeichen!! ";

        out.println(xxx + geraeteId + " ist " + (GeraeteId.pruefRechnerName(geraeteId) ? "gültig" : "nicht gültig"));
    }


}
