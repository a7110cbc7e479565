/*
 * Runs Main.main with System.out redirected into a buffer, restoring the stream in finally. It
 * checks the printed lines: 356 gpsWerte.put lines, starting at 0.0000015° and ending at
 * 0.0007115°.
 */
package de.syteria.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class MainTest {
    @Test
    public void printsOneLinePerStepUpToMaxDistance() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // \R matches any line break, so the count holds whatever separator println uses.
        String[] lines = buf.toString().split("\\R");
        // 0.0000015° plus 355 steps of 0.000002° stays below 112 m; the next step does not.
        assertEquals(356, lines.length);
        assertEquals("gpsWerte.put(0.23239704, new TestLocation(-1f, -1, 0.0000015, 0.0000015));", lines[0]);
        assertEquals("gpsWerte.put(111.81550273, new TestLocation(-1f, -1, 0.0007115, 0.0007115));", lines[355]);
    }
}
