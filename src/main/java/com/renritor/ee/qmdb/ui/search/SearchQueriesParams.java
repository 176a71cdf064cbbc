/*
 * Carries the search page's inputs to the query as public fields set directly; only the text has a
 * getter.
 */
package com.renritor.ee.qmdb.ui.search;

import java.util.Date;

/**
 * What the search page asks for.
 */
public class SearchQueriesParams {

    public String searchString;
    public boolean caseSensitive;
    public Date fromTime;
    public Date toTime;

    public String getSearchString() {
        return searchString;
    }
}
