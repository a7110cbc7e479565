/*
 * Lists command constants; each singleton constant also holds one mutable public Object, shared by
 * every user of that constant.
 */
package de.syteria.utils.enums;

public enum ActivityCommand {
    HoleInitTableValues,
    HoleTerminalConfigValues,
    HoleStammdaten,
    TestAuftragGenerieren,
    TestVorschauGenerieren,
    TestPauseGenerieren,
    LiefereVdvCommon,
    UebersteuereAboId;
    public Object o = null;
}
