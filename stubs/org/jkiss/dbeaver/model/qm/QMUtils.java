/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;

/**
 * The host's query manager: keeps the registered listeners and delivers events to them.
 */
public class QMUtils {

    private static final List<QMMetaListener> listeners = new CopyOnWriteArrayList<>();

    public static void registerMetaListener(QMMetaListener listener) {
        listeners.add(listener);
    }

    public static void unregisterMetaListener(QMMetaListener listener) {
        listeners.remove(listener);
    }

    /**
     * The host's part: hands a batch of events to every registered listener.
     */
    public static void fireMetaEvents(List<QMMetaEvent> events) {
        for (QMMetaListener listener : listeners) {
            listener.metaInfoChanged(events);
        }
    }

    public static QMEventCriteria createDefaultCriteria(DBPPreferenceStore store) {
        return new QMEventCriteria();
    }
}
