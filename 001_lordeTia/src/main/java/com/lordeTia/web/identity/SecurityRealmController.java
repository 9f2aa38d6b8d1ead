/*
 * Serves the settings page where the authentication realm (database, LDAP or SSO) is chosen and
 * its LDAP and SAML settings are edited. Before every handler, getSecurityRealmForm builds a form
 * from the stored properties. Request parameters are then bound over it. The GET and updateForm
 * handlers only re-render that form. save validates it, fills missing key aliases, passes it to
 * the updater for the chosen realm, and reports the changed property names to the change handler.
 * prepareModel builds the view state that all three handlers share: option lists, keystore
 * aliases, and per-field "State" attributes that follow the selected realm.
 */
package com.lordeTia.web.identity;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.SecurityRealmUpdater;
import com.lordeTia.security.ldap.DefaultLdapProperties;
import com.lordeTia.security.ldap.LdapProperties;
import com.lordeTia.security.ldap.LdapPropertiesImpl;
import com.lordeTia.security.roles.RolesSource;
import com.lordeTia.service.cluster.ClusterNodeIdHolder;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.SecurityRealmForm;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.SsoSecurityRealmForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.ResourceUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/settings/user/securityRealm")
@Breadcrumb(url = "/settings/user/securityRealm", key = "breadcrumb.settings.users.securityRealm", parent = UserController.class)
public class SecurityRealmController extends ValidationControllerSupport {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Logical view name returned whenever the page is rendered instead of redirected.
	 */
	private static final String VIEW_NAME = "user.securityRealm";

	@Autowired
	private PropertiesAccessor propertiesAccessor;
	@Autowired
	private LdapProperties ldapProperties;
	@Autowired
	private SamlProperties samlProperties;
	@Autowired
	private DefaultLdapProperties defaultLdapProperties;
	@Autowired
	private Strategy strategy;
	@Autowired
	private PropertyChangeHandler propertyChangeHandler;
	@Autowired
	private UserService userService;
	@Autowired
	private Features features;

	/**
	 * Spring runs this before every handler in the controller. The result is stored as
	 * "securityRealmForm", which is also the default model name for the handlers'
	 * SecurityRealmForm parameters. Request values are therefore bound onto this pre-filled form,
	 * and any field the request omits keeps its stored value.
	 */
	@ModelAttribute("securityRealmForm")
	public SecurityRealmForm getSecurityRealmForm() {
		SecurityRealmForm securityRealmForm = new SecurityRealmForm();
		// The stored name is upper-cased before valueOf, so "ldap" maps to LDAP. A missing
		// property falls back to DATABASE, and a name matching no constant makes valueOf throw
		// IllegalArgumentException.
		securityRealmForm.setSecurityRealm(SecurityRealm.valueOf(
			propertiesAccessor.getProperty("lordeTia.securityRealm", SecurityRealm.DATABASE.toString()).toUpperCase()));
		// The advanced LDAP section starts expanded only when some advanced LDAP property differs
		// from its default.
		securityRealmForm.setShowAdvancedProperties(!defaultLdapProperties.advancedPropertiesAreSetToDefault(ldapProperties));

		SsoSecurityRealmForm ssoSecurityRealmForm = new SsoSecurityRealmForm();
		ssoSecurityRealmForm.setSigningKey(samlProperties.relyingPartyMetaData().signingKeyAlias());
		ssoSecurityRealmForm.setEncryptionKey(samlProperties.relyingPartyMetaData().encryptionKeyAlias());
		ssoSecurityRealmForm.setEntityId(samlProperties.identityProviderMetaData().getAsString("entityId"));
		ssoSecurityRealmForm.setIdpMetadata(samlProperties.getIdentityProvider().getXmlMetadata());
		ssoSecurityRealmForm.setInternalDbRealm(
			EnabledDisabledEnum.fromBoolean(propertiesAccessor.getProperty("lordeTia.securityRealm.allowDatabaseRealm", Boolean.class)));
		// The property is passed to valueOf without upper-casing or a default, so it must hold the
		// exact name of a RolesSource constant.
		ssoSecurityRealmForm.setRolesSource(RolesSource.valueOf(propertiesAccessor.getProperty("lordeTia.auth.sso.role.source")));
		ssoSecurityRealmForm.setRoleAttributeName(propertiesAccessor.getProperty("lordeTia.auth.sso.role.responseAttributeName"));
		securityRealmForm.setSso(ssoSecurityRealmForm);

		securityRealmForm.fillInLdapProperties(ldapProperties);

		return securityRealmForm;
	}

