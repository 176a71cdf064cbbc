/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class DBPPlatform {

    private final DBPApplication application = new DBPApplication();
    private final DBPWorkspace workspace = new DBPWorkspace();
    private DBPPreferenceStore preferenceStore;

    public DBPApplication getApplication() {
        return application;
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    /**
     * The host's global preference store.
     */
    public synchronized DBPPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new BundlePreferenceStore("host");
        }
        return preferenceStore;
    }
}
