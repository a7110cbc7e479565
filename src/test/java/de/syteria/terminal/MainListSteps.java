package de.syteria.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Steps of the order-list tests (main screen) on top of TerminalHost: the media players the
 * terminal creates, the screen's texts and time passing on the UI thread.
 */
public final class MainListSteps
{
    private MainListSteps()
    {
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

    public static String screen(Activity activity)
    {
        return TerminalHost.texts(activity.getWindow().getDecorView());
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
