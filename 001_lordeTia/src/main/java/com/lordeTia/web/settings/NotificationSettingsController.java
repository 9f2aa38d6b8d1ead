/*
 * Runs the notification settings page: a list of notifications filtered and sorted through
 * LordeTiaFilter, a form to add an email notification, and a way to delete selected entries.
 * showPage fills the model with synchronizations, event types and matching notifications, and sets
 * a default event. addNotification calls showPage again to redisplay the page when validation
 * fails and redirects on success. Deletion always redirects. The sort column is adjusted by the
 * setOrderClause override.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.notification.NotificationEvent;
import com.lordeTia.domain.notification.NotificationType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.notification.NotificationService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.web.AbstractFilterableController;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.NotificationForm;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/notifications")
@Breadcrumb(url = "/settings/notifications", key = "breadcrumb.settings.notification", parent = SettingsController.class)
public class NotificationSettingsController extends AbstractFilterableController {

    public static final String NOTIFICATION_SETTINGS_VIEW_NAME = "settings.notifications";
    /**
     * Sort column used when the request gives no order.
     */
    public static final String DEFAULT_ORDER_COLUMN = "synchronization";

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private SynchronizationService synchronizationService;

    @GetMapping
    public String showPage(@ModelAttribute LordeTiaFilter filter,
                           @ModelAttribute("notificationForm") NotificationForm form,
                           ModelMap model) {
        // Prepares the filter through the inherited initFilter before it is used in the query
        // below.
        initFilter(filter);

        model.addAttribute("synchronizations", getSynchronizationList());
        model.addAttribute("notificationEvents", NotificationEvent.allValues());
        model.addAttribute("notifications", notificationService.findByFilter(filter));

        // Preselects STATE_CHANGE only when no event is set, so a redisplay after a failed add
        // keeps the event the user chose.
        if (form.getNotificationEvent() == null) {
            form.setNotificationEvent(NotificationEvent.STATE_CHANGE);
        }

        // propertiesAccessor is inherited. The setting defaults to true, so the warning only
        // appears when mail sending is explicitly set to false.
        if (! propertiesAccessor.getProperty("lordetia.mail.sending.enabled", Boolean.class, true)) {
            MessageContextHolder.getMessageContext().addWarning("application.settings.notifications.emailDisabled");
        }

        return NotificationSettingsController.NOTIFICATION_SETTINGS_VIEW_NAME;
    }

    @PostMapping(params = "action=add")
    public String addNotification(@ModelAttribute LordeTiaFilter filter,
                                  @ModelAttribute("notificationForm") NotificationForm form,
                                  BindingResult bindingResult,
                                  ModelMap model) {
        validate(form, bindingResult);

        if (!bindingResult.hasErrors()) {
            // The notification type is always set to EMAIL on the server, whatever the form
            // carried.
            form.setNotificationType(NotificationType.EMAIL);
            notificationService.addNotification(form);
            MessageContextHolder.getMessageContext().addSuccess("application.settings.notifications.form.success");
            return "redirect:/settings/notifications";
        }

        // Renders within the same request instead of redirecting, so the binding errors and
        // entered values reach the view.
        return showPage(filter, form, model);
    }

    @PostMapping(params = "action=delete")
    public String deleteNotifications(@ModelAttribute LordeTiaFilter filter,
                                      @ModelAttribute("notificationForm") NotificationForm form,
                                      ModelMap model) {
        // A null id list does nothing. An empty list deletes nothing and shows no success message,
        // because of the check below.
        if (form != null && form.getNotificationIds() != null) {
            for (Long notificationId : form.getNotificationIds()) {
                notificationService.removeNotification(notificationId);
            }

            if (!form.getNotificationIds().isEmpty()) {
                MessageContextHolder.getMessageContext().addSuccess("application.settings.notifications.delete.success");
            }
        }

        return "redirect:/settings/notifications";
    }

    @Override
    protected void setOrderClause(LordeTiaFilter filter) {
        // Only the first sort key is inspected. "receiver" is mapped to the "notificationReceiver"
        // property and the array is replaced, so ["receiver", "x"] becomes
        // ["notificationReceiver"]. Other keys pass through unchanged.
        if (filter.getOrderBy() == null) {
            filter.setOrderBy(new String[]{DEFAULT_ORDER_COLUMN});
        } else if ("receiver".equals(filter.getOrderBy()[0])) {
            filter.setOrderBy(new String[]{"notificationReceiver"});
        }
    }

    private List<SynchronizationEntity> getSynchronizationList() {
        // Lists every synchronization for the form's selector, sorted by name in ascending order.
        LordeTiaFilter filter = LordeTiaFilter.createAscendingOrderedBy(null, "name");
        return synchronizationService.findByFilter(filter);
    }
}
