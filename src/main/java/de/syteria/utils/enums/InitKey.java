/*
 * Names configuration entries, each holding its dotted key string prefixed "PPC.", "local." or
 * nothing; find turns a stored key string back into a constant.
 */
package de.syteria.utils.enums;

public enum InitKey {
    PPC_AbrufFrequenzFZ("PPC.AbrufFrequenzFZ"),
    PPC_AbrufFrequenzMZ("PPC.AbrufFrequenzMZ"),
    PPC_BiDir("PPC.BiDir"),
    PPC_Bluetoothanlassen("PPC.Bluetoothanlassen"),
    PPC_DruckerPort("PPC.DruckerPort"),
    PPC_Fahrkartendruck("PPC.Fahrkartendruck"),
    PPC_FahrkartendruckVorZeit("PPC.FahrkartendruckVorZeit"),
    PPC_FahrkarteMitWegNr("PPC.FahrkarteMitWegNr"),
    PPC_GPSPointSearchRadius("PPC.GPSPointSearchRadius"),
    PPC_HstAlign("PPC.HstAlign"),
    PPC_mitGPS("PPC.mitGPS"),
    PPC_VorschauDetail("PPC.VorschauDetail"),
    PPC_StornoMinuten("PPC.StornoMinuten"),
    PPC_mitTarifzone("PPC.mitTarifzone"),
    PPC_MobileZentrale("PPC.MobileZentrale"),
    PPC_ProtokollTage("PPC.ProtokollTage"),
    /**
     * The constant has a lower-case s but the key "PPC.ProtokollStufe" an upper-case one; find
     * ignores the difference.
     */
    PPC_Protokollstufe("PPC.ProtokollStufe"),
    PPC_Tarifdaten("PPC.Tarifdaten"),
    PPC_GeraeteId("PPC.GeraeteId"),
    PPC_GPSTrackminTime("PPC.GPSTrackminTime"),
    PPC_GPSTrackminWeg("PPC.GPSTrackminWeg"),
    PPC_AnzeigeTelefon("PPC.AnzeigeTelefon"),
    PPC_TestAnzeige("PPC.TestAnzeige"),
    /**
     * The key string does not always mirror the constant name: this one is "PPC.HSTAuswahl", so
     * lookups must use getKey, not name().
     */
    PPC_mitHaltestellenAuswahl("PPC.HSTAuswahl"),
    StammHstSperren("StammHstSperren"),
    LOCAL_VDV_SERVERNAMES("local.VDVServerName"),
    LOCAL_CommServerHost("local.CommServerHost"),
    LOCAL_CommServerPort("local.CommServerPort"),
    LOCAL_AboID("local.AboID"),
    PPC_FahrkarteVerbundBez("PPC.FahrkarteVerbundBez"),
    PPC_HstAbschneiden("PPC.HstAbschneiden"),
    PPC_PreisstufeAuto("PPC.PreisstufeAuto"),
    PPC_VorschauStunden("PPC.VorschauStunden"),
    PPC_MultiHost("PPC.MultiHost"),
    PPC_FKDruckVerkaeufer("PPC.FKDruckVerkaeufer"),
    /**
     * Here too the key, "local.AlarmtonEinAus", differs from the constant name.
     */
    LOCAL_AlarmEinAus("local.AlarmtonEinAus"),
    LOCAL_Vorschauklingeln("local.Vorschauklingeln"),
    LOCAL_MobileZentraleSelected("local.MobileZentraleSelected"),
    PPC_Provider("PPC.Provider"),
    PPC_AbrufVorab("PPC.AbrufVorab"),
    PPC_AbrufNachFahrtende("PPC.AbrufNachFahrtende"),
    PPC_AbrufStopp("PPC.AbrufStopp"),
    PPC_FahrkarteohneWert("PPC.FahrkarteohneWert"),
    PPC_OhneOptionen("PPC.OhneOptionen"),
    PPC_ResetStammdaten("PPC.ResetStammdaten"),
    LOCAL_IsSecure("local.IsSecure"),
    LOCAL_ZeigeGeloeschteAuftraege("local.ZeigeGeloeschteAuftraege"),
    PPC_SchichtendebelegQRCode("PPC.SchichtendebelegQRCode"),
    PPC_AnonymisierungZeit("PPC.AnonymisierungZeit"),
    PPC_AnzeigeUnternBez("PPC.AnzeigeUnternBez"),
    /**
     * The lone semicolon ends the constant list after a trailing comma, so new constants can be
     * appended above it without touching other lines.
     */
    ;

    private final String key;

    InitKey(String key) {
        this.key = key;
    }

    /**
     * Compares lower-cased strings, so "ppc.protokollstufe" and "PPC.ProtokollStufe" both give
     * PPC_Protokollstufe; an unmatched key throws IllegalArgumentException, and each call scans
     * all constants.
     */
    public static InitKey find(String key) throws IllegalArgumentException {
        for (InitKey init : InitKey.values()) {
            if (init.getKey().toLowerCase().equals(key.toLowerCase())) return init;
        }
        throw new IllegalArgumentException(key+" ist kein Wert in InitKey");
    }

    public String getKey() {
        return key;
    }
}
