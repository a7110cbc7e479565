package de.syteria.utils.fachdienst;

import de.syteria.utils.enums.VDVCommonFehlerEnum;
import de.syteria.utils.http.ResponseObject;

/**
 * Der VDV-Worker  
 *
 */
public interface VDVWorker {
        
    /**
     * Element and attribute names written into the VDV Abo requests; changing a value changes the
     * XML sent.
     */
    public static final String ABO_AST = "AboAST";
    public static final String ABO_AUS = "AboAUS";
    public static final String ABO_ID = "AboID";   
    public static final String VORLAUFZEIT = "Vorlaufzeit"; 
    public static final String Zst = "Zst";
    public static final String VORSCHAUZEIT = "Vorschauzeit";
    public static final String VERFALL_ZST = "VerfallZst";
    public static final String AuftragID= "AuftragID";
    public static final String UNTERNEHMERID = "UnternehmerID";
    /**
     * Interface fields are implicitly static and final and are shared by every implementation.
     */
    public static final int vorlaufMinuten = 30; 
    public static final int   vorschauStunden = 1;
    
    /**
     * Hauptcodeteil Verarbeitung der Daten eines Dienstes
     * 
     * @param status       Statusobjekt
     * @param responseObject   Objekt mit Informationen aus dem empfangenen HTTP posted Telegramm
     * @param fehlerText   Fehlertext
     *
     */
    public VDVCommonFehlerEnum datenBearbeiten(VDVCommon status, ResponseObject responseObject, StringBuilder fehlerText);
        
}
