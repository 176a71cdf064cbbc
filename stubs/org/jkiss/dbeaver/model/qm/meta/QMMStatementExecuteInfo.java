/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

/**
 * One execution of a statement: its query text, and once it ends its row count, error and times.
 */
public class QMMStatementExecuteInfo extends QMMObject {

    private final QMMStatementInfo statement;
    private final String queryString;
    private long rowCount;
    private int errorCode;
    private String errorMessage;
    private long fetchBeginTime;
    private long fetchEndTime;

    public QMMStatementExecuteInfo(QMMStatementInfo statement, String queryString, long openTime) {
        super(openTime);
        this.statement = statement;
        this.queryString = queryString;
    }

    /**
     * The host's part: the execution ended at closeTime with this result.
     */
    public void endExecute(long rowCount, int errorCode, String errorMessage, long closeTime) {
        this.rowCount = rowCount;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        close(closeTime);
    }

    public void endFetch(long fetchBeginTime, long fetchEndTime) {
        this.fetchBeginTime = fetchBeginTime;
        this.fetchEndTime = fetchEndTime;
    }

    public QMMStatementInfo getStatement() {
        return statement;
    }

    public String getQueryString() {
        return queryString;
    }

    public long getRowCount() {
        return rowCount;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getFetchBeginTime() {
        return fetchBeginTime;
    }

    public long getFetchEndTime() {
        return fetchEndTime;
    }
}
