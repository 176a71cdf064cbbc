/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.exec;

/**
 * Why a statement ran: typed by the user, or run by the host itself.
 */
public enum DBCExecutionPurpose {
    USER,
    UTIL,
    META
}
