/*
 * Runs the id generator's main with its output captured and compares the text after the header,
 * then checks one GeraeteId accessor. assertOutput swaps System.out for a buffer and restores it
 * in finally. It reads the charset name from the header's parentheses and compares the whole
 * output decoded in that charset.
 */
package de.syteria.utils;

import static org.junit.Assert.assertEquals;

import de.syteria.utils.init.GeraeteId;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class GeraeteIdGeneratorTest {
    /** Runs the program and checks what follows its header; it writes in the charset it names there. */
    private static void assertOutput(String expected, String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush writes each println straight into buf, before it is read below.
        System.setOut(new PrintStream(buf, true));
        try {
            GeraeteIdGenerator.main(args);
        } finally {
            System.setOut(old);
        }
        // ISO-8859-1 decodes any byte sequence one byte per character, so the parentheses and the
        // charset name between them can be found whatever charset was used.
        String raw = buf.toString(StandardCharsets.ISO_8859_1);
        String name = raw.substring(raw.indexOf('(') + 1, raw.indexOf(')'));
        Charset cs = Charset.forName(name);
        String nl = System.lineSeparator();
        // println ends lines with the platform separator, so the expected \n are replaced to
        // match.
        String all = "GeräteId (" + name + ")" + nl + nl + expected.replace("\n", nl);
        // Passing the expected text through the same charset turns characters it cannot encode,
        // such as ä, into the same replacement the output got.
        assertEquals(new String(all.getBytes(cs), cs), buf.toString(cs));
    }

    @Test
    public void appendsMissingCheckCharacterAndSaysWhetherValid() throws Exception {
        // Three ids give three lines: the short id gets a character appended, the complete one is
        // echoed, and "ABC" is extended to ABCQ and reported by length as invalid.
        assertOutput("HE-EWF--BUS001X ist gültig\n"
                + "HE-EWF--BUS001X ist gültig\n"
                + "4 Zeichen!! ABCQ ist nicht gültig\n",
                "HE-EWF--BUS001", "HE-EWF--BUS001X", "ABC");
    }

    @Test
    public void withoutIdPrintsUsage() throws Exception {
        assertOutput("Start: java -jar GeraeteIdGenerator.jar GeräteId [GeräteId]...\n");
    }

    @Test
    public void theServiceNumberLeavesTheIdWhole() {
        GeraeteId id = new GeraeteId("HE-EWF--BUS001X");
        assertEquals("BUS0", id.getDienstnummer());
        assertEquals("HE-EWF--BUS001X", id.toString());
    }
}
