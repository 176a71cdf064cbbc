/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;

public class QMMStatementInfo extends QMMObject {

    private final QMMSessionInfo session;
    private final DBCExecutionPurpose purpose;

    public QMMStatementInfo(QMMSessionInfo session, DBCExecutionPurpose purpose, long openTime) {
        super(openTime);
        this.session = session;
        this.purpose = purpose;
    }

    public QMMSessionInfo getSession() {
        return session;
    }

    public DBCExecutionPurpose getPurpose() {
        return purpose;
    }
}
