/*
 * Lists flags that stop named timers or mark error mode, setup and permission checks.
 */
package de.syteria.utils.enums;

public enum TimerFlag {
    STOP_HOLEDATEN_TIMER,
    STOP_VERMSTATUS_TIMER,
    STOP_PROTOKOLL_TIMER,
    STOP_INIT_UPDATE,
    STOP_FKDRUCK_TIMER,
    ERROR_MODE,

    SETUP_TERMINAL_ON_START,
    BERECHTIGUNGEN_ABGEFRAGT;
}
