/*
 * Holds fixed column-name lists for ServiceNow tables, and RequestColumns pairs that split a
 * table's full list into the columns a request names and the rest. The pairs and
 * SYS_ARCHIVE_LOG_ALL_BUT_SYS_ID are computed during static initialization from lists declared
 * above them, so a source list must stay above any constant derived from it. The lists come in
 * three types (Guava ImmutableList, List.of and StringList), so the API a caller gets depends on
 * which constant it reads.
 */
package com.lordeTia.ws.requests;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.Arrays;
import java.util.List;

public class SncColumns
{
	/**
	 * Twelve names; ImmutableList.of keeps this order and rejects null entries, so a null here
	 * would make class initialization fail.
	 */
	public static final ImmutableList<String> SYS_ARCHIVE_LOG = ImmutableList.of(
		"archive",
		"archive_run",
		"display_value",
		"from_table",
		"id",
		"payload",
		"restored",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_tags",
		"to_table"
	);

	/**
	 * Computed at class load by passing SYS_ARCHIVE_LOG through the StringList subtract call with
	 * sys_id, then frozen by ImmutableList.copyOf, which throws if the result holds a null.
	 * Placing this above SYS_ARCHIVE_LOG would not compile, because a static initializer may not
	 * read a later field by its simple name.
	 */
	public static final ImmutableList<String> SYS_ARCHIVE_LOG_ALL_BUT_SYS_ID =
		ImmutableList.copyOf(new ArrayListStringStringList(SYS_ARCHIVE_LOG).subtract(List.of("sys_id")));

	/**
	 * Twelve names from Arrays.asList wrapped in ArrayListStringStringList; the declared type is
	 * StringList, not ImmutableList like the constant above.
	 */
	public static final StringList SYS_AUDIT_DELETE = new ArrayListStringStringList(Arrays.asList(
		"delete_recovery",
		"display_value",
		"documentkey",
		"payload",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_mod_count",
		"sys_updated_by",
		"sys_updated_on",
		"tablename",
		"transaction"
	));

	/**
	 * Nineteen names, kept in the order ImmutableList.of receives them.
	 */
	public static final ImmutableList<String> SYS_ATTACHMENT = ImmutableList.of(
        "average_image_color",
        "chunk_size_bytes",
        "compressed",
        "content_type",
        "file_name",
        "hash",
        "image_height",
        "image_width",
        "size_bytes",
        "size_compressed",
        "state",
        "sys_created_by",
        "sys_created_on",
        "sys_id",
        "sys_mod_count",
        "sys_updated_by",
        "sys_updated_on",
        "table_name",
		"table_sys_id"
    );

	/**
	 * Kept as its own constant because SYS_ATTACHMENT_DOC embeds it; it must be declared first,
	 * and changing its value also changes that list's fourth entry.
	 */
	public static final String SYS_ATTACHMENT_DOC_SYS_ATTACHMENT_COLUMN = "sys_attachment";

	public static final ImmutableList<String> SYS_ATTACHMENT_DOC = ImmutableList.of(
		"data",
		"length",
		"position",
		SYS_ATTACHMENT_DOC_SYS_ATTACHMENT_COLUMN,
		"sys_created_by",
		"sys_created_on",
		"sys_id"
	);

	/**
	 * Twenty-two names, wrapped the same way as SYS_AUDIT_DELETE.
	 */
	public static final StringList SYS_PROPERTIES = new ArrayListStringStringList(Arrays.asList(
		"choices",
		"description",
		"ignore_cache",
		"is_private",
		"name",
		"read_roles",
		"suffix",
		"sys_class_name",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_mod_count",
		"sys_name",
		"sys_package",
		"sys_policy",
		"sys_scope",
		"sys_updated_by",
		"sys_updated_on",
		"sys_updated_name",
		"type",
		"value",
		"write_roles"
	));

