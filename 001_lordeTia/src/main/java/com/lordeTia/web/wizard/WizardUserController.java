/*
 * Drives the user and authentication page of a setup wizard. A GET fills the form from the stored
 * wizard data or from defaults. A POST with action=updateForm rebuilds the form after the realm
 * choice changes, and a POST with action=next validates the form, stores it and redirects to the
 * review page. The wizard data store from the base class is the shared state: nextPage writes the
 * form there, and initUserForm and updateForm read it back. init places the page list, timezones
 * and form into the model, and prepareModel then writes per-field state attributes so that only
 * the selected realm's fields are active.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.ldap.DefaultLdapProperties;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.wizard.form.UserForm;

import java.util.Arrays;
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
@RequestMapping(value="/wizard/user")
public class WizardUserController extends AbstractWizardController {

    /**
     * Each handler returns this view name, so validation errors and realm switches re-render the
     * same template.
     */
    private static final String VIEW_NAME = "wizard.user";
    /**
     * LDAP field names; each one gets a "<name>State" model attribute that is enabled only when
     * the form's realm is LDAP.
     */
    private final static List<String> fields = Arrays.asList("ldapServer",
            "managerDn", "managerPassword",
            "baseDn", "userDn", "userSearchFilter",
            "groupDn", "groupRoleAttribute", "groupSearchFilter",
            "showAdvancedProperties");

    /**
     * Database-realm field names; each one gets a "<name>State" attribute that is enabled only for
     * the DATABASE realm.
     */
    private final static List<String> userFields = Arrays.asList("username", "password", "checkPassword", "timezone");
    @Autowired
    private DefaultLdapProperties defaultLdapProperties;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    protected WizardPageFlow.Page getCurrentPage() {
        return WizardPageFlow.Page.USER;
    }

    /**
     * The flag decides whether the bound form is overwritten with stored or default values. False
     * keeps what the user submitted. The states are computed after the form is chosen, so they
     * follow that form's realm.
     */
    public void init(ModelMap model, final UserForm userForm, boolean initUserForm) {
        model.addAttribute("pages", getPages());
        model.addAttribute("currentPageName", getCurrentPageName());
        model.addAttribute("availableTimezones", DateUtils.getTimezones());
        model.addAttribute("availableTimezonesLabels", DateUtils.getTimezonesHumanReadable());
        UserForm form = userForm;
        if (initUserForm) {
            form = initUserForm(userForm);
        }
        model.addAttribute("userForm", form);
        prepareModel(form, model);
    }

    public void initIncludingUserForm(ModelMap model, final UserForm userForm) {
        init(model, userForm, true);
    }

    public void initWithoutUserForm(ModelMap model, final UserForm userForm) {
        init(model, userForm, false);
    }

    /**
     * Returns the same instance it was given. It is filled from the stored form when nextPage has
     * saved one, and otherwise from the defaults.
     */
    private UserForm initUserForm(UserForm userForm) {
        if (getWizardDataStore().getUserForm() != null) {
            getWizardDataStore().getUserForm().fill(userForm);
        } else {
            initDefaultUserForm(userForm);
        }
        return userForm;
    }

    /**
     * The username comes from the wizard.defaults.user.username property, falling back to "admin";
     * the LDAP fields come from the default LDAP properties.
     */
    private void initDefaultUserForm(UserForm userForm) {
        userForm.setUsername(propertiesAccessor.getProperty("wizard.defaults.user.username", "admin"));
        userForm.fillLdapProperties(defaultLdapProperties);
    }

    @GetMapping
    public String showPage(ModelMap model, final UserForm userForm) {
        // Any values bound from the request are replaced by stored or default values before the
        // page renders.
        initIncludingUserForm(model, userForm);
        return VIEW_NAME;
    }

    @PostMapping(params={"action=updateForm"})
    public String updateForm(ModelMap model, @ModelAttribute UserForm userForm) {
        // The model already holds this same form object, so the reset and restore below still show
        // up in the rendered view.
        initWithoutUserForm(model, userForm);
        //reset the form to its defaults
        initDefaultUserForm(userForm);
        // Stored values come back only when the stored realm matches the newly chosen one. For
        // example, if DATABASE is stored and the user picks LDAP, the LDAP defaults stay in place.
        if (getWizardDataStore().getUserForm() != null &&
                getWizardDataStore().getUserForm().getSecurityRealm() == userForm.getSecurityRealm()) {
            //restore the stored user form into the current form
            getWizardDataStore().getUserForm().fill(userForm);
        }
        return VIEW_NAME;
    }

    @PostMapping(params={"action=next"})
    public String nextPage(final UserForm form, BindingResult bindingResult, final ModelMap model) {
        // The validator is looked up for this particular form and records its errors in
        // bindingResult.
        securityRealmValidator.get(form).validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            // The form is re-rendered with the submitted values, so the user does not lose their
            // input.
            initWithoutUserForm(model, form);
            return VIEW_NAME;
        }
        // Saved only after validation passes; later visits to this page load this form back.
        getWizardDataStore().setUserForm(form);
        return "redirect:/wizard/review";
    }

    private void prepareModel(final UserForm form, final ModelMap model) {
        model.addAttribute("allAuthTypes", SecurityRealm.getDatabaseAndLdapRealms());
        // The test-connection button is shown only for the LDAP realm.
        model.addAttribute("testConnectionButtonState", AwfUtils.getEnabledOrHiddenState(form.getSecurityRealm() == SecurityRealm.LDAP));
        prepareDatabaseFieldsState(form, model);
        prepareLdapFieldsState(form, model);
    }

    private void prepareDatabaseFieldsState(final UserForm form, final ModelMap model) {
        // One state value is shared by all database fields, derived from whether the realm is
        // DATABASE.
        String state = AwfUtils.getEnabledOrRemovedState(form.getSecurityRealm() == SecurityRealm.DATABASE);
        for (String field: userFields) {
            model.addAttribute(field + "State", state);
        }
        if (form.getSecurityRealm() == SecurityRealm.DATABASE) {
            model.addAttribute("showAdvancedPropertiesState", "removed");
        }
    }

    private void prepareLdapFieldsState(UserForm form, ModelMap model) {
        String state = AwfUtils.getEnabledOrRemovedState(form.getSecurityRealm() == SecurityRealm.LDAP);
        for (String field: fields) {
            model.addAttribute(field + "State", state);
        }
    }
}
