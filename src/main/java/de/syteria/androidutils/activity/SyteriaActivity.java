package de.syteria.androidutils.activity;

import android.content.Intent;

import java.util.concurrent.Future;

/**
 * Contract between the activities and shared helpers. Intent keys and request codes are constants
 * here so callers and receivers use the same values.
 */
public interface SyteriaActivity {
    /** Name of Intent Parameter to start a Detail Activity (FW or MA) - expects long FW_PS */
    String INTENT_KEY_FW = "FahrtwunschPs";
    /** Name of Intent Parameter to start a MA Activity for a Fw where the Fw is NOT is DB - expects long FG_PS */
    String INTENT_KEY_FG_LFDNR = "Fahrtwunsch LfdNr";
    /** Name of Intent Parameter to start a Detail Activity (Fahrt) - expects long Aus_PS or null for PS_NEW*/
    String INTENT_KEY_FAHRTPS = "Aus Fahrt Object PS";
    /** Name of Intent Parameter to start a Detail Activity (Haltestelle in Linie) - expects long HLinie_PS or null for PS_NEW */
    String INTENT_KEY_HLINIEPS = "Hlinie Object PS";
    /** Name of Intent Parameter to start a Detail Activity (Auftrag) - expects long PS or null for PS_NEW */
    String INTENT_KEY_AUFTRAG = "AuftragPs";
    /** Name of Intent Parameter to start a Detail Activity (Tarifzweig bzw. Fahrtart) - expects ESTarifzweig*/
    String INTENT_KEY_TARIFZWEIG = "Tarifzweig bzw Fahrtart";
    /** Name of Intent Parameter for the Id of the day (TagPs) */
    String INTENT_KEY_TAGPS = "Id des Tages (TagPs)";
    /** Name of Intent Parameter for the kind of ticket (Fahrkarte/Zuschlag) */
    String INTENT_KEY_FAHRKARTENART = "Fahrkartenart Fahrkarte/Zuschlag";
    /** Name of Intent Parameter for the number of a Haltestelle */
    String INTENT_KEY_HSTNR = "Haltestelle Nr";
    /** Name of Intent Parameter to do a call to protocol comparison server - expects VDV-Acro of the system */
    String INTENT_KEY_VDVSERVER = "VdvServerName";

    /** Get the User to the settings page (e.g. after he checked "DO NOT ASK AGAIN */
    int REQUEST_CODE_APP_SETTINGS = 1207;

    /**
     * All request codes (1204, 1205, 1207, 1208) must stay distinct, because results for all of
     * them arrive through the same activity result path.
     */
    int LOCATION_SETTINGS = 1208;

    /** Request ID for GPS permission result. */
    int REQUEST_CODE_GPS = 1204;

    int REQUEST_MUST_UPDATE_AUFTRAG_STATUS = 1205;

    int DATEN_PS_ALL = -1;

    /**
     * Fire-and-forget: an exception thrown by run is not returned to the caller.
     */
    void runOnBackgroundThread(Runnable run);
    /**
     * Use this instead of runOnBackgroundThread when the caller must wait for completion or see an
     * exception through the returned Future.
     */
    Future<?> submitOnBackgroundThread(Runnable run);

    /**
     * Refresh view with new data
     */
    void refreshDatenAnzeige(int dataPsVeraendert);

    boolean isPaused();

    void setTimeOnDatastatus(String sb);

    /**
     * Declared here so code holding only the interface can start activities.
     */
    void startActivity(Intent i);

}
