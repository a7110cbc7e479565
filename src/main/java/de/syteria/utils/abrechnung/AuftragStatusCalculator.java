/*
 * Derives a new order status from print and person-count events and, when that status comes out as
 * AR, writes status AT for the order through the persister. Callers first invoke setPrinted or
 * setPersonCountChanged; each call raises the update flag and recomputes, and getNewAuftragStatus
 * refuses to answer before that.
 */
package de.syteria.utils.abrechnung;

import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.esmobjects.Auftrag;

public class AuftragStatusCalculator {

    private boolean mustUpdateAuftragStatus = false;
    private Auftrag auftrag;
    private de.syteria.utils.db.AuftragPersister persister;
    /**
     * Null until the first recomputation; afterwards each call continues from this value, not from
     * the order's stored status.
     */
    private AuftragStatus newAuftragStatus = null;
    
    public AuftragStatusCalculator(Auftrag auftrag, de.syteria.utils.db.AuftragPersister persister){
        this.auftrag = auftrag;
        this.persister = persister;
    }

    public void setPrinted(boolean printed) {
        this.mustUpdateAuftragStatus = true;
        calcNewStatus(printed);
    }
    
    private void calcNewStatus(boolean printed){
        if(newAuftragStatus == null){
            newAuftragStatus = auftrag.getAuftragStatus();
        }
        // AB and DU move to AR only when printed, AR never changes, and any other status becomes
        // AR or DU. For example, DU followed by setPrinted(false) stays DU, and a later
        // setPersonCountChanged gives AR. A null status from the order makes the switch throw
        // NullPointerException.
        switch (newAuftragStatus) {
            case AB:
            case DU:
                if(printed){
                    newAuftragStatus = AuftragStatus.AR;
                }
                break;
            case AR:
                break;
            default:
                if(printed){
                    newAuftragStatus = AuftragStatus.AR;
                }else{
                    newAuftragStatus = AuftragStatus.DU;
                }
        
        };
        
        if(mustUpdateAuftragStatus()){
            if(newAuftragStatus == AuftragStatus.AR){
                persister.setAuftragStatus(auftrag, AuftragStatus.AT);
            }
        }
        
    }

    public boolean mustUpdateAuftragStatus() {
        return mustUpdateAuftragStatus;
    }

    /**
     * Wenn an dem Auftrag Änderungen an den Personenanzahlen vorgenommen wurden, wird der Status neu berechnet.
     */
    public void setPersonCountChanged() {
        this.mustUpdateAuftragStatus = true;
        calcNewStatus(true);
    }

    /**
     * Liefert den neuen AuftragStatus zurück.
     * 
     * @return der neue AuftragStatus
     * @throws IllegalStateException, wenn vorher weder setPrinted noch setPersonCountChanged aufgerufen wurde.
     */
    public AuftragStatus getNewAuftragStatus() throws IllegalStateException {
        if(! mustUpdateAuftragStatus){
            throw new IllegalStateException("Es kann kein AuftragStatus ausgelesen werden, der Status darf nicht geändert werden.");
        }
        return newAuftragStatus;
    }
}
