/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

/**
 * A query manager object with its open and close times in milliseconds.
 */
public abstract class QMMObject {

    private final long openTime;
    private long closeTime;

    protected QMMObject(long openTime) {
        this.openTime = openTime;
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    public void close(long closeTime) {
        this.closeTime = closeTime;
    }
}