	/**
	 * The full dictionary set as a StringList; SncColumnsToSync.SYS_DICTIONARY is a different
	 * 14-name list under the same field name, so a static import picks one of two lists.
	 */
	public static final StringList SYS_DICTIONARY = new ArrayListStringStringList(Arrays.asList(
		"active",
		"array",
		"array_denormalized",
		"attributes",
		"audit",
		"calculation",
		"choice",
		"choice_field",
		"choice_table",
		"column_label",
		"comments",
		"create_roles",
		"defaultsort",
		"default_value",
		"delete_roles",
		"dependent",
		"dependent_on_field",
		"display",
		"dynamic_creation",
		"dynamic_creation_script",
		"dynamic_default_value",
		"dynamic_ref_qual",
		"element",
		"element_reference",
		"foreign_database",
		"function_definition",
		"function_field",
		"internal_type",
		"mandatory",
		"max_length",
		"name",
		"next_element",
		"primary",
		"read_only",
		"read_roles",
		"reference",
		"reference_cascade_rule",
		"reference_floats",
		"reference_key",
		"reference_qual",
		"reference_qual_condition",
		"reference_type",
		"sizeclass",
		"spell_check",
		"staged",
		"sys_class_name",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_mod_count",
		"sys_name",
		"sys_package",
		"sys_policy",
		"sys_scope",
		"sys_updated_by",
		"sys_updated_on",
		"sys_updated_name",
		"table_reference",
		"text_index",
		"unique",
		"use_dependent_field",
		"use_dynamic_default",
		"use_reference_qualifier",
		"virtual",
		"widget",
		"write_roles",
		"xml_view"
	));

	/**
	 * List.of gives an immutable list that rejects nulls; contains(null) on it throws
	 * NullPointerException instead of returning false.
	 */
	public static final List<String> SYS_CHOICE = List.of(
		"dependent_value",
		"element",
		"hint",
		"inactive",
		"label",
		"language",
		"name",
		"synonyms",
		"sequence",
		"sys_created_by",
		"sys_created_on",
		"sys_domain",
		"sys_domain_path",
		"sys_id",
		"sys_mod_count",
		"sys_updated_by",
		"sys_updated_on",
		"value"
	);

	/**
	 * Twenty-six names; the RequestColumns constant right after it is split from this list.
	 */
	public static final List<String> SYS_UI_LIST_ALL_COLUMNS = List.of(
		"average_value",
		"element",
		"min_value",
		"max_value",
		"name",
		"parent",
		"position",
		"relationship",
		"sum",
		"sys_class_name",
		"sys_created_by",
		"sys_created_on",
		"sys_domain",
		"sys_domain_path",
		"sys_id",
		"sys_mod_count",
		"sys_name",
		"sys_package",
		"sys_policy",
		"sys_scope",
		"sys_updated_by",
		"sys_updated_on",
		"sys_update_name",
		"sys_user",
		"view",
		"view_name"
	);

	/**
	 * included is the List.of("sys_id", "parent", "sys_user") instance itself, in that order;
	 * excluded is whatever ListUtils.subtract returns for the 26 names above and those three.
	 */
	public static final RequestColumns SYS_UI_LIST_SYS_ID_PARENT_USER =
		RequestColumns.allAndIncluded(SYS_UI_LIST_ALL_COLUMNS, List.of("sys_id", "parent", "sys_user"));

	public static final List<String> SYS_DOCUMENTATION_ALL_COLUMNS = List.of(
		"element",
		"help",
		"hint",
		"label",
		"language",
		"name",
		"plural",
		"sys_class_name",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_mod_count",
		"sys_name",
		"sys_package",
		"sys_policy",
		"sys_scope",
		"sys_update_name",
		"sys_updated_by",
		"sys_updated_on",
		"url",
		"url_target"
	);

	/**
	 * included holds element, label and language, in that order, taken against the 21 names above.
	 */
	public static final RequestColumns SYS_DOCUMENTATION_ELEMENT_LANGUAGE_LABEL =
		RequestColumns.allAndIncluded(SYS_DOCUMENTATION_ALL_COLUMNS, List.of("element", "label", "language"));

