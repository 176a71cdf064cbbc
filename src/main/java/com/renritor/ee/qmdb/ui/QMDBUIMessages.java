package com.renritor.ee.qmdb.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Each public static field must match a key in the QMDBUIResources bundle. NLS fills the fields in
 * the static block below.
 */
public class QMDBUIMessages extends NLS {
    private static final String BUNDLE_NAME = "com.renritor.ee.qmdb.ui.QMDBUIResources"; //$NON-NLS-1$

    public static String preference_page_group_actions;
    public static String preference_page_group_database;
    public static String preference_page_info_label_h2_embedded_database;
    public static String preference_page_label_text_database_path;
    public static String preference_page_push_button_backup_database;
    public static String preference_page_push_button_repair_database;
    public static String preference_page_push_button_truncate_database;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, QMDBUIMessages.class);
    }

    /**
     * Holds only static message fields and is never instantiated.
     */
    private QMDBUIMessages() {}
}
