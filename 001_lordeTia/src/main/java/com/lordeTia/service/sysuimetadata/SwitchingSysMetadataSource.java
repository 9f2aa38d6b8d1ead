/*
 * Routes every SysDataProvider call to one of two injected providers, chosen anew on each call.
 * The database-backed provider is used only when offline mode is configured and the current HTTP
 * request belongs to the data viewer, judged by its URI or Referer header. In every other case,
 * including calls made outside a servlet request, the SNC-backed provider answers. Each public
 * method forwards its arguments unchanged to whichever provider is active.
 */
package com.lordeTia.service.sysuimetadata;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Selects between SNC API (default for UI metadata) and database (for data viewer offline) automatically.
 */
@Component
public class SwitchingSysMetadataSource implements SysDataProvider
{
    @Autowired
    @Qualifier("sncSysDataProvider")
    private SysDataProvider sncSysDataProvider;

    @Autowired
    @Qualifier("databaseSysDataProvider")
    private SysDataProvider databaseSysDataProvider;

    /**
     * Defaults to false when the property is absent, so without configuration the database
     * provider is never selected.
     */
    @Value("${lordeTia.dataViewer.useOfflineMode:false}")
    private boolean useOfflineMode;

    @Override
    public ChoiceList getChoices(SysDataProviderRequest sysObjectRequestPayload, ColumnList tableColumns)
    {
        return getActiveProvider().getChoices(sysObjectRequestPayload, tableColumns);
    }

    @Override
    public List<FormListElementDto> getFormListElements(SynchronizationEntity sync, String viewName)
    {
        return getActiveProvider().getFormListElements(sync, viewName);
    }

    @Override
    public List<FormSectionElementDto> getFormSectionElements(SynchronizationEntity sync, String viewId)
    {
        return getActiveProvider().getFormSectionElements(sync, viewId);
    }

    @Override
    public Set<FormColumnLabelDto> getFormColumnLabels(SynchronizationEntity sync)
    {
        return getActiveProvider().getFormColumnLabels(sync);
    }

    @Override
    public AbstractElementDto getSncObject(SysDataProviderRequest sysObjectRequestPayload)
    {
        return getActiveProvider().getSncObject(sysObjectRequestPayload);
    }

    @Override
    public String getProviderKey()
    {
        // Delegates instead of using the interface default, so the key names the provider that
        // serves this call, not this switching class.
        return getActiveProvider().getProviderKey();
    }

    private SysDataProvider getActiveProvider() {
        // Both conditions must hold: offline mode alone does not move non-data-viewer requests to
        // the database.
        return (useOfflineMode && isDataViewerRequest()) ? databaseSysDataProvider : sncSysDataProvider;
    }

    private boolean isDataViewerRequest() {
        // Returns null when no request is bound to the current thread; the instanceof check then
        // fails and the method reports false.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs instanceof ServletRequestAttributes sra) {
            HttpServletRequest request = sra.getRequest();
            String uri = request.getRequestURI();
            String referer = request.getHeader("Referer");
            // A plain substring test: a URI such as /app/dataViewer/list matches, and so does any
            // request whose Referer contains /dataViewer, such as an API call made from that page.
            return (uri != null && uri.contains("/dataViewer"))
                    || (referer != null && referer.contains("/dataViewer"));
        }
        return false;
    }
}
