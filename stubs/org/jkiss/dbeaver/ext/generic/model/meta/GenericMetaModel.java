/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ext.generic.model.meta;

/**
 * How a generic data source reads its database's metadata: the standard JDBC way.
 */
public class GenericMetaModel {
}
