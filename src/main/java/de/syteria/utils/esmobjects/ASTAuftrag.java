/*
 * Models an order that owns a list of bookings and keeps one line text in step across them. The
 * text set through setLinienText or setASTAuftragValues is remembered in tmpLinie, written into
 * every current booking, and stamped onto each booking added later through addBuchung or
 * addAllBuchung. getLinienText reads it back from the first booking, or from tmpLinie while the
 * list is empty. The core fields have protected setters, while begin, end and VDV server are set
 * publicly and are never filled by a constructor.
 */
package de.syteria.utils.esmobjects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ASTAuftrag
{

    private int auftragID;
    private Calendar zst;
    private boolean vorschau;
    private Calendar bestaetigenBis;
    private String auftragArt;
    private int maxBesetzung;
    private boolean abrechnungsentfernung;
    private int bezirk;
    private Calendar auftragBeginn;
    private Calendar auftragEnde;
    private String vdvServer;
    /**
     * Line text remembered for bookings; while it is null, added bookings keep their own text.
     */
    private String tmpLinie=null;

    private List<ASTBuchung> buchungen=new ArrayList<>();

    public ASTAuftrag()
    {
    }

    /**
     * Fills only the core fields; bezirk, begin, end, server and line text keep their defaults.
     */
    public ASTAuftrag(int auftragID, Calendar zst, boolean vorschau, Calendar bestaetigenBis, String auftragArt, int maxBesetzung, boolean abrechnungsentfernung)
    {
        this();
        this.auftragID = auftragID;
        this.zst = zst;
        this.vorschau = vorschau;
        this.bestaetigenBis = bestaetigenBis;
        this.auftragArt = auftragArt;
        this.maxBesetzung = maxBesetzung;
        this.abrechnungsentfernung = abrechnungsentfernung;
    }

    public int getAuftragID()
    {
        return auftragID;
    }

    protected void setAuftragID(int auftragID)
    {
        this.auftragID = auftragID;
    }

    public Calendar getZst()
    {
        return zst;
    }

    protected void setZst(Calendar zst)
    {
        this.zst = zst;
    }

    public boolean isVorschau()
    {
        return vorschau;
    }

    protected void setVorschau(boolean vorschau)
    {
        this.vorschau = vorschau;
    }

    public Calendar getBestaetigenBis()
    {
        return bestaetigenBis;
    }

    protected void setBestaetigenBis(Calendar bestaetigenBis)
    {
        this.bestaetigenBis = bestaetigenBis;
    }

    public String getAuftragArt()
    {
        return auftragArt;
    }

    protected void setAuftragArt(String auftragArt)
    {
        this.auftragArt = auftragArt;
    }

    /**
     * Linear scan that returns true at the first booking with a matching ID, and false for an
     * empty list.
     */
    public boolean hasBuchungId(int buchungsID)
    {
        for (ASTBuchung astb : buchungen)
        {
            if (astb.getBuchungsID() == buchungsID)
                return true;
        }
        return false;
    }

    public int getMaxBesetzung()
    {
        return maxBesetzung;
    }

    protected void setMaxBesetzung(int maxBesetzung)
    {
        this.maxBesetzung = maxBesetzung;
    }

    public boolean isAbrechnungsentfernung()
    {
        return abrechnungsentfernung;
    }

    protected void setAbrechnungsentfernung(boolean abrechnungsentfernung)
    {
        this.abrechnungsentfernung = abrechnungsentfernung;
    }

    /**
     * Returns the same flag as isAbrechnungsentfernung.
     */
    public boolean isSollAbrechnung()
    {
        return abrechnungsentfernung;
    }

    public int getBezirk()
    {
        return bezirk;
    }

    protected void setBezirk(int bezirk)
    {
        this.bezirk = bezirk;
    }

    /**
     * When a line text is remembered, it overwrites the booking's own text before the booking is
     * stored, so this call changes e.
     */
    public boolean addBuchung(ASTBuchung e)
    {
        if (tmpLinie != null)
            e.setLinienText(tmpLinie);
        return buchungen.add(e);
    }

    /**
     * Each booking in c gets the remembered line text before all are appended; an empty c leaves
     * the list unchanged and returns false.
     */
    public boolean addAllBuchung(Collection<? extends ASTBuchung> c)
    {
        if (tmpLinie != null)
        {
            for (ASTBuchung b : c)
            {
                b.setLinienText(tmpLinie);
            }
        }
        return buchungen.addAll(c);
    }

    /**
     * Keeps tmpLinie, so bookings added after clearing still get the line text.
     */
    public void clearBuchung()
    {
        buchungen.clear();
    }

    public ASTBuchung getBuchung(int index)
    {
        return buchungen.get(index);
    }

    public Iterator<ASTBuchung> buchungIterator()
    {
        return buchungen.iterator();
    }

    public List<ASTBuchung> getBuchungen()
    {
        // Kopie der Liste zurückgeben
        return new ArrayList<>(buchungen);
    }

    /**
     * Stores the given list itself and does not apply tmpLinie to its bookings, so later changes
     * to that list show up here.
     */
    protected void setBuchungen(List<ASTBuchung> buchungen)
    {
        this.buchungen = buchungen;
    }

    public int sizeBuchung()
    {
        return buchungen.size();
    }

    /**
     * Reads only the first booking, so a text changed on a later booking alone is not seen here;
     * with tmpLinie "12" and an empty or null list, "12" is returned.
     */
    public String getLinienText()
    {
        if (buchungen == null || buchungen.size() == 0)
            return tmpLinie;
        else
            return buchungen.get(0).getLinienText();
    }

    /**
     * Stores the text first, then overwrites every current booking, so passing null clears it on
     * all of them.
     */
    public void setLinienText(String linienText)
    {
        tmpLinie = linienText;
        for (ASTBuchung b : buchungen)
        {
            b.setLinienText(linienText);
        }
    }

    /**
     * The line text is set last so it reaches the bookings already in the list as well as those
     * added later.
     */
    public void setASTAuftragValues(int auftragID, Calendar zst, boolean vorschau, Calendar bestaetigenBis, String auftragArt, int maxBesetzung, String linienText, boolean abrechnungsentfernung)
    {
        this.setAuftragID(auftragID);
        this.setZst(zst);
        this.setVorschau(vorschau);
        this.setBestaetigenBis(bestaetigenBis);
        this.setAuftragArt(auftragArt);
        this.setMaxBesetzung(maxBesetzung);
        this.setAbrechnungsentfernung(abrechnungsentfernung);
        this.setLinienText(linienText);
    }

    public Calendar getAuftragBeginn()
    {
        return auftragBeginn;
    }

    public void setAuftragBeginn(Calendar auftragBeginn)
    {
        this.auftragBeginn = auftragBeginn;
    }

    public Calendar getAuftragEnde()
    {
        return auftragEnde;
    }

    public void setAuftragEnde(Calendar auftragEnde)
    {
        this.auftragEnde = auftragEnde;
    }

    public String getVdvServer()
    {
        return vdvServer;
    }

    public void setVdvServer(String vdvServer)
    {
        this.vdvServer = vdvServer;
    }

}