	/**
	 * Renders the form exactly as getSecurityRealmForm built it, with any request parameters bound
	 * over it.
	 */
	@GetMapping
	public String showUsersPage(SecurityRealmForm form, ModelMap model) {

		prepareModel(form, model);
		return VIEW_NAME;
	}

	/**
	 * Re-renders with the posted values but saves nothing. prepareModel recomputes the enabled or
	 * removed field states for whichever realm the form now selects.
	 */
	@PostMapping(params = "action=updateForm")
	public String updateForm(SecurityRealmForm form, ModelMap model) {

		prepareModel(form, model);

		return VIEW_NAME;
	}

	/**
	 * BindingResult must come directly after the form parameter so binding errors are collected
	 * there. Without that position, Spring throws on a bad value.
	 */
	@PostMapping(params = "action=save")
	public String save(SecurityRealmForm form, BindingResult bindingResult, ModelMap model) {

		validate(form, bindingResult);
		// On any validation error the page is rendered again with the entered values, and nothing
		// is written.
		if (bindingResult.hasErrors()) {
			prepareModel(form, model);
			return VIEW_NAME;
		}

		// The signing and encryption key aliases fall back to the values already stored in the
		// SAML properties when the request bound none for them.
		if (form.getSso().getSigningKey() == null) {
			form.getSso().setSigningKey(samlProperties.relyingPartyMetaData().signingKeyAlias());
		}
		if (form.getSso().getEncryptionKey() == null) {
			form.getSso().setEncryptionKey(samlProperties.relyingPartyMetaData().encryptionKeyAlias());
		}

		// The updater bean is looked up by the selected realm, so each realm writes its own
		// properties. The returned list must be mutable, because the LDAP names are appended to it
		// next.
		List<String> updatedProps = strategy.find(form.getSecurityRealm(), SecurityRealmUpdater.class).update(form);
		// All LDAP property names are added whichever realm was saved, so the change handler is
		// told about them every time.
		updatedProps.addAll(LdapPropertiesImpl.ALL_PROPERTIES_NAMES);
		propertyChangeHandler.handlePropertyChange(updatedProps);

		MessageContextHolder.getMessageContext().addSuccess("application.user.securityRealm.saved");
		// Success queues a message and redirects to the user list instead of rendering. A browser
		// refresh then does not post the form again.
		return "redirect:/settings/user";
	}

	/**
	 * Shared by all three handlers, so the view always gets the same option lists, field states
	 * and realm-specific messages.
	 */
	private void prepareModel(SecurityRealmForm form, ModelMap model) {
		model.addAttribute("allAuthTypes", Arrays.asList(SecurityRealm.values()));

		// Test connection button is enabled only for LDAP
		model.addAttribute("testConnectionButtonState", AwfUtils.getEnabledOrHiddenState(form.getSecurityRealm() == SecurityRealm.LDAP));

		prepareSsoModel(form, model);
		prepareLdapFieldsState(form, model);
		prepareUserFieldsState(form, model);
		prepareSsoFieldsState(form, model);

		// The database warning appears only when the user count for that realm is 0. For example,
		// a count of 3 adds nothing.
		if (form.getSecurityRealm() == SecurityRealm.DATABASE && userService.getUserCountInRealm(form.getSecurityRealm()) == 0) {
			MessageContextHolder.getMessageContext().addWarning("application.user.securityRealm.notInternalDbUser");
		}
		// For SSO on an HA cluster, an info message gets two arguments: the installation name
		// ("unknown" if unset) and this node's cluster id.
		if (form.getSecurityRealm() == SecurityRealm.SSO && features.isSupported(Feature.HA_CLUSTER)) {
			String installationName = propertiesAccessor.getProperty("lordeTia.installation.name", "unknown");
			MessageContextHolder.getMessageContext().addInfo("securityRealmForm.sso.clusterConfigurationInfo", installationName,
				ClusterNodeIdHolder.CLUSTER_NODE_ID);
		}
	}

