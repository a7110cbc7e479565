package de.syteria.terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.startup.ESMInitImpl;
import de.syteria.terminal.common.settings.StartupTerminalActivity;

/**
 * Steps of the order-list tests (main screen) on top of TerminalHost: a device that can play
 * sounds, edits of the stand-in's data file, answers to dialogs and time passing on the UI thread.
 */
public final class MainListSteps
{
    private MainListSteps()
    {
    }

    /**
     * For the rule tests: the terminal's factory and an empty database, without the stand-in.
     */
    public static void factoryWithoutServer() throws ClassNotFoundException
    {
        Class.forName(StartupTerminalActivity.class.getName());
        new AndroidLogcatLogger();
        ESMInitImpl.getInstanceImpl().init(RuntimeEnvironment.getApplication(), "15");
    }

    /**
     * Returns the media players the terminal creates from now on. Call before the factory exists.
     */
    public static List<ShadowMediaPlayer> deviceWithSound()
    {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /**
     * Replaces a piece of the stand-in's data file, which it reads again for every request.
     */
    public static void editData(TerminalHost host, String piece, String replacement) throws IOException
    {
        String data = new String(Files.readAllBytes(host.dataFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(piece, data.contains(piece));
        Files.write(host.dataFile.toPath(), data.replace(piece, replacement).getBytes(StandardCharsets.UTF_8));
    }

    public static String screen(Activity activity)
    {
        return TerminalHost.texts(activity.getWindow().getDecorView());
    }

    /**
     * Presses a button of the dialog in front.
     */
    public static void answer(TerminalHost host, int button)
    {
        ((AlertDialog) host.dialog()).getButton(button).performClick();
        host.step();
    }

    /**
     * Lets time pass on the UI thread (delayed posts run), then steps the host.
     */
    public static void pass(TerminalHost host, long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.step();
    }

    /**
     * Like TerminalHost.until, with time passing on the UI thread between the checks.
     */
    public static boolean until(TerminalHost host, BooleanSupplier condition, long timeoutMillis)
    {
        return host.until(() ->
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, timeoutMillis);
    }
}
