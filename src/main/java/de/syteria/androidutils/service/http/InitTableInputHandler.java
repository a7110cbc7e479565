/*
 * Handles the answer to an init-table request: a null response is logged and dropped. A complete
 * response that passes the formal XML check updates the init table for vdvServer, after which the
 * timers are set up again and restarted and the sender rereads its ESMInit values. Any other
 * response goes to the error analyser.
 */
package de.syteria.androidutils.service.http;

import de.syteria.androidutils.service.TimerManager;
import de.syteria.utils.db.SyteriaInitTableValueUpdaterAndroid;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.error.ResponseFehlerAnalyser;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.InputHandler;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;

/**
 * Beschreibung:
 * Handler des ESMSenders, um
 * - Daten aus der Response zu akzeptieren
 * - Ticker neu zu starten
 */
public class InitTableInputHandler extends InputHandler
{

  private final String vdvServer;
  private final ESMProtokoll protokoll;
  private final TimerManager manager;
  private final ResponseFehlerAnalyser fehlerAnalyser;
  private final ESMService sendService;

  public InitTableInputHandler (String vdvServer, ESMProtokoll protokoll, TimerManager manager, ResponseFehlerAnalyser fehlerAnalyser, ESMService sendService)
  {
    this.vdvServer = vdvServer;
    this.protokoll = protokoll;
    this.manager = manager;
    this.fehlerAnalyser = fehlerAnalyser;
    this.sendService = sendService;
  }

  @Override
  public void newInput (ResponseObject response)
  {
    // With no response there is nothing to update; the failure is logged for vdvServer and the
    // method returns.
    if (response == null)
    {
      // leere Antwort, weitere Suche sinnlos
      protokoll.write(ESMProtokoll.Stufe.IMMER, TimerManager.class, "holeInitTableValues", ESMProtokoll.Kenn.PROG, "Laden der Config-Daten fehlgeschlagen", ESMProtokoll.Typ.FEHLER, 0, vdvServer, null);
      return;
    }

    SyteriaLogger.getLogger().d(TimerManager.getMTAG(), "Antwort für InitTableUpdate:\n" + response.getContent());
    ByRefBoolean changed = new ByRefBoolean(false);
    // Both completeness and a passed XML check are required; anything else is passed to
    // fehlerAnalyser with null as its first argument.
    if (response.isComplete() && response.getXmlFormalePruefung() == HttpXmlErgebnisEnum.ok)
    {
      // Update laufen lassen
      SyteriaInitTableValueUpdaterAndroid updater = new SyteriaInitTableValueUpdaterAndroid();
      ByRefBoolean httpConcurrencyChanged = new ByRefBoolean(false);
      updater.updateInitTable(vdvServer, response, changed, httpConcurrencyChanged);

      // Timer nach Config-Update neu starten
      manager.setupTimerPeriod();
      // setupTimerPeriod runs outside the try, so its exceptions propagate, while failures to
      // restart or refresh are only logged.
      try
      {
        // The timer restart comes first, so if it throws, the sender refresh is skipped.
        manager.restartTimer(1000L);
        sendService.getSender().refreshEsmInitValues();
      } catch (Exception e)
      {
        protokoll.write(ESMProtokoll.Stufe.IMMER, TimerManager.class, "initTableUpdate", ESMProtokoll.Kenn.PROG, "Exception bei Neustart der Daten-Timer in TelegrammService.initTableUpdate:", ESMProtokoll.Typ.FEHLER, 0, vdvServer, e);
      }
    }
    else
    {
      fehlerAnalyser.handleFehler(null, response);
    }

  }
}
