/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.filters;

import java.time.LocalDateTime;

/**
 * A time range of query manager events; a null bound is open.
 */
public class QMDateRange {

    private final LocalDateTime from;
    private final LocalDateTime to;

    public QMDateRange(LocalDateTime from, LocalDateTime to) {
        this.from = from;
        this.to = to;
    }

    public LocalDateTime getFrom() {
        return from;
    }

    public LocalDateTime getTo() {
        return to;
    }
}
