package com.renritor.ent.qmdb.model;

/**
 * What to search in the query history: a text the query contains, and the window of rows.
 */
public class QMDBQueryFilter {

    private String queryText;
    private int rowOffset;
    private int maxRows;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