	public static final List<String> SYS_UI_SECTION_ALL_COLUMNS = List.of(
		"caption",
		"header",
		"name",
		"roles",
		"sys_class_name",
		"sys_created_by",
		"sys_created_on",
		"sys_domain",
		"sys_domain_path",
		"sys_id",
		"sys_mod_count",
		"sys_name",
		"sys_overrides",
		"sys_package",
		"sys_policy",
		"sys_scope",
		"sys_update_name",
		"sys_updated_by",
		"sys_updated_on",
		"sys_user",
		"title",
		"view",
		"view_name"
	);

	/**
	 * Two splits of the same 23-name list, each from its own allAndIncluded call: this one with
	 * view and sys_user, the next with sys_id alone.
	 */
	public static final RequestColumns SYS_UI_SECTION_VIEW_USER =
		RequestColumns.allAndIncluded(SYS_UI_SECTION_ALL_COLUMNS, List.of("view", "sys_user"));

	public static final RequestColumns SYS_UI_SECTION_ONLY_SYS_ID =
		RequestColumns.allAndIncluded(SYS_UI_SECTION_ALL_COLUMNS, List.of("sys_id"));

	public static final List<String> SYS_UI_FORM_SECTION_ALL_COLUMNS = List.of(
		"position",
		"sys_created_by",
		"sys_created_on",
		"sys_domain",
		"sys_domain_path",
		"sys_id",
		"sys_mod_count",
		"sys_overrides",
		"sys_ui_form",
		"sys_ui_section",
		"sys_updated_by",
		"sys_updated_on"
	);

	/**
	 * included is just sys_ui_section, checked against the twelve names above.
	 */
	public static final RequestColumns SYS_UI_FORM_SECTION_SYS_UI_SECTION =
		RequestColumns.allAndIncluded(SYS_UI_FORM_SECTION_ALL_COLUMNS, List.of("sys_ui_section"));

	public static final List<String> SYS_UI_LIST_ELEMENT_ALL_COLUMNS = List.of(
		"average_value",
		"element",
		"list_id",
		"max_value",
		"min_value",
		"position",
		"sum",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_mod_count",
		"sys_updated_by",
		"sys_updated_on"
	);

	/**
	 * included is element then position, from the thirteen names above.
	 */
	public static final RequestColumns SYS_UI_LIST_ELEMENT_ELEMENT_POSITION =
		RequestColumns.allAndIncluded(SYS_UI_LIST_ELEMENT_ALL_COLUMNS, List.of("element", "position"));

	public static final List<String> SYS_UI_FORM_ALL_COLUMNS = List.of(
		"name",
		"roles",
		"sys_class_name",
		"sys_created_by",
		"sys_created_on",
		"sys_domain",
		"sys_domain_path",
		"sys_id",
		"sys_mod_count",
		"sys_name",
		"sys_overrides",
		"sys_package",
		"sys_policy",
		"sys_scope",
		"sys_update_name",
		"sys_updated_by",
		"sys_updated_on",
		"sys_user",
		"view",
		"view_name"
	);

	/**
	 * included is just sys_id, from the twenty names above.
	 */
	public static final RequestColumns SYS_UI_FORM_SYS_ID =
		RequestColumns.allAndIncluded(SYS_UI_FORM_ALL_COLUMNS, List.of("sys_id"));

	public static final List<String> SYS_UI_ELEMENT_ALL_COLUMNS = List.of(
		"element",
		"position",
		"sys_created_by",
		"sys_created_on",
		"sys_id",
		"sys_mod_count",
		"sys_ui_formatter",
		"sys_ui_section",
		"sys_updated_by",
		"sys_updated_on",
		"sys_user",
		"type"
	);

	/**
	 * included is element, position and type, from the twelve names above; like every pair here it
	 * is computed once when the class loads.
	 */
	public static final RequestColumns SYS_UI_ELEMENT_ELEMENT_POSITION_TYPE =
		RequestColumns.allAndIncluded(SYS_UI_ELEMENT_ALL_COLUMNS, List.of("element", "position", "type"));
}
