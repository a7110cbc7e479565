/*
 * Lists the application lifecycle states, from STARTING through STOPPED, plus INSTALLING.
 */
package de.syteria.utils.enums;

public enum AppStatus {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    INSTALLING;


}
