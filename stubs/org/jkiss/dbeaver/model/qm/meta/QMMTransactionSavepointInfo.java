/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMTransactionSavepointInfo extends QMMObject {

    public QMMTransactionSavepointInfo(long openTime) {
        super(openTime);
    }
}
