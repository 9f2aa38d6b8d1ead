/*
 * Declares one method that turns an LDAP form into a test checklist.
 */
package com.lordeTia.web.settings;

import com.lordeTia.web.wizard.datatest.TestChecklist;

public interface LdapConfigurationTester {

    TestChecklist test(final LdapConfigurationTesterForm form);

}
