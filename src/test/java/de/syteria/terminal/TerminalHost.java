package de.syteria.terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.startup.ESMInitAndroid;
import de.syteria.androidutils.startup.ESMInitImpl;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.common.settings.StartupTerminalActivity;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DispatchStandIn;

/**
 * Plays Android's part for the terminal under Robolectric: launches the activities and the service
 * that the terminal starts, hands results back to the caller and runs the main looper.
 */
public class TerminalHost
{
    /** Port of the licence server in application.properties (TerminalUpdateUrl). */
    public static final int PORT = 18080;
    public static final String GERAETE_ID = "HE-EWF--BUS001X";
    public static final String VDV_SERVER = "HE-EWF--VDV001K";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    public final File dataFile;
    public final DispatchStandIn server;

    /**
     * Starts the stand-in server on a copy of the data file, so that a test can change it.
     */
    public TerminalHost() throws IOException
    {
        dataFile = File.createTempFile("dispatch-data", ".xml");
        dataFile.deleteOnExit();
        Files.copy(new File("stubs/standin/dispatch-data.xml").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = startServer(dataFile);
        if (Boolean.getBoolean("terminal.log"))
            ShadowLog.stream = System.out;
        // A device that plays every sound for half a second, on a validated Wi-Fi network.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED})
            shadowOf(wifi).addCapability(capability);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * On the licence server's port where it is free; else (tests running side by side) on any
     * free port, the licence requests then meeting the other run's stand-in, which refuses too.
     */
    private static DispatchStandIn startServer(File dataFile) throws IOException
    {
        try
        {
            return DispatchStandIn.start(PORT, dataFile);
        }
        catch (BindException e)
        {
            return DispatchStandIn.start(0, dataFile);
        }
    }

    /**
     * The terminal's factory and an empty database, without the stand-in (also for the rule tests).
     */
    public static void factoryWithoutServer() throws ClassNotFoundException
    {
        // Its static block sets the factory's settings, as when Android loads the launcher first.
        Class.forName(StartupTerminalActivity.class.getName());
        new AndroidLogcatLogger();
        ESMInitImpl.getInstanceImpl().init(RuntimeEnvironment.getApplication(), "15");
    }

    /**
     * Test only: creates the database and puts into the Init table the device id and the values
     * that the licence server would deliver, pointing at the stand-in.
     */
    public void seedBehindLicenceCheck() throws ClassNotFoundException
    {
        factoryWithoutServer();
        GlobalDefinition g = GlobalDefinition.getInstance();
        g.dbInitWertSetzen("", InitKey.PPC_GeraeteId, GERAETE_ID, 0, 0, ESMFormat.now(), false, true);
        g.dbInitWertSetzen("", InitKey.LOCAL_CommServerHost, "127.0.0.1", 0, 0, ESMFormat.now(), false, true);
        g.dbInitWertSetzen("", InitKey.LOCAL_CommServerPort, Integer.toString(server.getPort()), 0, 0, ESMFormat.now(), false, true);
        g.dbInitWertSetzen("", InitKey.LOCAL_VDV_SERVERNAMES, VDV_SERVER, 0, 0, ESMFormat.now(), false, true);
        g.dbInitWertSetzen("", InitKey.LOCAL_AboID, "1", 0, 0, ESMFormat.now(), false, true);
        g.dbInitWertSetzen("", InitKey.LOCAL_IsSecure, "0", 0, 0, ESMFormat.now(), false, true);
        ((ESMInitAndroid) ESMInit.getInstance()).setStatus(AppStatus.STARTING);
        ((ESMInitAndroid) ESMInit.getInstance()).checkDatabase();
        ESMInit.getInstance().setAboID();
    }

    /**
     * Replaces a piece of the stand-in's data file, which it reads again for every request.
     */
    public void edit(String from, String to) throws IOException
    {
        String data = Files.readString(dataFile.toPath());
        assertTrue(from, data.contains(from));
        Files.writeString(dataFile.toPath(), data.replace(from, to));
    }

    /** Sets a setting the dispatch stand-in delivers (ConfigInfo) in the test's copy of its data file. */
    public void setting(String arg, String wert) throws IOException
    {
        String data = Files.readString(dataFile.toPath());
        String einstellung = "<Einstellung arg=\"" + arg + "\" wert=\"" + wert + "\"/>";
        Matcher m = Pattern.compile("<Einstellung arg=\"" + Pattern.quote(arg) + "\" wert=\"[^\"]*\"/>").matcher(data);
        data = m.find() ? m.replaceFirst(einstellung) : data.replace("</StandIn>", einstellung + "\n</StandIn>");
        Files.writeString(dataFile.toPath(), data);
    }

    public StartupTerminalActivity start()
    {
        return launch(StartupTerminalActivity.class, new Intent(Intent.ACTION_MAIN), -1);
    }

    /**
     * Starts behind the licence check and waits for MainActivity.
     */
    public void startToMain() throws ClassNotFoundException
    {
        seedBehindLicenceCheck();
        start();
        assertTrue(untilTop(MainActivity.class, 60000));
    }

    private <T extends Activity> T launch(Class<T> cls, Intent intent, int requestCode)
    {
        if (!activities.isEmpty())
            controllers.get(top()).pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c.get());
        controllers.put(c.get(), c);
        requestCodes.put(c.get(), requestCode);
        return c.get();
    }

    /**
     * Turns the device: Android makes the activity in front anew; the host goes on with the new one.
     */
    public Activity recreate()
    {
        Activity alt = top();
        ActivityController<? extends Activity> c = controllers.remove(alt).recreate();
        activities.set(activities.size() - 1, c.get());
        controllers.put(c.get(), c);
        requestCodes.put(c.get(), requestCodes.remove(alt));
        step();
        return c.get();
    }

    public Activity top()
    {
        return activities.get(activities.size() - 1);
    }

    /**
     * One round: runs the main looper, creates the started services, launches the started
     * activities and returns the results of the finished ones.
     */
    @SuppressWarnings("unchecked")
    public void step()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent si;
        while ((si = shadowOf(app).getNextStartedService()) != null)
            services.add(Robolectric.buildService((Class<? extends Service>) classOf(si), si).create().startCommand(0, 1).get());
        if (activities.isEmpty())
            return;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null)
        {
            if (started.intent.getComponent() != null)
                launch((Class<? extends Activity>) classOf(started.intent), started.intent, started.requestCode);
        }
        for (int i = activities.size() - 1; i > 0; i--)
        {
            Activity a = activities.get(i);
            if (!a.isFinishing())
                continue;
            activities.remove(i);
            controllers.remove(a).pause().stop().destroy();
            Activity caller = activities.get(i - 1);
            int requestCode = requestCodes.remove(a);
            if (requestCode >= 0)
                shadowOf(caller).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            if (i - 1 == activities.size() - 1)
                controllers.get(caller).resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> classOf(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Steps until the condition holds; false after the time is up.
     */
    public boolean until(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            step();
            if (condition.getAsBoolean())
                return true;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public boolean untilTop(Class<? extends Activity> cls, long timeoutMillis)
    {
        return until(() -> !activities.isEmpty() && cls.isInstance(top()), timeoutMillis);
    }

    /**
     * The dialog in front, if one shows.
     */
    public Dialog dialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Presses a button (DialogInterface.BUTTON_...) of the dialog in front, waiting for it if it
     * is still being posted.
     */
    public void answer(int button)
    {
        assertTrue(until(() -> dialog() != null, 5000));
        ((AlertDialog) dialog()).getButton(button).performClick();
        step();
    }

    /**
     * The first view of the class in a view tree that fits.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View v, Class<T> cls, Predicate<T> which)
    {
        if (cls.isInstance(v) && which.test((T) v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T found = find(((ViewGroup) v).getChildAt(i), cls, which);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The visible texts of a view tree, one per line.
     */
    public static String texts(View v)
    {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb)
    {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * Draws a view tree into a PNG file.
     */
    public static void savePng(View v, File file) throws IOException
    {
        int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Ends what the terminal left running.
     */
    public void stop()
    {
        for (Service s : services)
            s.onDestroy();
        server.stop();
    }
}
