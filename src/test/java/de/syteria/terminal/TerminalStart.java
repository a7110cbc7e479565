package de.syteria.terminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.syteria.ansatcomdiscomp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the terminal as Android would, under Robolectric, with the
 * stand-in servers on loopback; types the device id given as -DgeraeteId into InstallActivity's
 * prompt, follows the started activities and prints each screen reached, saving a PNG of it in
 * target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalStart
{
    @Test
    public void start() throws Exception
    {
        String geraeteId = System.getProperty("geraeteId", TerminalHost.GERAETE_ID);
        File dir = new File("target/screens");
        dir.mkdirs();
        TerminalHost host = new TerminalHost();
        try
        {
            host.start();
            String lastScreen = "";
            int n = 0;
            long mainSeit = 0;
            boolean eingegeben = false;
            long end = System.currentTimeMillis() + 120000;
            while (System.currentTimeMillis() < end && !host.activities.isEmpty() && !host.activities.get(0).isFinishing())
            {
                host.until(() -> false, 500);
                Activity top = host.top();
                Dialog dialog = host.dialog();
                View view = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
                String screen = top.getClass().getSimpleName() + (dialog != null ? " + Dialog" : "") + ":\n" + TerminalHost.texts(view);
                if (!screen.equals(lastScreen))
                {
                    File png = new File(dir, String.format("%02d-%s.png", ++n, top.getClass().getSimpleName()));
                    TerminalHost.savePng(view, png);
                    System.out.println("=== " + screen + "(" + png + ")\n");
                    lastScreen = screen;
                }
                if (dialog instanceof AlertDialog && antworten((AlertDialog) dialog, eingegeben ? null : geraeteId))
                    eingegeben = true;
                else if (eingegeben && screen.contains("ungültig"))
                    break;
                if (top instanceof MainActivity && dialog == null && mainSeit == 0)
                    mainSeit = System.currentTimeMillis();
                if (mainSeit > 0 && System.currentTimeMillis() - mainSeit > 15000)
                    break;
            }
            System.out.println("Received by the stand-in servers: " + host.server.received().size() + " telegrams");
        }
        finally
        {
            host.stop();
        }
    }

    /**
     * Answers the install dialogs as a user would: the device id into the prompt (once), then
     * "App starten". True when the id was typed.
     */
    private static boolean antworten(AlertDialog dialog, String geraeteId)
    {
        EditText input = TerminalHost.find(dialog.getWindow().getDecorView(), EditText.class, e -> true);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (input != null && positive != null && geraeteId != null)
        {
            input.setText(geraeteId);
            positive.performClick();
            return true;
        }
        if (neutral != null && "App starten".contentEquals(neutral.getText()))
            neutral.performClick();
        return false;
    }
}
