/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ext.generic.model.meta;

/**
 * Describes a meta model and makes its one instance.
 */
public class GenericMetaModelDescriptor {

    private GenericMetaModel instance;

    public synchronized GenericMetaModel getInstance() {
        if (instance == null) {
            instance = new GenericMetaModel();
        }
        return instance;
    }
}
