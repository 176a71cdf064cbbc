/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.preferences;

import java.io.IOException;

public interface DBPPreferenceStore {

    String getString(String name);

    boolean getBoolean(String name);

    void setDefault(String name, String value);

    void setValue(String name, String value);

    void setValue(String name, boolean value);

    void addPropertyChangeListener(DBPPreferenceListener listener);

    void removePropertyChangeListener(DBPPreferenceListener listener);

    void save() throws IOException;
}
