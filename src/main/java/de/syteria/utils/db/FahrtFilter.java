/*
 * Selects which trips (AusFahrt) should be shown now. Each trip is checked against yesterday,
 * today and tomorrow as the operating day, so one trip can be returned up to three times, each
 * with its own day. A trip passes when its display window has already started and its validity
 * (AusGueltig) covers the day for this federal state. It must also belong to the day's epoch and
 * end no earlier than the configured minutes before now. The lead time read in the constructor is
 * added to each trip's registration minutes, and the preview hours and minutes after trip end are
 * read again on each filter call.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.oedibus.FahrtLoader;
import de.syteria.utils.enums.Bundesland;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FahrtFilter {
  /**
   * Extra minutes added to every trip's registration lead (getAnm) before the display window is
   * computed.
   */
  protected int abrufVorabMin = 0;
  /**
   * Derived from the device id; passed to isGueltig so that validity can depend on the state.
   */
  private Bundesland bundesland = Bundesland.getBy(ESMInit.getInstance().getGeraeteID());
  private final DatabaseLoader<AusGueltig> gueltigPersister = PersisterFactory.getInstance().getDatabaseLoader(AusGueltig.class);
  private final FahrtLoader loader;

  public FahrtFilter(FahrtLoader loader) {
    // Read for the first configured VDV server only; if the lookup returns false, the value stays
    // 0.
    ByRefInteger iZwAbrufVorab = new ByRefInteger(abrufVorabMin);
    if (GlobalDefinition.getInstance().dbInitIntHolen(ESMInit.getInstance().getVDVServerNames()[0], InitKey.PPC_AbrufVorab, iZwAbrufVorab)) {
      abrufVorabMin = iZwAbrufVorab.getValue();
    }
    this.loader = loader;
  }

  public List<AusFahrt> filter(List<AusFahrt> fahrtenarray) {
    List<AusFahrt> fahrten = new ArrayList<>();
    ByRefInteger iZwVorschauStunden = new ByRefInteger(1); // Voreinstellung 1 h
    GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_VorschauStunden, iZwVorschauStunden);
    ByRefInteger iZwAbrufNachFahrtende = new ByRefInteger(0); // Voreinstellung 0 min
    GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_AbrufNachFahrtende, iZwAbrufNachFahrtende);

    // Starts one day back; the loop advances the same Calendar, so it covers yesterday, today and
    // tomorrow.
    Calendar betriebstag = ESMFormat.now();
    betriebstag.add(Calendar.DAY_OF_MONTH, -1);

    // gestern, heute und morgen als Betriebstag prüfen
    for (int i = 0; i < 3; i++) {
      fahrten.addAll(filterfahrt(fahrtenarray, betriebstag, iZwVorschauStunden, iZwAbrufNachFahrtende));
      betriebstag.add(Calendar.DAY_OF_MONTH, 1);
    }

    return fahrten;
  }

  private List<AusFahrt> filterfahrt(List<AusFahrt> fahrtenarray, Calendar betriebstag, ByRefInteger iZwVorschauStunden, ByRefInteger iZwAbrufNachFahrtende) {
    List<AusFahrt> fahrten = new ArrayList<>();
    ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
    StammdatenPersister stammdaten = PersisterFactory.getInstance().getStammdatenPersister();
    int vorschauStunden = iZwVorschauStunden.getValue();
    Calendar jetzt = ESMFormat.now();
    for (AusFahrt zwFahrt : fahrtenarray) {
      // The epoch number depends on both the operating day and the trip's server, so it is fetched
      // for each trip and day.
      int epoche4datum = stammdaten.getEpoche4Datum(betriebstag, zwFahrt.getVdvServer());
      Calendar abZeit = zwFahrt.getAbZeit().setTo(betriebstag);
      // Fahrtart B overrides the sum below with a fixed 10 minutes.
      int anm = zwFahrt.getAnm() + abrufVorabMin;
      if (zwFahrt.getFahrtArt() == FahrtArt.B) {
        anm = 10; // Fahrtart B: fest 10 min
      }
      // Moves the departure back to the start of the display window. With 0 preview hours and anm
      // 15, the window opens 15 min early, and an anm of 90 is capped at 60. With 2 preview hours
      // and anm 15, max(15, 120) opens it 120 min early.
      if (vorschauStunden == 0) {
        // bei einer Vorausschau von null Stunden wird die Fahrtanmeldung berücksichtigt
        abZeit.add(Calendar.MINUTE, -Math.min(anm, 60));
      } else {
        // Ansonsten die Anzeigeneinstellung
        abZeit.add(Calendar.MINUTE, -Math.max(anm, vorschauStunden * 60));
      }
      // Continues only when the minute difference from now to the shifted start is negative.
      if (DateDiff.dateDiff(DateInterval.MINUTE, jetzt, abZeit) < 0) {
        // Prüfen, ob Fahrt am Betriebstag fährt und ob die Epoche zutrifft
        int gueltigPs = zwFahrt.getGueltigPs();
        AusGueltig gueltig = gueltigPersister.getById(gueltigPs, zwFahrt.getVdvServer());
        if (gueltig == null) {
          protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "getById()", ESMProtokoll.Kenn.PROG,
                  "Gültigkeit " + gueltigPs + " nicht gefunden.(HLinie: " + zwFahrt.getHLiniePs() + "; FahrtBez: " + zwFahrt.getBezeichnung(),
                  ESMProtokoll.Typ.FEHLER, null);
          // A trip with an unknown validity record is logged and skipped for this day.
          continue;
        }
        if (gueltig.isGueltig(betriebstag, bundesland.id)) {
          // A fresh departure time is needed because abZeit was shifted above.
          final Calendar iZwZeit = zwFahrt.getAbZeit().setTo(betriebstag);
          if (stammdaten.isfahrtinEpoche4pruefdatum(zwFahrt, epoche4datum)) {
            final AusFahrt.Build fahrtBuilder = new AusFahrt.Build(zwFahrt);
            // fillHpktUndMaxKursZeit fills the builder, and its result is added to the departure
            // to give the latest end time of the trip.
            Calendar maxendtime = loader.fillHpktUndMaxKursZeit(fahrtBuilder).addTo(iZwZeit);
            // Anzeige bis iZwAbrufNachFahrtende min nach Fahrtende
            if (DateDiff.dateDiff(DateInterval.MINUTE, jetzt, maxendtime) > iZwAbrufNachFahrtende.getValue() * -1) {
              // The day is cloned because filter keeps advancing the same Calendar after this
              // call.
              fahrten.add(fahrtBuilder.setAnm(anm).setBetriebstag((Calendar) betriebstag.clone()).build());
            }
          }
        }
      }
    }
    return fahrten;
  }
}
