/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.controls.resultset;

/**
 * The host's result set viewer; all its instances use the one registered filter manager.
 */
public class ResultSetViewer {

    private static IResultSetFilterManager filterManager;

    public static void registerFilterManager(IResultSetFilterManager manager) {
        filterManager = manager;
    }

    public static IResultSetFilterManager getFilterManager() {
        return filterManager;
    }
}
