/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.Collection;

import org.jkiss.dbeaver.DBException;

/**
 * Keeps the filter expressions typed in the result set viewer, per query text.
 */
public interface IResultSetFilterManager {

    Collection<String> getQueryFilterHistory(String query) throws DBException;

    void saveQueryFilterValue(String query, String filterValue) throws DBException;

    void deleteQueryFilterValue(String query, String filterValue) throws DBException;
}