	/**
	 * A single alias list feeds both the signing-key and the encryption-key choices. It is empty
	 * when the keystore cannot be found or read.
	 */
	private void prepareSsoModel(SecurityRealmForm form, ModelMap model) {
		List<String> aliases = getAliasesFromKeystore();
		model.addAttribute("signingKeyValues", aliases);
		model.addAttribute("encryptionKeyValues", aliases);
		model.addAttribute("internalDbRealmValues", EnabledDisabledEnum.values());
		model.addAttribute("requireLocalAccountToLoginValues", EnabledDisabledEnum.values());
		model.addAttribute("rolesSourceValues", RolesSource.values());
	}

	/**
	 * For any realm other than LDAP the advanced-properties toggle is set to "removed". For LDAP
	 * no attribute is added at all.
	 */
	private void prepareUserFieldsState(SecurityRealmForm form, ModelMap model) {
		if (form.getSecurityRealm() != SecurityRealm.LDAP) {
			model.addAttribute("showAdvancedPropertiesState", "removed");
		}
	}

	/**
	 * Passes whether SSO is selected to AwfUtils and applies the returned state string to every
	 * name in ssoFields.
	 */
	private void prepareSsoFieldsState(SecurityRealmForm form, ModelMap model) {
		String state = AwfUtils.getEnabledOrRemovedState(form.getSecurityRealm() == SecurityRealm.SSO);
		setStateOfFields(model, ssoFields, state);
	}

	/**
	 * Same as the SSO case, but keyed on LDAP and applied to the LDAP field list.
	 */
	private void prepareLdapFieldsState(SecurityRealmForm form, ModelMap model) {
		String state = AwfUtils.getEnabledOrRemovedState(form.getSecurityRealm() == SecurityRealm.LDAP);
		setStateOfFields(model, fields, state);
	}

	/**
	 * Each name becomes a "<name>State" attribute. For example, "baseDn" gives "baseDnState",
	 * which the view reads per field. A name listed twice just sets the same attribute again.
	 */
	private void setStateOfFields(ModelMap model, List<String> fields, String state) {
		for (String field : fields) {
			model.addAttribute(field + "State", state);
		}
	}


	/**
	 * Reads alias names from the keystore configured in the SAML properties. ResourceUtils.getFile
	 * accepts "classpath:" and "file:" locations as well as plain paths. If the file is missing, a
	 * warning is logged and an empty list is returned.
	 */
	private List<String> getAliasesFromKeystore() {
		List<String> aliases = new ArrayList<>();

		File keystoreFile;
		try {
			keystoreFile = ResourceUtils.getFile(samlProperties.getKeystore().getPath());
		} catch (FileNotFoundException e) {
			logger.warn("Keystore file does not exist: {}", samlProperties.getKeystore().getPath(), e);
			return aliases;
		}

		try {
			// Try-with-resources closes the stream even when loading the keystore throws.
			try (FileInputStream is = new FileInputStream(keystoreFile)) {
				// The keystore is opened with the JVM's default keystore type, so a file in
				// another format fails to load here.
				KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				keystore.load(is, samlProperties.getKeystore().getPassword());
				Enumeration<String> keystoreAliases = keystore.aliases();
				while (keystoreAliases.hasMoreElements()) {
					aliases.add(keystoreAliases.nextElement());
				}
			}
		} catch (Exception e) {
			logger.warn("Failed to load aliases from a keystore.", e);
		}

		return aliases;
	}

	/**
	 * LDAP field names that prefix the "State" attributes. They must match the names the view uses
	 * for those fields.
	 */
	private static final List<String> fields = Arrays.asList(
		"ldapServer", "managerDn", "managerPassword", "baseDn", "userDn", "userSearchFilter",
		"groupDn", "groupRoleAttribute", "groupSearchFilter");

	/**
	 * SSO field names whose "State" attributes follow whether SSO is the selected realm.
	 */
	private static final List<String> ssoFields = Arrays.asList(
		"entityId", "internalDbRealm", "rolesSource", "roleAttributeName",
		"signingKey", "encryptionKey",
		"idpMetadata", "entityId");
}
