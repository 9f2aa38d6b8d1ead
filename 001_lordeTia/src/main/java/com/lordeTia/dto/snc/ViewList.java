/*
 * List of views read from JSON wrapped in "result", with helpers to attach tables and to collect
 * sys_ids. setTablesIncluded distributes a flat table list to the views by view sys_id.
 * getTablesIncluded flattens the tables back out in view order, with each view's tables sorted by
 * order.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.ObjectUtils;

@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class ViewList extends AbstractSncObjectList<View> {
	public ViewList(int initialCapacity) {
		super(initialCapacity);
	}

	public ViewList() {}

	public ViewList(List<View> views) {
		super(views);
	}

	public List<String> getSysIds() {
		List<String> sysIds = new ArrayList<>(size());
		for (View view : this) {
			sysIds.add(view.getSysId());
		}
		return sysIds;
	}

	/**
	 * A table whose view sys_id matches no view is dropped. If two views share a sys_id, only the
	 * first one receives the table. Each add re-sorts that view's tables.
	 */
	public void setTablesIncluded(TableOfViewList tablesIncluded) {
		for (TableOfView tableIncluded : tablesIncluded) {
			// add table included to corresponding view
			for (View view : this) {
				if (ObjectUtils.nullSafeEquals(view.getSysId(), tableIncluded.getViewSysId())) {
					view.addTableIncluded(tableIncluded);
					// we found the view, so we can break the loop
					break;
				}
			}
		}
	}

	/**
	 * @return a list of all tables of all views of this view list
	 */
	public TableOfViewList getTablesIncluded() {
		// The view count is used only as the initial capacity.
		TableOfViewList tableOfViewList = new TableOfViewList(size());
		for (View view : this) {
			tableOfViewList.addAll(view.getTablesIncluded());
		}
		return tableOfViewList;
	}

	/**
	 * A null varargs array yields an empty list; null elements inside the array are kept.
	 */
	public static ViewList ofViews(View... views) {
		ViewList viewList = new ViewList();
		if (views != null) {
			viewList.addAll(Arrays.asList(views));
		}
		return viewList;
	}
}
