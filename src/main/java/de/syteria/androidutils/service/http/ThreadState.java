/*
 * Source-only int constants for the phases of a ReadWriteThread run. Values grow as run advances,
 * and STOPPED_UNHEALTHY and FINISCHED are the end states run sets.
 */
package de.syteria.androidutils.service.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface ThreadState
{
    int NOTSTARTED_YET = 0;
    int RUNNING = 1;
    int RUNNING_SENDING = 2;
    int RUNNING_READING = 3;
    int RUNNING_FINISHED_READING = 4;
    int RUNNING_RESPONSE_HANDLER = 5;
    int TIMEOUT = 6;
    int STOPPED_UNHEALTHY = 7;
    int FINISCHED = 8;
}
