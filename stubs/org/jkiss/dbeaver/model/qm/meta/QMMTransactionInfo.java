/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMTransactionInfo extends QMMObject {

    private final QMMSessionInfo session;

    public QMMTransactionInfo(QMMSessionInfo session, long openTime) {
        super(openTime);
        this.session = session;
    }

    public QMMSessionInfo getSession() {
        return session;
    }
}
