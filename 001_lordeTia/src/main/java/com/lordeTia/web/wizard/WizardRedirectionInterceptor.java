/*
 * Spring MVC interceptor that checks setup state before a handler runs for the requests it is
 * registered on. Once the wizard.finished property is true, wizard pages are closed and other
 * paths pass. Until then, a true wizard.migrationFinished entry in the configuration store forces
 * the migration page. Only wizard and error pages are served, and everything else is redirected to
 * /wizard.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class WizardRedirectionInterceptor implements HandlerInterceptor {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private PropertiesAccessor propertiesAccessor;
    @Autowired
    private ConfigService configService;
    @Autowired
    private WizardFinish wizardFinish;

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {
        // Checked first, so after setup the configuration store is not queried.
        if (propertiesAccessor.getProperty("wizard.finished", Boolean.class, false)) {
            if (request.getServletPath() != null && request.getServletPath().startsWith("/wizard")) {

                String redirect = request.getContextPath();

                if (!StringUtils.hasText(redirect)) {
                    // An empty context path, as for an application deployed at the root, would
                    // give an empty redirect target, so / is used instead.
                    redirect = "/";
                }

                response.sendRedirect(redirect);
                // Returning false after sendRedirect stops the handler chain, so the redirect is
                // the whole response.
                return false;
            }

            return true;
        }

        // the migration state is read from the database
        ConfigEntity migrationFinishedEntity = configService.findPropertyByKey("wizard.migrationFinished");
        // A missing entry counts as not finished.
        boolean migrationFinished = migrationFinishedEntity != null && migrationFinishedEntity.getBooleanValue();

        // Both sides are lower-cased so the migration page matches in any case and anywhere in the
        // path; without this exclusion the migration page would redirect to itself.
        if (request.getServletPath() != null && !request.getServletPath().toLowerCase().contains("/wizard/migrateFromEmbeddedDb".toLowerCase()) && migrationFinished) {
            response.sendRedirect(request.getContextPath() + "/wizard/migrateFromEmbeddedDb");
            return false;
        }

        // A null servlet path fails this test and is sent to /wizard.
        if (request.getServletPath() != null && (
                request.getServletPath().startsWith("/wizard") ||
                        request.getServletPath().startsWith("/notfound") ||
                        request.getServletPath().startsWith("/exception") ||
                        request.getServletPath().startsWith("/generalException"))) {

            if (propertiesAccessor.getBooleanProperty("lordeTia.wizard.init.enabled", false)) {
                logger.info("Initializing LordeTia Wizard from wizard.properties.");
                // Runs on each permitted request while this flag is enabled and wizard.finished is
                // still false, performing the finish as the background user.
                new RunAsBackgroundUserCallback().run(() -> wizardFinish.finishFromInitFile());
                logger.info("LordeTia Wizard has been finished via wizard.properties.");
            }

            return true;
        } else {
            response.sendRedirect(request.getContextPath() + "/wizard");
            return false;
        }
    }

}
