/*
 * List of ViewField that Jackson reads from a JSON object wrapping the array under "result";
 * getNames extracts the field names in list order.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class ViewFieldList extends ArrayList<ViewField> {

	public ViewFieldList() {}
	public ViewFieldList(Collection<ViewField> items) {
		super(items);
	}

	/**
	 * Adds one entry per element, null names included, so the result is as long as the list.
	 */
	public List<String> getNames() {
		List<String> names = new ArrayList<>(size());
		for (ViewField viewField : this) {
			names.add(viewField.getName());
		}
		return names;
	}
}
