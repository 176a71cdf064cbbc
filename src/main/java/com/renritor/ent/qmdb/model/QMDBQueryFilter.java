package com.renritor.ent.qmdb.model;

import java.util.Date;

/**
 * What to search in the query history: a text the query contains, a time range, and the window of
 * rows.
 */
public class QMDBQueryFilter {

    private String queryText;
    private int rowOffset;
    private int maxRows;
    private Date fromTime;
    private Date toTime;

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

    public Date getFromTime() {
        return fromTime;
    }

    public void setFromTime(Date fromTime) {
        this.fromTime = fromTime;
    }

    public Date getToTime() {
        return toTime;
    }

    public void setToTime(Date toTime) {
        this.toTime = toTime;
    }
}
