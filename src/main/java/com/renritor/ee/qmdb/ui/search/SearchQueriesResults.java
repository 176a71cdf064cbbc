package com.renritor.ee.qmdb.ui.search;

import com.renritor.ent.qmdb.model.QMDBQueryRecord;

import org.eclipse.search.ui.ISearchQuery;
import org.jkiss.dbeaver.ui.search.AbstractSearchResult;

/**
 * Typed search result holding the QMDBQueryRecord objects that SearchQueriesQuery finds, tied to
 * that query through the base class.
 */
public class SearchQueriesResults extends AbstractSearchResult<QMDBQueryRecord> {

    public SearchQueriesResults(ISearchQuery searchQuery) {
        super(searchQuery);
    }
}
