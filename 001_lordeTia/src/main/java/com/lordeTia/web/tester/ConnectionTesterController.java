/*
 * Spring MVC controller whose POST endpoints under /ajax/tester/ each bind a JSON request body and
 * delegate to one tester bean, returning that bean's TestChecklist or TestResult as JSON. Several
 * handlers share the name test through Java overloading; Spring tells them apart by their mapped
 * paths. The database test first adds JDBC URL parameters read from properties. The performance
 * test returns nothing after handing work to AsyncProcessService. Node discovery either probes a
 * list of instances one by one into BulkNodeDiscovery or runs a single discovery.
 */
package com.lordeTia.web.tester;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.async.AsyncProcessService;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.synchronization.validation.RecordsCountInfo;
import com.lordeTia.service.synchronization.validation.RecordsCountTester;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryCallback;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryHumanReadableResult;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryRunner;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.ServiceNowContextCallback;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.settings.BulkNodeDiscovery;
import com.lordeTia.web.settings.LdapConfigurationTester;
import com.lordeTia.web.settings.LdapConfigurationTesterForm;
import com.lordeTia.web.settings.form.NodeDiscoveryForm;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionTester;
import com.lordeTia.web.wizard.datatest.LicenseInfo;
import com.lordeTia.web.wizard.datatest.LicenseTester;
import com.lordeTia.web.wizard.datatest.ServiceNowConnectionInfo;
import com.lordeTia.web.wizard.datatest.ServiceNowConnectionTester;
import com.lordeTia.web.wizard.datatest.SmtpConnectionInfo;
import com.lordeTia.web.wizard.datatest.SmtpConnectionTester;
import com.lordeTia.web.wizard.datatest.TestChecklist;
import com.lordeTia.web.wizard.datatest.TestResult;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.ws.httpclient.NodeId;

