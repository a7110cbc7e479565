/*
 * Lists socket, forwarding and database errors, each with an explicit index that getIndex returns.
 */
package de.syteria.utils.enums;

public enum SocketFehler {
    ok_keinFehler(0),
    Exception(1),
    NoService(2),
    FehlerBeginAccept(3),
    SendRequestVoid(4),
    SendLessBytes(5),
    SendTimeout(6),
    BytesReadVoid(7),
    BytesReadIncomplete(8),
    ForwardTimeout(9),
    /**
     * Indexes are not contiguous, since 10, 18, 19 and 22 to 29 are unused, so the index is not
     * the ordinal: BadRequest is ordinal 10 but index 11.
     */
    BadRequest(11),
    BadGateway(12),
    GatewayTimeout(13),
    BadProxyNode(14),
    BadRemoteNode(15),
    NoSocket(16),
    BadStatusWert(17),
    FehlerResetListenerThreads(20),
    InstanceBusy(21),
    //////////////////Fehler von DB://////
    FehlerDBConnStr(30),
    FehlerDBConn(31),
    FehlerDBOpen(32),
    DBNoEntry(33),
    DBBadEntry(34),
    FehlerDBRead(35),
    FehlerDBBefehl(36),
    XMLFehler(37),

    ;


    private final int index;

    SocketFehler(int index) {
        this.index = index;

    }

    public int getIndex() {
        return index;
    }
}
