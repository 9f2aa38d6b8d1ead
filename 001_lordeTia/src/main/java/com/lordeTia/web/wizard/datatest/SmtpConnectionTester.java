/*
 * Interface that tests an SMTP connection and returns a step-by-step checklist.
 */
package com.lordeTia.web.wizard.datatest;

public interface SmtpConnectionTester {
    TestChecklist test(SmtpConnectionInfo connectionInfo);
}
