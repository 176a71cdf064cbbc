/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.utils;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class PrefUtils {

    public static void setDefaultPreferenceValue(DBPPreferenceStore store, String name, Object value) {
        store.setDefault(name, value == null ? null : String.valueOf(value));
    }
}
