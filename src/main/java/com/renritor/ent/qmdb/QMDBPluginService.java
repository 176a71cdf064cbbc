/*
 * Ties the QMDB model's lifetime to the plugin service. Activation creates the model singleton
 * only for its side effect, and deactivation shuts it down.
 */
package com.renritor.ent.qmdb;

import com.renritor.ent.qmdb.model.QMDBModel;

import org.jkiss.dbeaver.runtime.IPluginService;

public class QMDBPluginService implements IPluginService {

    public QMDBPluginService() {

    }

    @Override
    public void activateService() {
        QMDBModel.getInstance();
    }

    @Override
    public void deactivateService() {
        QMDBModel.shutdown();
    }
}
