/*
 * Sets the QMDB preference defaults in the plugin bundle's own store. The embedded database is on
 * and the schema is empty. The server connection key gets no default here.
 */
package com.renritor.ent.qmdb;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.utils.PrefUtils;

/**
 * Default Preference Initializer.
 */
public class QMDBPreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // Init the store
        DBPPreferenceStore store = new BundlePreferenceStore(QMDBActivator.getDefault().getBundle());
        PrefUtils.setDefaultPreferenceValue(store,QMDBConstants.PREF_USE_EMBEDDED_DATABASE, true);
        PrefUtils.setDefaultPreferenceValue(store,QMDBConstants.PREF_DATABASE_SCHEMA, "");
    }

}
