package de.syteria.androidutils.testing;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ESMDBKlasse;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.VDVCommonAnfrageTyp;
import de.syteria.utils.fachdienst.VDVCommon;
import de.syteria.utils.fachdienst.VDVFachdienst;
import de.syteria.utils.http.ResponseObjectPruefer;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.signal.StatusProperties;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fuegt neue Auftraege fuer Tests in die Datenbank ein.
 */
public class InsertAuftragRunnable implements Runnable {
    //<ASTAuftrag AuftragID="Nummer" ... /> im Content der Antwort
    private final static Pattern pattern = Pattern.compile("<ASTAuftrag AuftragID=\"(-?\\d+)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private final VDVCommon vdvCommon;
    private final StatusProperties status;
    private final String responseString;
    private final String mTag;

    public InsertAuftragRunnable(VDVCommon pVdvCommon, StatusProperties pStatus, String pResponseString) {
        vdvCommon = pVdvCommon;
        status = pStatus;
        responseString = pResponseString;

        SyteriaFactory uf = SyteriaFactory.getInstance();
        mTag = uf.TAG() + "_" + "InsertAuftragRunnable";
    }

    @Override
    public void run() {
        //wenn er schon da, muss man ihn erst loeschen
        SyteriaFactory factory   = SyteriaFactory.getInstance();
        ESMDBKlasse   conn     = factory.getConn();
        Calendar      nowCal   = ESMFormat.now();
        //Verfall in zwei Stunden
        nowCal.add(Calendar.HOUR, 2);
        GeraeteId geraeteId           = ESMInit.getInstance().getGeraeteID();
        // Only the first configured VDV server is used, both for the request and for the deletion
        // signal.
        String    vdvServerUrl        = ESMInit.getInstance().getVDVServerNames()[0];
        VDVFachdienst.VDVRequestEventArgs requestData =
                VDVFachdienst.VdvAboRequestBuilder().setGeraeteId(geraeteId).setVdvServer(vdvServerUrl)
                        .setDienstKennung(DienstKennung.ast).setAnfrageTyp(VDVCommonAnfrageTyp.AboAnfrage)
                        .setOverrideAboId(false).setVerfallZst(nowCal).setAboId(1L)
                        .setUnternehmerGeraeteId(ESMInit.getInstance().getMobileZentraleUnternehmerGeraeteId())
                        .build();
        ResponseObjectPruefer responseObjectPruefer = new ResponseObjectPruefer();
        responseObjectPruefer.setRequestString(requestData.getCompleteRequest());
        //jetzt kann das Rueckgabeobjekt mit dem Telegramm gefuellt werden
        responseObjectPruefer.fullResponseString.append(responseString);

        //nun aus dem Ergebnis das responseObjectPruefer die zu speichernden Objekte extrahieren
        StringBuilder msg = new StringBuilder();
        responseObjectPruefer.checkRequest(msg);
        // This fallback stays in effect whenever getData, getContent or the ID search throws. The
        // deletes and the signal then run for this number instead.
        int nummer = 1111;
        try {
            String content = responseObjectPruefer.getData().getContent();
            nummer = findAuftragIdInHoleDatenContent(content);
        } catch (Exception e) {
            //wenn gar nichts geht, nehmen wir eine Verlegenheits-Auftrags-Nummer
            SyteriaLogger.getLogger().e(mTag, "Exception beim suchen der AuftragId in Content", e);
        }
        StringBuilder sb = new StringBuilder();
        // FG rows are found through FW, so FG must be deleted before FW. With FW gone first, the
        // subselect would match nothing and the FG rows would remain. Auftrag is removed last,
        // after its dependent rows.
        String befehl =     "delete from FG where FWPs in (select FWPs from FW where AuftragPs=" + nummer + ")";
        conn.Befehl(befehl, sb);
        befehl =            "delete from FW where AuftragPs=" + nummer;
        conn.Befehl(befehl, sb);
        befehl =            "delete from Ausf where TagPs=" + nummer;
        conn.Befehl(befehl, sb);
        befehl =            "delete from Auftrag where AuftragPs=" + nummer;
        conn.Befehl(befehl, sb);
        // The deletion is signalled before the response reaches the handler, so the order then
        // arrives as new rather than as an existing entry.
        factory.getSignalManager().fromDienst().auftragGeloescht(nummer, vdvServerUrl);
        //nun den Response an den VDV-Fachdienst geben und gucken, was der macht
        VDVFachdienst.getNewResponseHandler(vdvCommon, DienstKennung.ast, status)
                .newInput(responseObjectPruefer.getData());
    }

    /**
     * Sucht im Content das erste ASTAuftrag-Element und liefert dessen AuftragID.
     *
     * @return Nummer des ersten Auftrags im Content
     * @throws IllegalStateException wenn kein Auftrag gefunden wird
     * @throws NumberFormatException wenn kein Int als Nummer erkannt
     */
    private static int findAuftragIdInHoleDatenContent(final String content) {
        // The result of find() is not checked. With no match, group(1) throws
        // IllegalStateException. Digits beyond the int range make parseInt throw
        // NumberFormatException. Both are caught in run().
        Matcher m = pattern.matcher(content);
        m.find();
        return Integer.parseInt(m.group(1));
    }
}
