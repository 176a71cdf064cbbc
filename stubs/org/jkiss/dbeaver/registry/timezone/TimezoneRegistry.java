/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.registry.timezone;

import java.util.TimeZone;

/**
 * The time zones the host shows times in.
 */
public class TimezoneRegistry {

    /**
     * The id of the user's time zone: the JVM's default one.
     */
    public static String getUserDefaultTimezone() {
        return TimeZone.getDefault().getID();
    }
}
