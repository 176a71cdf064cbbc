/*
 * A mutable bean for one execution found in the history; every field has a setter, but only the
 * text, error code, error message and execute time can be read back, so the id, purpose and fetch
 * time are set without being readable here.
 */
package com.renritor.ent.qmdb.model;

/**
 * One recorded statement execution found in the query history.
 */
public class QMDBQueryRecord {

    private long queryId;
    private String queryText;
    private int statementPurpose;
    /**
     * Kept as a long; executions recorded by the example carry 0 when they ran without error.
     */
    private long errorCode;
    private String errorMessage;
    private long executeTime;
    private long fetchTime;

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public void setStatementPurpose(int statementPurpose) {
        this.statementPurpose = statementPurpose;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(long executeTime) {
        this.executeTime = executeTime;
    }

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
    }
}
