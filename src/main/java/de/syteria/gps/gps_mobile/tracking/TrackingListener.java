/*
 * Callbacks through which TrackingBusiness reports its track list's fill level.
 */
package de.syteria.gps.gps_mobile.tracking;

public interface TrackingListener
{
    void listNearlyFull(int currentPercentage, int currentSize);

    void listFull(int currentSize);
}
