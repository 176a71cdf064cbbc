/*
 * Holds the preference keys, QM table names, DDL resource paths and schema version numbers that
 * the QMDB classes share. The event listener builds all of its SQL from these table names by
 * passing them through the model's getTableName, and the preferences initializer sets defaults
 * under two of the keys.
 */
package com.renritor.ent.qmdb;

public class QMDBConstants {

    /**
     * Defaults to true, set by QMDBPreferencesInitializer.
     */
    public static final String PREF_USE_EMBEDDED_DATABASE = "qmdb.database.embedded";
    public static final String PREF_SERVER_CONNECTION = "qmdb.database.server.conection";
    /**
     * Defaults to an empty string, set by QMDBPreferencesInitializer.
     */
    public static final String PREF_DATABASE_SCHEMA = "qmdb.database.schema";

    public static final String TABLE_QM_INFO = "QM_INFO";
    public static final String TABLE_QM_DBEAVER_DEPLOYMENT = "QM_DBEAVER_DEPLOYMENT";
    public static final String TABLE_QM_DBEAVER_VERSION = "QM_DBEAVER_VERSION";
    public static final String TABLE_QM_DBEAVER_WORKSPACE = "QM_DBEAVER_WORKSPACE";
    public static final String TABLE_QM_DBEAVER_RUN = "QM_DBEAVER_RUN";
    /**
     * Rows here are keyed by DATASOURCE_ID, which the event listener fills with a session's
     * container id.
     */
    public static final String TABLE_QM_DATASOURCE = "QM_DATASOURCE";
    /**
     * Each row gets a generated CONNECTION_ID that QM_EVENT rows refer to.
     */
    public static final String TABLE_QM_CONNECTION = "QM_CONNECTION";
    public static final String TABLE_QM_EVENT_SOURCE = "QM_EVENT_SOURCE";
    public static final String TABLE_QM_EVENT = "QM_EVENT";
    public static final String TABLE_QM_QUERY = "QM_QUERY";
    public static final String TABLE_QM_QUERY_FILTER = "QM_QUERY_FILTER";
    public static final String TABLE_QM_STATEMENT = "QM_STATEMENT";

    public static final String DDL_PATH_SCHEMA = "ddl/qm_schema.sql";
    public static final String DDL_PATH_SCHEMA_UPDATE = "ddl/qm_schema_update_";

    public static final int QM_SCHEMA_OBSOLETE = 3;

    public static final int QM_SCHEMA_VERSION = 6;
}
