/*
 * Spring component that exposes the data viewer's display switches, read from lordeTia.dataViewer
 * properties. Each switch is resolved once at injection through @Value, with a fallback used when
 * the property is absent. The getters only return the injected flags, so callers see a fixed value
 * for the bean's lifetime.
 */
package com.lordeTia.dataviewer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataViewerConfig {

	@Value("${lordeTia.dataViewer.column.showNewestEntryColumn:false}")
	private boolean showNewestEntryColumn;

	@Value("${lordeTia.dataViewer.column.showTotalCountColumn:false}")
	private boolean showTotalCountColumn;

	@Value("${lordeTia.dataViewer.column.showTotalCountColumnAttachments:false}")
	private boolean showTotalCountColumnAttachments;

	/**
	 * Unlike the other column switches, the table size column and the available syncs list are
	 * shown by default when their property is unset.
	 */
	@Value("${lordeTia.dataViewer.column.showTableSizeColumn:true}")
	private boolean showTableSizeColumn;

	@Value("${lordeTia.dataViewer.column.showFolderSizeColumn:false}")
	private boolean showFolderSizeColumn;

	@Value("${lordeTia.dataViewer.showAvailableSyncs:true}")
	private boolean showAvailableSyncs;

	public boolean showNewestEntryColumn() {
		return showNewestEntryColumn;
	}

	public boolean showTableSizeColumn() {
		return showTableSizeColumn;
	}

	public boolean showFolderSizeColumn() {
		return showFolderSizeColumn;
	}

	public boolean showTotalCountColumn() {
		return showTotalCountColumn;
	}

	public boolean showTotalCountColumnAttachments() {
		return showTotalCountColumnAttachments;
	}

	public boolean showAvailableSyncs() {
		return showAvailableSyncs;
	}
}
