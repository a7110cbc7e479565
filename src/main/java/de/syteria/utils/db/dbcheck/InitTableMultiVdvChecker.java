/*
 * Finds Init values that differ between VDV servers or are missing on some of them, and writes
 * warnings to the protocol. checkInitTableForInconsistentValues reads every Init row, sorted by
 * argument with the newest timestamp first, and hands the reader to checkForDifferentValues. That
 * method warns about older differing values for the keys in mustHaveEqualValues. It also collects
 * each key whose newest row names a server. A second query per collected key then compares its
 * rows with ESMInit's VDV server names and warns for each server that lacks the key.
 */
package de.syteria.utils.db.dbcheck;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Prüft die Init-Tabelle auf Werte, die zwischen den VDV-Servern abweichen oder fehlen.
 */
public class InitTableMultiVdvChecker {
	/**
	 * Protocol taken from the factory once per instance; all warnings and errors of both methods
	 * are written here.
	 */
	private ESMProtokoll		protokoll = SyteriaFactory.getInstance().getProtokoll();
	
	/**
	 * Diese InitArgs müssen bei allen ppc übereinstimmen.
	 */
	public static final List<InitKey>	mustHaveEqualValues	= new ArrayList<>();
    
    static {
    	mustHaveEqualValues.add(InitKey.PPC_AbrufFrequenzFZ);
    	mustHaveEqualValues.add(InitKey.PPC_AbrufFrequenzMZ);
    	mustHaveEqualValues.add(InitKey.PPC_GPSPointSearchRadius);
    	mustHaveEqualValues.add(InitKey.PPC_GPSTrackminTime);
    	mustHaveEqualValues.add(InitKey.PPC_GPSTrackminWeg);
    	mustHaveEqualValues.add(InitKey.PPC_mitGPS);
    	mustHaveEqualValues.add(InitKey.PPC_MobileZentrale);
    	mustHaveEqualValues.add(InitKey.PPC_ProtokollTage);
    	mustHaveEqualValues.add(InitKey.PPC_Protokollstufe);
    	mustHaveEqualValues.add(InitKey.PPC_VorschauStunden);    	
    }

	/**
	 * Unterschiedliche Werte (InitArg) in der Init-Tabelle anzeigen.
	 */
	@SuppressWarnings("SqlDialectInspection")
	public void checkInitTableForInconsistentValues() {
		// Error text buffer, reused for every query opened in this method.
		StringBuilder			msg 				= new StringBuilder();
		// checkForDifferentValues relies on this ordering: rows of one InitArg come together with
		// the newest InitZst first, so the first row of each group holds the value in effect.
		ESMDataReader 			reader 	= SyteriaFactory.getInstance().open(
			"Select * from Init order by InitArg, InitZst desc, VdvServerId", msg);
		List<InitKey>	initKeys			= new ArrayList<>();
				
		// If this query fails, no keys are collected and the per-key loop below does nothing.
		if (reader.getLetzterFehler() == DbFehlerEnum.noError) {
			checkForDifferentValues(reader, initKeys);
		}
		
		reader.close();
		// The expected number of rows per key is the number of configured VDV server names.
		String[]				vdvServerNames		= ESMInit.getInstance().getVDVServerNames();
		for (InitKey key : initKeys) {
			reader = SyteriaFactory.getInstance().open(
				"SELECT VdvServerId, InitWert FROM Init WHERE InitArg='"
					+ key.getKey() + "' order by InitZst desc", msg);
			if (reader.getLetzterFehler() == DbFehlerEnum.noError) { 
				// Only a row count that differs from the server count is examined. Example: with
				// servers A, B and C and rows from A and C, the count 2 triggers the check and B
				// remains missing. A matching count is accepted without checking which servers the
				// rows come from.
				if (reader.getCount() != vdvServerNames.length) { 
					List<String> 		fehlendeServer	= new ArrayList<>(Arrays.asList(vdvServerNames));
					String vdvServerErsterDiff	= null;
					String initWertErsterDiff	= null;

					while (reader.read() == DbFehlerEnum.noError) {
						// Only the first, newest row is kept as the reference value quoted in the
						// warning.
						if (vdvServerErsterDiff == null) {
							vdvServerErsterDiff	= reader.getString("VdvServerId");
							initWertErsterDiff	= reader.getString("InitWert");
						}
						// Removes the first matching name; an id that is not in the configured
						// list changes nothing.
						fehlendeServer.remove(reader.getString("VdvServerId"));
					}
					
					// One warning per missing server, tagged with that server, although each
					// message lists all missing servers.
					for (String srv : fehlendeServer)
					{
						protokoll.write(Stufe.IMMER,
								getClass(),
								"checkForDifferentValues", 
								Kenn.NETZ, 
								"InitArg " + key.getKey() + " mit Wert \"" + initWertErsterDiff + "\" von VDVServer " 
								+ vdvServerErsterDiff + " vom ist auf diesen Servern nicht gesetzt: " + fehlendeServer, 
								Typ.WARNUNG, 
								0, 
								srv,
								null);
					}
				}
				
			}
			reader.close();
		}
	}

