/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.impl.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.osgi.framework.Bundle;

/**
 * One store per bundle symbolic name, shared by every instance made for it. Values set are kept
 * over defaults; save() writes them to ".metadata/.plugins/<name>.prefs", read again when the
 * store is first made.
 */
public class BundlePreferenceStore implements DBPPreferenceStore {

    private static final Map<String, Storage> STORES = new HashMap<>();

    private static class Storage {
        final Properties values = new Properties();
        final Map<String, String> defaults = new HashMap<>();
        final List<DBPPreferenceListener> listeners = new CopyOnWriteArrayList<>();
    }

    private final String name;
    private final Storage storage;

    public BundlePreferenceStore(Bundle bundle) {
        this(bundle.getSymbolicName());
    }

    public BundlePreferenceStore(String name) {
        this.name = name;
        synchronized (STORES) {
            this.storage = STORES.computeIfAbsent(name, key -> load(getFile(key)));
        }
    }

    /**
     * This stub keeps a plain properties file for each name, while the real store uses the
     * bundle's Eclipse instance-scope preferences.
     */
    private static File getFile(String name) {
        return new File(new File(GeneralUtils.getMetadataFolder(), ".plugins"), name + ".prefs");
    }

    private static Storage load(File file) {
        Storage storage = new Storage();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                storage.values.load(in);
            } catch (IOException e) {
                // start empty
            }
        }
        return storage;
    }

    @Override
    public String getString(String name) {
        String value = storage.values.getProperty(name);
        return value != null ? value : storage.defaults.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    @Override
    public void setDefault(String name, String value) {
        storage.defaults.put(name, value);
    }

    /**
     * A value equal to its default is still stored here, while the real store removes that key
     * instead.
     */
    @Override
    public void setValue(String name, String value) {
        String oldValue = getString(name);
        if (value == null) {
            storage.values.remove(name);
        } else {
            storage.values.setProperty(name, value);
        }
        if (!Objects.equals(oldValue, value)) {
            DBPPreferenceListener.PreferenceChangeEvent event = new DBPPreferenceListener.PreferenceChangeEvent(name);
            for (DBPPreferenceListener listener : storage.listeners) {
                listener.preferenceChange(event);
            }
        }
    }

    @Override
    public void setValue(String name, boolean value) {
        setValue(name, String.valueOf(value));
    }

    @Override
    public void addPropertyChangeListener(DBPPreferenceListener listener) {
        storage.listeners.add(listener);
    }

    @Override
    public void removePropertyChangeListener(DBPPreferenceListener listener) {
        storage.listeners.remove(listener);
    }

    @Override
    public void save() throws IOException {
        File file = getFile(name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            storage.values.store(out, name);
        }
    }
}
