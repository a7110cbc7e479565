/*
 * Maps stop-tracking states to ids 0 to 2.
 */
package de.syteria.utils.enums;

public enum TrackingStatus {
    HST_Erreicht(2),HST_Verlassen(1),KeineHST(0);
    private int id;

    TrackingStatus(int id) {
        this.id = id;
    }

    /**
     * Unknown ids, such as 3, return null rather than throwing, so callers must check.
     */
    public static TrackingStatus byId(int id){
        for (int i = 0; i < TrackingStatus.values().length; i++) {
            if (TrackingStatus.values()[i].id==id) {
                return TrackingStatus.values()[i];
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }
}
