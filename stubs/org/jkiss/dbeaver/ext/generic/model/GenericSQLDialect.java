/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ext.generic.model;

/**
 * The SQL dialect of a generic data source: standard SQL.
 */
public class GenericSQLDialect {
}
