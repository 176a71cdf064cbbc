/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMTransactionSavepointInfo extends QMMObject {

    private final QMMTransactionInfo transaction;

    public QMMTransactionSavepointInfo(QMMTransactionInfo transaction, long openTime) {
        super(openTime);
        this.transaction = transaction;
    }

    public QMMTransactionInfo getTransaction() {
        return transaction;
    }
}
