/*
 * Source-only int constants for the socket connection state that ReadWriteThread reports through
 * its "SocketConnectionState" property event.
 */
package de.syteria.androidutils.service.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Einfache möglichkeiten für den Zustand
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface SocketConnectionState {
    int PENDING = 0;
    int CONNECTED = 1;
    int FAILED = -1;
}
