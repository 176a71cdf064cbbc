/*
 * Keeps the started plug-in in a static field so other code reaches it through getDefault, which
 * returns null before start and after stop, and gives it a preference store built on its bundle.
 */
package com.renritor.ent.qmdb;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.Plugin;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's bundle activator.
 */
public class QMDBActivator extends Plugin {

    private static QMDBActivator plugin;

    private DBPPreferenceStore preferences;

    public static QMDBActivator getDefault() {
        return plugin;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start has succeeded; a second started instance replaces the first.
        plugin = this;
        preferences = new BundlePreferenceStore(getBundle());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault already returns null while stopping.
        plugin = null;
        super.stop(context);
    }

    public DBPPreferenceStore getPreferences() {
        return preferences;
    }

    /**
     * The plug-in's own resource at this path, or null when there is none.
     */
    public InputStream getResourceStream(String path) throws IOException {
        return QMDBActivator.class.getClassLoader().getResourceAsStream(path);
    }
}
