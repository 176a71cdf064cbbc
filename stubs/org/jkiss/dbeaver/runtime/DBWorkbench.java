/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPPlatformUI;

/**
 * The host's entry point: its platform (workspace, preferences, application) and platform UI.
 */
public class DBWorkbench {

    private static final DBPPlatform platform = new DBPPlatform();
    private static final DBPPlatformUI platformUI = new DBPPlatformUI();

    public static DBPPlatform getPlatform() {
        return platform;
    }

    public static DBPPlatformUI getPlatformUI() {
        return platformUI;
    }

    public static boolean isDistributed() {
        return platform.getApplication().isDistributed();
    }
}
