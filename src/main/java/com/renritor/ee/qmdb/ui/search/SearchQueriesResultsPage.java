package com.renritor.ee.qmdb.ui.search;

import com.renritor.ent.qmdb.model.QMDBQueryRecord;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;

/**
 * Shows the records of an SQL history search as a flat list, in either the tree or the table
 * layout of the search view, with both configured the same way. Every change or clear refreshes
 * the whole viewer, which re-reads all elements from the result through the content provider.
 */
public class SearchQueriesResultsPage extends AbstractTextSearchViewPage {
    @Override
    protected void elementsChanged(Object[] objects)
    {
        // Rebuilds the whole list rather than updating only the changed objects passed in.
        getViewer().refresh();
    }

    @Override
    protected void clear()
    {
        getViewer().refresh();
    }

    @Override
    protected void configureTreeViewer(TreeViewer viewer)
    {
        configureViewer(viewer);
    }

    @Override
    protected void configureTableViewer(TableViewer viewer)
    {
        configureViewer(viewer);
    }

    /**
     * Lists the result's records, one a row, by their query text.
     */
    private static void configureViewer(StructuredViewer viewer)
    {
        viewer.setContentProvider(new ResultsContentProvider());
        // Every element must be a QMDBQueryRecord, and any other element type fails the cast.
        viewer.setLabelProvider(LabelProvider.createTextProvider(element -> ((QMDBQueryRecord) element).getQueryText()));
    }

    private static class ResultsContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input)
        {
            // Input that is not a text search result, such as null, yields an empty list.
            return input instanceof AbstractTextSearchResult result ? result.getElements() : new Object[0];
        }

        @Override
        public Object[] getChildren(Object element)
        {
            // No element has children, so the tree layout stays one level deep.
            return new Object[0];
        }

        @Override
        public Object getParent(Object element)
        {
            return null;
        }

        @Override
        public boolean hasChildren(Object element)
        {
            return false;
        }
    }
}
