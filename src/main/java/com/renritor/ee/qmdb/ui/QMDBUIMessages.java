/*
 * Holds the localized UI strings for the query-manager preference page, the task history view and
 * the view filter controls. The static initializer hands the class to Eclipse NLS. NLS reads the
 * properties bundle named by BUNDLE_NAME and assigns each public static String field the value
 * whose key equals the field's name. Other code then reads the fields directly as constants once
 * the class has loaded.
 */
package com.renritor.ee.qmdb.ui;

import org.eclipse.osgi.util.NLS;

public class QMDBUIMessages extends NLS {
    /**
     * Fully qualified base name of the properties resource; NLS resolves locale-specific variants
     * from it, so moving or renaming the bundle file means changing this string.
     */
    private static final String BUNDLE_NAME = "com.renritor.ee.qmdb.ui.QMDBUIResources"; //$NON-NLS-1$

    /**
     * Field names are the lookup keys, so renaming a field without renaming its bundle key leaves
     * that field holding NLS's missing-message text instead of the translation.
     */
    public static String preference_page_group_actions;
    public static String preference_page_group_database;
    public static String preference_page_info_label_h2_embedded_database;
    public static String preference_page_label_text_database_path;
    public static String preference_page_push_button_backup_database;
    public static String preference_page_push_button_repair_database;
    public static String preference_page_push_button_truncate_database;

    /**
     * Task history strings covering filters, column headers, status labels, loading and navigation
     * states, and error messages.
     */
    public static String task_history_all_statuses;
    public static String task_history_all_types;
    public static String task_history_column_duration;
    public static String task_history_column_end;
    public static String task_history_column_project;
    public static String task_history_column_start;
    public static String task_history_column_status;
    public static String task_history_column_task;
    public static String task_history_column_type;
    public static String task_history_edit_task;
    public static String task_history_empty;
    public static String task_history_from;
    public static String task_history_go_to_task;
    public static String task_history_invalid_range;
    public static String task_history_load_error;
    public static String task_history_load_job;
    public static String task_history_loading;
    public static String task_history_loading_more;
    public static String task_history_navigation_error;
    public static String task_history_open_log;
    public static String task_history_record;
    public static String task_history_recording_disabled_hint;
    public static String task_history_recording_save_error;
    public static String task_history_refresh;
    public static String task_history_search;
    public static String task_history_search_hint;
    public static String task_history_status;
    public static String task_history_status_canceled;
    public static String task_history_status_failed;
    public static String task_history_status_running;
    public static String task_history_status_success;
    public static String task_history_to;
    public static String task_history_type;
    public static String task_history_unavailable;

    /**
     * Labels for the view filter controls: buttons, data source choice, catalog, schema and range
     * bounds.
     */
    public static String view_filter_button_apply_label;
    public static String view_filter_button_reset_label;
    public static String view_filter_catalog_label;
    public static String view_filter_data_source_all_label;
    public static String view_filter_data_source_choose_label;
    public static String view_filter_data_source_label;
    public static String view_filter_range_from_label;
    public static String view_filter_range_to_label;
    public static String view_filter_schema_label;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, QMDBUIMessages.class);
    }

    /**
     * The private constructor keeps other code from creating instances; all access goes through
     * the static fields.
     */
    private QMDBUIMessages() {}
}
