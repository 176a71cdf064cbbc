package com.renritor.ee.qmdb.ui.search;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;

/**
 * Result page for the SQL queries search, based on the standard text search view page.
 */
public class SearchQueriesResultsPage extends AbstractTextSearchViewPage {
    @Override
    protected void elementsChanged(Object[] objects)
    {

    }

    @Override
    protected void clear()
    {

    }

    @Override
    protected void configureTreeViewer(TreeViewer viewer)
    {

    }

    @Override
    protected void configureTableViewer(TableViewer viewer)
    {

    }
}
