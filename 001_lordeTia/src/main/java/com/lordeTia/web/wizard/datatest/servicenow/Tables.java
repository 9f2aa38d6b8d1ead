/*
 * Names the tables the data test checks for read access, compared by exact string equality;
 * AclRequest maps most of them to the columns it requests.
 */
package com.lordeTia.web.wizard.datatest.servicenow;

import java.util.List;

public class Tables {
    /**
     * AclRequest adds a table_name=sys_dictionary clause for this table and skips it when the
     * service reports it missing.
     */
    public static final String V_DB_INDEX_TABLE = "v_db_index";
    public static final String SYS_DICTIONARY_TABLE = "sys_dictionary";
    public static final String SYS_DICTIONARY_OVERRIDE_TABLE = "sys_dictionary_override";
    public static final String SYS_DB_OBJECT_TABLE = "sys_db_object";
    public static final String SYS_GLIDE_OBJECT_TABLE = "sys_glide_object";
    /**
     * No column entry exists in AclRequest for this table, so only sys_id is requested;
     * AclRequestConfig gives it five repeats.
     */
    public static final String SYS_ATTACHMENT_DOC_TABLE = "sys_attachment_doc";
    public static final String SYS_CHOICE_TABLE = "sys_choice";
    public static final String SYS_DOCUMENTATION_TABLE = "sys_documentation";
    public static final String SYS_UI_LIST_TABLE = "sys_ui_list";
    public static final String SYS_UI_SECTION_TABLE = "sys_ui_section";
    public static final String SYS_UI_FORM_SECTION_TABLE = "sys_ui_form_section";
    public static final String SYS_UI_LIST_ELEMENT_TABLE = "sys_ui_list_element";
    public static final String SYS_UI_FORM_TABLE = "sys_ui_form";
    /**
     * No column entry exists for this table either, so it falls back to sys_id alone.
     */
    public static final String SYS_UI_ELEMENT_TABLE = "sys_ui_element";
    public static final String SYS_UI_VIEW_TABLE = "sys_ui_view";


    private Tables() {

    }

    /**
     * Returns an unmodifiable list of all fifteen names in declaration order.
     */
    public static List<String> all() {
        return List.of(
                V_DB_INDEX_TABLE,
                SYS_DICTIONARY_TABLE,
                SYS_DICTIONARY_OVERRIDE_TABLE,
                SYS_DB_OBJECT_TABLE,
                SYS_GLIDE_OBJECT_TABLE,
                SYS_ATTACHMENT_DOC_TABLE,
                SYS_CHOICE_TABLE,
                SYS_DOCUMENTATION_TABLE,
                SYS_UI_LIST_TABLE,
                SYS_UI_SECTION_TABLE,
                SYS_UI_FORM_SECTION_TABLE,
                SYS_UI_LIST_ELEMENT_TABLE,
                SYS_UI_FORM_TABLE,
                SYS_UI_ELEMENT_TABLE,
                SYS_UI_VIEW_TABLE
        );
    }
}
