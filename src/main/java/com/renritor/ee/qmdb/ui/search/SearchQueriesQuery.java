/*
 * Runs one search over the recorded SQL history and puts the matching records into a
 * SearchQueriesResults instance. The search framework gets the result through getSearchResult,
 * which creates it lazily, and may run the query in the background. run builds a filter from the
 * shared params and replaces the result's content with what QMDBModel returns. run dereferences
 * searchResult without a check, so getSearchResult must be called before run.
 */
package com.renritor.ee.qmdb.ui.search;

import com.renritor.ent.qmdb.model.QMDBModel;
import com.renritor.ent.qmdb.model.QMDBQueryFilter;
import com.renritor.ent.qmdb.model.QMDBQueryRecord;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class SearchQueriesQuery implements ISearchQuery {
    private static final Log log = Log.getLog(SearchQueriesQuery.class);

    /**
     * The same object the page edits, read afresh on every run.
     */
    private final SearchQueriesParams params;
    private SearchQueriesResults searchResult;

    private SearchQueriesQuery(SearchQueriesParams params) {
        this.params = params;
    }

    @Override
    public String getLabel()
    {
        return params.getSearchString();
    }

    @Override
    public boolean canRerun()
    {
        return true;
    }

    @Override
    public boolean canRunInBackground()
    {
        return true;
    }

    @Override
    public ISearchResult getSearchResult()
    {
        // Created once and reused, so a rerun fills the same result object.
        if (searchResult == null) {
            searchResult = new SearchQueriesResults(this);
        }
        return searchResult;
    }

    @Override
    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException
    {
        try {
            DefaultProgressMonitor dbMonitor = new DefaultProgressMonitor(monitor);

            String searchString = params.getSearchString();
            // A single unit of work that is marked complete before the model call, so progress
            // shows no steps during the lookup itself.
            monitor.beginTask("Search \"" + searchString + "\" in SQL history", 1);
            try {
                monitor.worked(1);

                QMDBQueryFilter filter = new QMDBQueryFilter();
                filter.setQueryText(searchString);
                filter.setFromTime(params.fromTime);
                filter.setToTime(params.toTime);
                // Always the first page of at most 1000 matching records, starting at offset 0.
                filter.setRowOffset(0);
                filter.setMaxRows(1000);

                List<QMDBQueryRecord> records = QMDBModel.getInstance().searchQueryHistory(dbMonitor, filter);
                // Old records are removed first, so a rerun replaces the list rather than
                // appending to it.
                searchResult.removeAll();
                searchResult.addObjects(records);
            } finally {
                // Runs even when the model call throws, before the exception reaches the outer
                // catch.
                monitor.done();
            }

            return Status.OK_STATUS;
        } catch (Exception e) {
            return GeneralUtils.makeExceptionStatus(e);
        }
    }

    public static SearchQueriesQuery createQuery(SearchQueriesParams params) throws DBException {
        return new SearchQueriesQuery(params);
    }

    private class SearchTableMonitor extends VoidProgressMonitor {
        private volatile boolean canceled;
        @Override
        public boolean isCanceled()
        {
            return canceled;
        }
    }
}