	/** 
	 * Prüft, ob für einen InitArg unterschiedliche Werte gesetzt wurden, und sammelt die InitArgs,
	 * die einem VdvServer zugeordnet sind.
	 * <p>
	 * Dies kann auf ein ungewolltes Setzen von Init-Variablen durch verschiedene VdvServer hinweisen.
	 */
	private void checkForDifferentValues(ESMDataReader reader, List<InitKey> initKeys) {
		Calendar zst = ESMFormat.defaultMinTime();
		String initArg = null;
		String initWert = null;
		String vdvServer = null;

		
		// A group starts where InitArg changes; the newest row's value, server and timestamp
		// become the reference for the rows that follow.
		while (reader.read() == DbFehlerEnum.noError) {
			if (initArg == null || !initArg.equals(reader.getString("InitArg"))) {
				initArg = reader.getString("InitArg");
				initWert = reader.getString("InitWert");
				vdvServer = reader.getString("VdvServerId");
				// Only keys whose newest row carries a server id are queued for the missing-server
				// check; a name unknown to InitKey is logged and skipped.
				if (vdvServer != null && ! vdvServer.isEmpty()) {
					try {
						initKeys.add(InitKey.find(initArg));
					} catch (Exception e) {
						//@formatter:off
						protokoll.write(Stufe.LEVEL3, getClass(), "checkForDifferentValues", 
								Kenn.PROG, "Fehler: Konnte " + initArg + " nicht in Enum finden.", Typ.FEHLER, e);
						//@formatter:on
					}
				}
				// If the timestamp can't be parsed, zst keeps the previous group's time or the
				// default minimum.
				try {
					zst = reader.getDate("InitZst");
				} catch (ParseException e) {
					//@formatter:off
					protokoll.write(Stufe.LEVEL3, getClass(), "checkForDifferentValues", 
							Kenn.PROG, "Fehler", Typ.FEHLER, e);
					//@formatter:on
				}
			} else {
				// A row with the same value as the newest one stays silent; a differing value is
				// reported only for keys in mustHaveEqualValues.
				if (!initWert.equals(reader.getString("InitWert"))) {
					InitKey	key = InitKey.find(reader.getString("InitArg"));
					
					if (mustHaveEqualValues.contains(key)) {
						String serverNr2 = reader.getString("VdvServerId");
						String iniWert2 = reader.getString("InitWert");
						Date zst2 = ESMFormat.defaultMinTime().getTime();
						try {
							zst2 = reader.getDate("InitZst").getTime();
						} catch (ParseException e) {
							//@formatter:off
							protokoll.write(Stufe.LEVEL3, getClass(), "checkForDifferentValues", 
									Kenn.PROG, "Fehler", Typ.FEHLER, e);
							//@formatter:on
						}
						// The warning is attributed to the server holding the older value.
						protokoll.write(Stufe.IMMER,
								getClass(),
								"checkForDifferentValues", 
								Kenn.NETZ, 
								"InitArg " + initArg + " benutzt Wert \"" + initWert + "\" von VDVServer " + vdvServer 
								+ " vom " + ESMFormat.esmZeit(zst) + "\nWert \"" + iniWert2 + "\" vom " + ESMFormat.esmZeit(zst2)
								+ " von VDVServer " + serverNr2 + " ist veraltet.", 
								Typ.WARNUNG, 
								0, 
								serverNr2,
								null);
					}
				}
			}

		}
	}
}
