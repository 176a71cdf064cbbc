/*
 * Adapter factory that answers a request for QueryManagerViewFilter with a new
 * QueryManagerViewFilterPanel on each call, whatever the adaptable object; any other adapter type
 * gets null.
 */
package com.renritor.ee.qmdb.ui.view;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jkiss.dbeaver.ui.views.qm.QueryManagerViewFilter;

public class QueryManagerViewFilterAdapter implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adapterType == QueryManagerViewFilter.class) {
            return adapterType.cast(new QueryManagerViewFilterPanel());
        }
        return null;
    }
}