import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ConnectionTesterController {

    @Autowired
    private ServiceNowConnectionTester serviceNowConnectionTester;
    @Autowired
    private DatabaseConnectionTester databaseConnectionTester;
    @Autowired
    private SmtpConnectionTester smtpConnectionTester;
    @Autowired
    private LicenseTester licenseTester;
    @Autowired
    private RecordsCountTester recordsCountTester;
    @Autowired
    private LdapConfigurationTester ldapConfigurationTester;
    @Autowired
    private PropertiesAccessor propertiesAccessor;
    @Autowired
    private NodeDiscoveryRunner nodeDiscoveryRunner;
    @Autowired
    private NodeDiscoveryHumanReadableResult nodeDiscoveryHumanReadableResult;
    /**
     * Context callback passed to every discovery call in discoverNodes, in both the bulk and the
     * single branch.
     */
    @Autowired
    private ServiceNowContextCallback testServiceNowContextCallback;
    @Autowired
    private AsyncProcessService asyncProcessService;
    /**
     * Shared store of per-instance counts; discoverNodes clears it before each bulk run, so
     * results from an earlier run are not kept.
     */
    @Autowired
    private BulkNodeDiscovery bulkNodeDiscovery;

    @Autowired
    private Environment env;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private ConfigService configService;


    @PostMapping(value = "/ajax/tester/servicenow/test", produces = "application/json")
    public @ResponseBody
    TestChecklist test(@RequestBody ServiceNowConnectionInfo connectionInfo) {
        return serviceNowConnectionTester.test(connectionInfo);
    }

    @PostMapping(value = "/ajax/tester/ldap/test", produces = "application/json")
    public @ResponseBody
    TestChecklist test(@RequestBody LdapConfigurationTesterForm ldapConfigurationTesterForm) {
        return ldapConfigurationTester.test(ldapConfigurationTesterForm);
    }

    @PostMapping(value = "/ajax/tester/database/test", produces = "application/json")
    public @ResponseBody
    TestChecklist test(@RequestBody DatabaseConnectionInfo connectionInfo, BindingResult bindingResult, ModelMap model, HttpSession session) {
        // Only database types that need a live connection get JDBC URL parameters added; other
        // types reach the tester unchanged.
        if (isDbTypeWithDbConnection(connectionInfo)){
            String dbType = connectionInfo.getTypeEnum().toDatabaseType().getCode();
            // The driver is resolved from the type's code together with the driver name sent by
            // the client.
            DatabaseDriver databaseDriver = DatabaseDriver.find(dbType, connectionInfo.getDatabaseDriver());
            // The property key is built from the driver code, e.g. code "x" reads
            // "mirror.x.jdbc.url.param", and that value is set on the info before the tester runs.
            connectionInfo.setJdbcUrlParams(propertiesAccessor.getProperty("mirror." + databaseDriver.getCode() + ".jdbc.url.param"));
        }
        return databaseConnectionTester.test(connectionInfo);
    }

    @PostMapping(value = "/ajax/tester/notification/test", produces = "application/json")
    public @ResponseBody
    TestChecklist test(@RequestBody SmtpConnectionInfo connectionInfo) {
        return smtpConnectionTester.test(connectionInfo);
    }

    @PostMapping(value = "/ajax/tester/license/info", produces = "application/json")
    public @ResponseBody
    TestResult getLicenseData(@RequestBody LicenseInfo licenseInfo) {
        return licenseTester.test(licenseInfo);
    }

    @PostMapping(value = "/ajax/tester/recordsCount/test", produces = "application/json")
    public @ResponseBody
    TestResult test(@RequestBody RecordsCountInfo recordsCountInfo) {
        // Only the TestResult part of what RecordsCountTester.test returns is sent back to the
        // client.
        return recordsCountTester.test(recordsCountInfo).getTestResult();
    }

    @PostMapping(value = "/ajax/tester/performance/test", produces = "application/json")
    public @ResponseBody
    void test(@RequestBody PerformanceInfo info) {
        asyncProcessService.validatePerformanceSettings(info);
    }

    @PostMapping(value = "/ajax/tester/performance/discoverNodes", produces = "application/json")
    public @ResponseBody
    TestResult discoverNodes(@RequestBody NodeDiscoveryForm nodeDiscoveryForm) {
        // Bulk mode runs only when instances is non-null and non-empty. A whitespace-only string
        // such as "  " still enters it, yields no instances, clears the store and reports success.
        if (nodeDiscoveryForm.getInstances() != null && !nodeDiscoveryForm.getInstances().isEmpty()) {
            // Splits on newlines, trims each piece and drops blank ones. Trim also strips a
            // trailing carriage return, so "a\r\n \nb" gives ["a", "b"].
            List<String> instances = Arrays.stream(nodeDiscoveryForm.getInstances().split("\n"))
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(it -> !it.isEmpty())
                    .toList();
            bulkNodeDiscovery.clear();
            for (String instance : instances) {
                NodeDiscoveryRunner.NodeDiscoveryResult nodeDiscoveryResult = nodeDiscoveryRunner.discoverNodes(testServiceNowContextCallback, new NodeDiscoveryCallback(), instance);
                // Counts the node ids that are not unknown, treating an absent list as empty; e.g.
                // ids [known, unknown, known] give 2.
                int count = (int) nodeDiscoveryResult.getNodeIds().orElse(List.of()).stream().filter(Predicate.not(NodeId::isUnknown)).count();
                // A zero count is stored as "?" rather than "0", which covers both an absent node
                // list and a list of only unknown ids.
                bulkNodeDiscovery.put(instance, count > 0 ? count + "" : "?");
            }
            // The summary goes into the bound form object only; the client receives just the fixed
            // success message below.
            nodeDiscoveryForm.setResult(bulkNodeDiscovery.getResult());
            return TestResult.createSuccessTestResult("Finished. Please refresh the page to see results.");
        } else {
            // Without instances, one discovery runs through the overload that takes no instance
            // argument. NodeDiscoveryHumanReadableResult turns its result into a TestResult.
            return nodeDiscoveryHumanReadableResult.processResult(nodeDiscoveryRunner.discoverNodes(testServiceNowContextCallback));
        }
    }

    /**
     * Returns false for a missing type, so the database handler never calls toDatabaseType on
     * null; otherwise it defers to DatabaseType.requiresDbConnection.
     */
    private boolean isDbTypeWithDbConnection(DatabaseConnectionInfo connectionInfo) {
        FormDatabaseType databaseType = connectionInfo.getTypeEnum();
        if (databaseType != null) {
            return DatabaseType.requiresDbConnection(databaseType.toDatabaseType());
        } else {
            return false;
        }
    }
}
