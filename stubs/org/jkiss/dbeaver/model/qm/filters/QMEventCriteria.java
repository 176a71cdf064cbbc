/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.filters;

import java.util.Set;

/**
 * What the host's query log shows: events in a date range, of some data sources, catalogs and
 * schemas. An empty set means no restriction.
 */
public class QMEventCriteria {

    private QMDateRange dateRange;
    private Set<String> dataSourceIds = Set.of();
    private Set<String> catalogs = Set.of();
    private Set<String> schemas = Set.of();

    public QMDateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(QMDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public Set<String> getDataSourceIds() {
        return dataSourceIds;
    }

    public void setDataSourceIds(Set<String> dataSourceIds) {
        this.dataSourceIds = dataSourceIds;
    }

    public Set<String> getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(Set<String> catalogs) {
        this.catalogs = catalogs;
    }

    public Set<String> getSchemas() {
        return schemas;
    }

    public void setSchemas(Set<String> schemas) {
        this.schemas = schemas;
    }
}
