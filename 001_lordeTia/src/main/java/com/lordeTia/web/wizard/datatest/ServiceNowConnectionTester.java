/*
 * Contract for testing the connection described by the given info and returning a checklist.
 */
package com.lordeTia.web.wizard.datatest;

public interface ServiceNowConnectionTester {

	TestChecklist test(ServiceNowConnectionInfo connectionInfo);
}
