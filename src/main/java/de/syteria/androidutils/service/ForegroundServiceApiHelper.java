/*
 * Static wrappers for notification channel creation and stopForeground(int); ForegroundService
 * calls them only inside its API-level checks, and ensureChannelsSupported does nothing.
 */
package de.syteria.androidutils.service;

import android.app.NotificationChannel;

public final class ForegroundServiceApiHelper {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void ensureChannelsSupported() {
        // bewusst leer
    }

    public static void stopForeground(ForegroundService clazz, int flags) {
        clazz.stopForeground(flags);
    }

}
