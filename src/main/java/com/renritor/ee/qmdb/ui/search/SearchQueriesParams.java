package com.renritor.ee.qmdb.ui.search;

/**
 * What the search page asks for.
 */
public class SearchQueriesParams {

    public String searchString;
    public boolean caseSensitive;

    public String getSearchString() {
        return searchString;
    }
}
