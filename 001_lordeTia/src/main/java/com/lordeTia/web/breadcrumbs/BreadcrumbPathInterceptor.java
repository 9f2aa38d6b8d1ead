/*
 * Spring MVC interceptor that builds the page's breadcrumb trail after a handler returns a view
 * for a GET or POST request, and puts it into the model under "breadcrumb". It reads the
 * Breadcrumb annotation from the handler method, falling back to the controller class. It then
 * recurses up through ParentProvider beans so that entries are appended from the root down, and
 * each entry is produced by the BreadcrumbProvider bean the annotation names. Both kinds of
 * provider are looked up by exact runtime class in two maps filled once in the constructor.
 */
package com.lordeTia.web.breadcrumbs;

import com.google.common.collect.Maps;
import com.lordeTia.util.StringUtilsExtension;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component("breadcrumbPathInterceptor")
public class BreadcrumbPathInterceptor implements HandlerInterceptor
{
    private static final String GET_METHOD = "GET";
    private static final String POST_METHOD = "POST";

    private static final Logger logger = LoggerFactory.getLogger(BreadcrumbPathInterceptor.class);

    /**
     * Keyed by concrete class, so an annotation's provider class selects the bean. A bean whose
     * runtime class differs from the class named in the annotation is not found.
     */
    private final Map<Class<? extends BreadcrumbProvider>, BreadcrumbProvider> urlProviders;
    private final Map<Class<? extends ParentProvider>, ParentProvider> parentProviders;

    public BreadcrumbPathInterceptor(final List<BreadcrumbProvider> urlProviders, final List<ParentProvider> parentProviders)
    {
        this.urlProviders = Maps.newHashMapWithExpectedSize(urlProviders.size());
        this.parentProviders = Maps.newHashMapWithExpectedSize(parentProviders.size());

        // If two beans share one class, only the last one listed stays in the map.
        urlProviders.forEach(entry -> this.urlProviders.put(entry.getClass(), entry));
        parentProviders.forEach(entry -> this.parentProviders.put(entry.getClass(), entry));
    }


    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView)
            throws Exception
    {
        // Redirects and requests other than GET or POST get no breadcrumb at all.
        if (support(request, modelAndView))
        {
            // Only controller methods can carry the annotation, so other handler types are
            // skipped.
            if (!(handler instanceof HandlerMethod))
            {
                return;
            }

            final HandlerMethod handlerMethod = (HandlerMethod) handler;
            Breadcrumb breadcrumb = handlerMethod.getMethod().getAnnotation(com.lordeTia.web.breadcrumbs.Breadcrumb.class);
            BreadcrumbViewModel breadcrumbModel = new BreadcrumbViewModel();

            // A method-level annotation takes precedence, and the class-level one is used only
            // when the method has none.
            if ((breadcrumb == null) && (handlerMethod.getBean().getClass().isAnnotationPresent(Breadcrumb.class)))
            {
                breadcrumb = handlerMethod.getBean().getClass().getAnnotation(Breadcrumb.class);
            }

            buildBreadcrumbPath(breadcrumbModel, breadcrumb, modelAndView);

            // Added even when no annotation was found, so the view then sees an empty item list.
            modelAndView.addObject("breadcrumb", breadcrumbModel);
        }
    }

    private boolean support(HttpServletRequest request, ModelAndView modelAndView)
    {
        // A view name beginning with "redirect:" in any letter case renders no page, so no trail
        // is built.
        if ((modelAndView == null) || (StringUtilsExtension.startsWithIgnoreCase(modelAndView.getViewName(), "redirect:")))
        {
            return false;
        }

        return (GET_METHOD.equals(request.getMethod())) || (POST_METHOD.equals(request.getMethod()));
    }


    // Parents are added first, so the path is ordered from the root to the current page
    private void buildBreadcrumbPath(BreadcrumbViewModel breadcrumbModel, Breadcrumb breadcrum, ModelAndView modelAndView)
    {
        // Recursion ends when getParent yields null. For page C with parent B and grandparent A,
        // the calls go C, B, A, then null, and the entries are appended as A, B, C.
        if ((breadcrum == null) || (modelAndView == null))
        {
            return;
        }

        buildBreadcrumbPath(breadcrumbModel, getParent(breadcrum, modelAndView.getModelMap()), modelAndView);
        generateNavigationEntry(breadcrumbModel, breadcrum, modelAndView);
    }


    /**
     * Returns null, with a warning, when no bean of the annotation's parentProvider class is
     * registered; that makes the current step the root.
     */
    public Breadcrumb getParent(Breadcrumb breadcrum, ModelMap model)
    {
        final ParentProvider provider = parentProviders.get(breadcrum.parentProvider());

        if (provider != null)
        {
            return provider.findParent(breadcrum, model);
        }

        logger.warn("There is no parent provider for {}", breadcrum.parentProvider());
        return null;
    }


    private void generateNavigationEntry(BreadcrumbViewModel breadcrumbViewModel, Breadcrumb navigation, ModelAndView modelAndView)
    {
        // A missing URL provider only skips this one step; the steps above and below it are still
        // added.
        final BreadcrumbProvider provider = urlProviders.get(navigation.urlProvider());

        if (provider != null)
        {
            provider.generateBreadcrumb(breadcrumbViewModel, navigation, modelAndView.getModelMap());
        }
        else
        {
            logger.warn("There is no URL provider for {}", navigation.urlProvider());
        }
    }
}
