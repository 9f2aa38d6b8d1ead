/*
 * Checks a described database connection and returns a checklist of results.
 */
package com.lordeTia.web.wizard.datatest;

public interface DatabaseConnectionTester {

    TestChecklist test(DatabaseConnectionInfo dti);

}
