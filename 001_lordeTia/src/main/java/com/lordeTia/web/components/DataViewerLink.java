/*
 * Decides whether a sync gets a data viewer link and builds that link's URL. The URL is made from
 * the configured base URL, a type segment and the sync id. getUrl does not check isEnabled itself,
 * so callers must test that first.
 */
package com.lordeTia.web.components;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.synchronization.dataView.DataViewVisibility;

import org.springframework.stereotype.Component;

@Component
public class DataViewerLink {

    private final BaseUrlProvider baseUrlProvider;
    private final DataViewVisibility dataViewVisibility;

    public DataViewerLink(BaseUrlProvider baseUrlProvider, DataViewVisibility dataViewVisibility) {
        this.baseUrlProvider = baseUrlProvider;
        this.dataViewVisibility = dataViewVisibility;
    }

    public boolean isEnabled(SynchronizationEntity sync) {
        SnowEntityDefinitionType type = sync.getSnowObject().getType();
        boolean supportedByDataViewer = SnowEntityDefinitionType.ANY_ARCHIVE_SET.contains(type) || SnowEntityDefinitionType.TABLE_AND_ATTACHMENT_SET.contains(type);
        // Because of the short-circuit, the visibility lookup for the mirror database runs only
        // for types the viewer supports.
        return supportedByDataViewer && dataViewVisibility.visible(sync.getMirrorDbPriorityId());
    }

    public String getUrl(SynchronizationEntity sync) {
        // Types in TABLE_AND_ARCHIVE_SET map to the TABLE code and any other type maps to the
        // ATTACHMENT code. For a sync with id 7 this gives base + "/dataViewer/" + code + "/7".
        String typeUrlPart = SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(sync.getSnowObject().getType()) ? SnowEntityDefinitionType.TABLE.getCode() : SnowEntityDefinitionType.ATTACHMENT.getCode();
        return baseUrlProvider.getValue() + "/dataViewer/" + typeUrlPart + "/" + sync.getId();
    }
}
