/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.qm.meta.QMMObject;

/**
 * One change of a query manager object: its begin, its end or an update.
 */
public class QMMetaEvent {

    public enum Action {
        BEGIN,
        END,
        UPDATE
    }

    private final QMMObject object;
    private final Action action;

    public QMMetaEvent(QMMObject object, Action action) {
        this.object = object;
        this.action = action;
    }

    public QMMObject getObject() {
        return object;
    }

    public Action getAction() {
        return action;
    }
}
