/*
 * Contract for adding breadcrumb entries to a view model. Entries are built either from a
 * Breadcrumb annotation and the model, or from a filter and a URL prefix, optionally with a
 * synchronization entity. The path interceptor calls the annotation form.
 */
package com.lordeTia.web.breadcrumbs;

import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import org.springframework.ui.ModelMap;

public interface BreadcrumbProvider
{
    public void generateBreadcrumb(BreadcrumbViewModel breadcrumbModel, Breadcrumb breadcrum, ModelMap model);

    public void generateBreadcrumb(BreadcrumbViewModel breadcrumbModel, LordeTiaFilter filter, String beginOfUrl, ModelMap modelMap);

    public void generateBreadcrumb(BreadcrumbViewModel breadcrumbViewModel, LordeTiaFilter filter, String beginOfUrl,
            ModelMap modelMap, SynchronizationEntity synchronization);

}
