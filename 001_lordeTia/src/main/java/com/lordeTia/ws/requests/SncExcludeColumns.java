/*
 * Holds fixed lists of column names, one list per kind of SNC REST request, that a caller passes
 * along so those columns are left out of the response. Every member is a public static final list
 * built once when the class loads; nothing here joins or changes them. The list types differ:
 * List.of and Guava ImmutableList reject any change, while Arrays.asList lists are fixed-size but
 * still allow set. A caller that writes into an Arrays.asList list alters it for every other user.
 */
package com.lordeTia.ws.requests;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * Columns that can be excluded from individual SNC REST API calls
 */
public abstract class SncExcludeColumns {

	/**
	 * Built with List.of, so add, remove and set all throw UnsupportedOperationException, and a
	 * null element would already have failed when the class loaded.
	 */
	public static final List<String> SYS_DB_OBJECT_EXCLUDE_COLUMNS = List.of("access", "actions_access", "alter_access", "caller_access", "client_scripts_access", "configuration_access", "create_access", "create_access_controls", "delete_access", "extension_model", "filter_extension", "is_data_interface", "is_extendable", "live_feed_enabled", "number_ref", "read_access", "sys_class_code", "sys_class_name", "sys_class_path", "sys_customer_update", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_update_name", "update_access", "user_role", "scriptable_table");
	/**
	 * Lists sys_id but not sys_created_by, sys_created_on, sys_updated_by, sys_updated_on or
	 * staged, so those five are not excluded here, unlike in the names list below.
	 */
	public static final List<String> SYS_DICTIONARY_GET_TABLE_EXCLUDE_COLUMNS = Arrays.asList("active", "array", "array_denormalized", "attributes", "audit", "calculation", "choice", "choice_field", "choice_table", "column_label", "comments", "create_roles", "default_value", "defaultsort", "delete_roles", "dependent", "dependent_on_field", "display", "dynamic_creation", "dynamic_creation_script", "dynamic_default_value", "dynamic_ref_qual", "element", "element_reference", "foreign_database", "formula", "function_definition", "function_field", "internal_type", "mandatory", "max_length", "next_element", "primary", "read_only", "read_only_option", "read_roles", "reference", "reference_cascade_rule", "reference_floats", "reference_key", "reference_qual", "reference_qual_condition", "reference_type", "sizeclass", "spell_check", "sys_class_name", "sys_customer_update", "sys_id", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_update_name", "table_reference", "text_index", "unique", "use_dependent_field", "use_dynamic_default", "use_reference_qualifier", "virtual", "virtual_type", "widget", "write_roles", "xml_view");
	/**
	 * Close to the table list above, but it adds the four sys_created and sys_updated columns and
	 * staged, and it drops sys_id; neither sys_id nor name appears here, so neither is excluded.
	 */
	public static final List<String> SYS_DICTIONARY_GET_NAMES_EXCLUDE_COLUMNS =
			Arrays.asList("active", "array", "array_denormalized", "attributes", "audit", "calculation", "choice", "choice_field", "choice_table", "column_label", "comments", "create_roles", "default_value", "defaultsort", "delete_roles", "dependent", "dependent_on_field", "display", "dynamic_creation", "dynamic_creation_script", "dynamic_default_value", "dynamic_ref_qual", "element", "element_reference",
					"foreign_database", "formula", "function_definition", "function_field", "internal_type", "mandatory", "max_length", "next_element", "primary", "read_only", "read_only_option", "read_roles", "reference", "reference_cascade_rule", "reference_floats", "reference_key", "reference_qual", "reference_qual_condition", "reference_type", "sizeclass", "spell_check",
					"sys_class_name", "sys_created_by", "sys_created_on", "sys_customer_update", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_update_name", "sys_updated_by", "sys_updated_on", "table_reference", "text_index", "unique", "use_dependent_field", "use_dynamic_default", "use_reference_qualifier", "virtual", "virtual_type",
					"widget", "write_roles", "xml_view", "staged");
	/**
	 * Differs from the names list by also listing name and sys_id and by leaving out audit, so of
	 * those three columns only audit is not excluded.
	 */
	public static final List<String> SYS_DICTIONARY_GET_AUDIT_EXCLUDE_COLUMNS =
			Arrays.asList("active", "array", "array_denormalized", "attributes", "calculation", "choice", "choice_field", "choice_table", "column_label", "comments", "create_roles", "default_value", "defaultsort", "delete_roles", "dependent", "dependent_on_field", "display", "dynamic_creation", "dynamic_creation_script", "dynamic_default_value", "dynamic_ref_qual", "element", "element_reference",
					"foreign_database", "formula", "function_definition", "function_field", "internal_type", "mandatory", "max_length", "name", "next_element", "primary", "read_only", "read_only_option", "read_roles", "reference", "reference_cascade_rule", "reference_floats", "reference_key", "reference_qual", "reference_qual_condition", "reference_type", "sizeclass", "spell_check",
					"staged", "sys_class_name", "sys_created_by", "sys_created_on", "sys_customer_update", "sys_id", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_update_name", "sys_updated_by", "sys_updated_on", "table_reference", "text_index", "unique", "use_dependent_field", "use_dynamic_default", "use_reference_qualifier", "virtual",
					"virtual_type",
					"widget", "write_roles", "xml_view");
	/**
	 * Shorter than the other dictionary lists: element, internal_type, max_length, mandatory,
	 * choice, column_label, default_value, display, reference, array, dynamic_default_value, name,
	 * sys_id and sys_created_on are all absent, so none of them is excluded.
	 */
	public static final List<String> SYS_DICTIONARY_GET_COLUMNS_EXCLUDE_COLUMNS =
			Arrays.asList("active", "array_denormalized", "attributes", "audit", "calculation", "choice_field", "choice_table", "comments", "create_roles", "defaultsort", "delete_roles", "dependent", "dependent_on_field", "dynamic_creation", "dynamic_creation_script", "dynamic_ref_qual", "element_reference", "function_definition",
					"function_field", "foreign_database", "formula", "next_element", "primary", "read_only", "read_only_option", "read_roles",
					"reference_cascade_rule", "reference_floats", "reference_key", "reference_qual", "reference_qual_condition", "reference_type", "sizeclass", "spell_check", "staged",
					"sys_class_name", "sys_created_by", "sys_customer_update", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_update_name", "sys_updated_by", "sys_updated_on", "table_reference", "text_index", "unique",
					"use_dependent_field", "use_dynamic_default", "use_reference_qualifier", "virtual", "virtual_type", "widget", "write_roles", "xml_view");
	/**
	 * Lists sys_id, label, plural and description but not name.
	 */
	public static final List<String> SYS_DB_VIEW_GET_NAMES_EXCLUDE_COLUMNS =
			Arrays.asList("description", "label", "plural", "sys_class_name", "sys_created_by", "sys_created_on", "sys_customer_update", "sys_id", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_tags", "sys_update_name", "sys_updated_by", "sys_updated_on", "view_acl_enforcement_model");
	/**
	 * Made up of sys_-prefixed package, scope and update columns plus dynamic_attribute_eligible.
	 */
	public static final List<String> SYS_GLIDE_OBJECT_ALL_TYPES_EXCLUDE_COLUMNS = Arrays.asList("dynamic_attribute_eligible", "sys_class_name", "sys_customer_update", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "sys_update_name");
	public static final List<String> SYS_DICTIONARY_OVERRIDES_FOR_DISPLAY_VALUES =
			Arrays.asList("attributes", "array_denormalized", "attributes_override", "base_table", "calculation", "calculation_override", "default_value", "default_value_override", "dependent", "dependent_override", "display_override", "mandatory", "mandatory_override", "read_only", "read_only_option", "read_only_option_override", "read_only_override", "reference_qual", "reference_qual_override", "sys_class_name", "sys_created_by", "sys_created_on", "sys_customer_update", "sys_mod_count", "sys_name", "sys_package", "sys_policy", "sys_replace_on_upgrade", "sys_scope", "", "sys_tags", "sys_update_name", "sys_updated_by", "sys_updated_on");
	/**
	 * Differs from the list below only by also naming payload.
	 */
	public static final List<String> SYS_AUDIT_DELETE_SYS_IDS_EXCLUDE_COLUMNS =
			Arrays.asList("display_value", "payload", "sys_created_by", "sys_created_on", "sys_mod_count", "sys_updated_by", "sys_updated_on", "tablename");
	/**
	 * Same entries as the list above minus payload, so payload is not excluded.
	 */
	public static final List<String> SYS_AUDIT_DELETE_SYS_IDS_AND_PAYLOAD_EXCLUDE_COLUMNS = Arrays.asList("display_value", "sys_created_by", "sys_created_on", "sys_mod_count", "sys_updated_by", "sys_updated_on", "tablename");
	/**
	 * The entries of the sys_ids list above plus transaction and delete_recovery; neither this
	 * list nor the two above name sys_id.
	 */
	public static final ImmutableList<String> SYS_AUDIT_DELETE_ONLY_DOCUMENT_KEY_EXCLUDE_COLUMNS = ImmutableList.of("display_value", "sys_created_by", "sys_created_on", "sys_mod_count", "sys_updated_by", "sys_updated_on", "tablename", "payload", "transaction", "delete_recovery");

	/**
	 * The two archive lists share every entry but one: this one names payload and the next names
	 * sys_id; neither names id.
	 */
	public static final ImmutableList<String> DATA_ARCHIVING_GET_ONLY_SYS_ID_AND_ID = ImmutableList.of("archive", "archive_run", "display_value", "from_table", "payload", "sys_created_by", "sys_created_on", "sys_tags", "to_table", "restored");
	/**
	 * An Arrays.asList list, so unlike the ImmutableList above it lets set replace an entry.
	 */
	public static final List<String> DATA_ARCHIVING_GET_ONLY_ID_AND_PAYLOAD = Arrays.asList("archive", "archive_run", "display_value", "from_table", "sys_created_by", "sys_created_on", "sys_id", "sys_tags", "to_table", "restored");

	public static final List<String> SYS_ATTACHMENT_DOC = Arrays.asList("hash", "length", "sys_created_by", "sys_created_on");
	public static final ImmutableList<String> V_DB_INDEX = ImmutableList.of("table_name", "access_method");
	/**
	 * Every entry of the schedules list below is also here; this one adds base_cleaned,
	 * clean_base_rotation, initialized, shard_by and shards.
	 */
	public static final List<String> TABLE_ROTATION_GROUPS = Arrays.asList("sys_created_by", "sys_updated_by", "base_cleaned", "clean_base_rotation", "initialized", "shard_by", "shards", "sys_mod_count");
	public static final List<String> TABLE_ROTATION_SCHEDULES = Arrays.asList("sys_created_by", "sys_updated_by", "sys_mod_count");

	/**
	 * Private constructor on an abstract class: no instance can be made, and no class outside this
	 * body can extend it.
	 */
	private SncExcludeColumns() {
		//Not meant to be instantiated
	}

}
