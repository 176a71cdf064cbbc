/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.controls.querylog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMMetaListener;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.filters.QMDateRange;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;

/**
 * The host's query log: a table of the query executions the query manager reports, those that
 * meet the criteria (no criteria: all).
 */
public class QueryLogViewer implements QMMetaListener {

    private final Table table;
    private final List<QMMStatementExecuteInfo> executions = new CopyOnWriteArrayList<>();
    private QMEventCriteria criteria;

    public QueryLogViewer(Composite parent) {
        table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
        QMUtils.registerMetaListener(this);
        table.addDisposeListener(e -> QMUtils.unregisterMetaListener(this));
    }

    public Table getTable() {
        return table;
    }

    public QMEventCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(QMEventCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void metaInfoChanged(List<QMMetaEvent> events) {
        for (QMMetaEvent event : events) {
            if (event.getAction() == QMMetaEvent.Action.END && event.getObject() instanceof QMMStatementExecuteInfo execution) {
                executions.add(execution);
            }
        }
        table.getDisplay().asyncExec(() -> {
            if (!table.isDisposed()) {
                refresh();
            }
        });
    }

    /**
     * Lists again the executions that meet the criteria.
     */
    public void refresh() {
        table.removeAll();
        for (QMMStatementExecuteInfo execution : executions) {
            if (matches(execution)) {
                // Each row holds only the query text in this stub, unlike the host's query log,
                // whose rows also show columns such as the execution's time, duration and result.
                new TableItem(table, SWT.NONE).setText(execution.getQueryString());
            }
        }
    }

    private boolean matches(QMMStatementExecuteInfo execution) {
        if (criteria == null) {
            return true;
        }
        if (!criteria.getDataSourceIds().isEmpty()
            && !criteria.getDataSourceIds().contains(execution.getStatement().getSession().getContainerId())) {
            return false;
        }
        QMDateRange range = criteria.getDateRange();
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(execution.getOpenTime()), ZoneId.systemDefault());
        return range == null || ((range.getFrom() == null || !time.isBefore(range.getFrom())) && (range.getTo() == null || !time.isAfter(range.getTo())));
    }
}
