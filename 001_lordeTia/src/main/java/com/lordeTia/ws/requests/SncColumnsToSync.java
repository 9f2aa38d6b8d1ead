/*
 * Holds column-name lists and MirrorColumns sets for synchronization. SYS_DB_OBJECT_MIRROR_COLUMNS
 * is filled in a static block that runs in file order, so it relies on SYS_DB_OBJECT being
 * initialized above it.
 */
package com.lordeTia.ws.requests;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;

import java.util.Arrays;
import java.util.List;

/**
 * Container for column lists considered for synchronization.
 */
public class SncColumnsToSync
{
	/**
	 * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
	 * but set works, and SYS_DICTIONARY below is the same instance, so a set through either name
	 * shows in both.
	 */
	public final static List<String> SYS_DICTIONARY_COLUMNS = Arrays.asList(
		"array",
		"choice",
		"column_label",
		"default_value",
		"display",
		"dynamic_default_value",
		"element",
		"internal_type",
		"mandatory",
		"max_length",
		"name",
		"reference",
		"sys_id",
		"sys_created_on"
	);

	/* Same columns as SYS_DICTIONARY_COLUMNS. */
	public final static List<String> SYS_DICTIONARY = SYS_DICTIONARY_COLUMNS;

	public final static List<String> SYS_DICTIONARY_OVERRIDE = Arrays.asList(
			"name",
			"element",
			"sys_id"
	);

    public static final List<String> SYS_DB_OBJECT = Arrays.asList(
        "label",
        "name",
        "sys_created_by",
        "sys_updated_by",
        "sys_created_on",
        "sys_updated_on",
        "sys_id",
        "super_class",
        "ws_access"
    );

    public final static List<String> SYS_GLIDE_OBJECT = Arrays.asList(
            "attributes",
            "class_name",
            "label",
            "name",
            "scalar_length",
            "scalar_type",
            "sys_created_by",
            "sys_created_on",
            "sys_id",
            "sys_mod_count",
            "sys_updated_by",
            "sys_updated_on",
            "use_original_value",
            "visible"
    );

    public final static List<String> V_DB_INDEX = Arrays.asList(
        "index_name",
        "column_names"
    );

    public static final MirrorColumns SYS_DB_OBJECT_MIRROR_COLUMNS = new MirrorColumns(SYS_DB_OBJECT.size());
    static
    {
        // Builds one MirrorColumn per name, passing the name twice with "string" and 255, and adds
        // them in SYS_DB_OBJECT order; for the nine names above that is nine add calls.
        SYS_DB_OBJECT.stream().map(it -> new MirrorColumn(it, it, "string", 255)).forEach(SYS_DB_OBJECT_MIRROR_COLUMNS::add);
    }

    /**
     * The column from MirrorColumn.getIdColumnDefinition is passed first, then audit and
     * attributes.
     */
    public static final MirrorColumns SYS_DICTIONARY_AUDIT_COLUMNS = MirrorColumns.of(
        MirrorColumn.getIdColumnDefinition(),
        new MirrorColumn("audit", "audit", "string", 255),
        new MirrorColumn("attributes", "attributes", "string", 255)
    );
}
