/*
 * Base for the synchronization controllers. It holds a logger, constants for the view-type model
 * attribute and for session attribute keys, and services injected through setters and fields.
 * Helpers look up validator beans by name and read, write or remove session-scoped attributes
 * through the request bound to the current thread.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.ws.SncService;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class AbstractSynchronizationController {

    /**
     * Created with the runtime class, so each subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The `viewType` model attribute takes one of the two values below; the edit controller sets
     * the edit value.
     */
    protected static final String VIEW_TYPE_ATTR_NAME = "viewType";
    protected static final String VIEW_TYPE_CREATE = "createView";
    protected static final String VIEW_TYPE_EDIT = "editView";

    /**
     * Keys under which forms and values are kept in the HTTP session.
     */
    public static final String SESSION_CREATE_FORM = "createForm";
    public static final String SESSION_BULK_CREATE_FORM = "bulkCreateForm";
    public static final String SESSION_SETTINGS_FORM = "settingsForm";
    public static final String SESSION_BULK_SETTINGS_FORM = "bulkSettingsForm";

    public static final String SESSION_SYNCHRONIZATION_NAME = "synchronizationName";
    public static final String SESSION_MIRROR_TABLE_NAME = "mirrorTableName";
    public static final String SESSION_MIRROR_DB_ID = "mirrorDbId";

    protected ApplicationContext applicationContext;

    protected SynchronizationService synchronizationService;
    protected SchedulerService schedulerService;
    protected SncService sncService;

    @Autowired
    protected SncPluginExecutor sncPluginExecutor;

    @Autowired
    protected PropertiesAccessor propertiesAccessor;

    /**
     * Returns null for a null name and for a name with no bean; the second case also logs an
     * error, so callers must handle null.
     */
    protected  Validator getValidator(String validatorName) {
        if (validatorName == null) {
            return null;
        }
        if (applicationContext.containsBean(validatorName)) {
            return (Validator) applicationContext.getBean(validatorName);
        }
        logger.error("Could not find validator {}.", validatorName);
        return null;
    }

    /**
     * Lists all `ReferenceFieldType` values in declaration order, as a fixed-size list.
     */
    protected List<ReferenceFieldType> getReferenceFieldTypes() {
        return Arrays.asList(ReferenceFieldType.values());
    }

    /**
     * Requires request attributes bound to the current thread; this variant does not check for
     * null.
     */
    protected void removeSessionAttr(String attrName) {
        RequestContextHolder.getRequestAttributes().removeAttribute(attrName, RequestAttributes.SCOPE_SESSION);
    }

    /**
     * A null varargs array is ignored; each name is removed from the session in turn.
     */
    protected void removeSessionAttributes(String... attrNames) {
        if (attrNames != null) {
            for (String attrName : attrNames) {
                removeSessionAttr(attrName);
            }
        }
    }

    /**
     * The cast is unchecked: a stored value of another type fails only where the caller uses it as
     * `T`.
     */
    protected <T> T getSessionAttr(String attrName) {
        return (T) RequestContextHolder.getRequestAttributes().getAttribute(attrName, RequestAttributes.SCOPE_SESSION);
    }

    /**
     * Unlike the one-argument form, this returns null when no request attributes are bound to the
     * thread.
     */
    protected <T> T getSessionAttr(String attrName, Class<T> attrType) {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        return requestAttributes != null ? (T)requestAttributes.getAttribute(attrName, RequestAttributes.SCOPE_SESSION) : null;
    }

    /**
     * Stores the value in session scope of the current request; it needs bound request attributes,
     * like `removeSessionAttr`.
     */
    protected void setSessionAttr(String attrName, Object value) {
        RequestContextHolder.getRequestAttributes().setAttribute(attrName, value, RequestAttributes.SCOPE_SESSION);
    }

    @Autowired
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Autowired
    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService =schedulerService;
    }

    @Autowired
    public void setSynchronizationService(SynchronizationService synchronizationService) {
        this.synchronizationService = synchronizationService;
    }

    /**
     * The qualifier selects the bean named `frontendSncService` among the `SncService` beans.
     */
    @Autowired
    @Qualifier("frontendSncService")
    public void setSncService(SncService sncService) {
        this.sncService = sncService;
    }
}
