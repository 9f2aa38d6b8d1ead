/*
 * Serves the performance settings page. Tuning values are read into a PerformanceForm from stored
 * config properties, and from each mirror database's live configuration. On save, global values
 * are stored only when they differ from the database, while mirror database values are stored per
 * database and passed to the property change handler. When advanced settings are off, the form's
 * fillInBasedOnNodeCount derives most values from the node count, and initForm turns advanced mode
 * on when the stored values differ from that suggestion. One URL serves all requests, told apart
 * by the action and bulkDiscovery parameters, and every path that renders the settings view calls
 * prepareModel first.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.properties.DefaultProperties;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.NodeCount;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.common.MessageShowingInterceptor;
import com.lordeTia.web.settings.form.MirrorDbPerformanceForm;
import com.lordeTia.web.settings.form.NodeDiscoveryForm;
import com.lordeTia.web.settings.form.PerformanceForm;
import com.lordeTia.ws.impl.ApiType;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
@Breadcrumb(url = "/settings/performance", key = "breadcrumb.settings.performance", parent = SettingsController.class)
public class PerformanceController extends ValidationControllerSupport {

    private static final String PAGE_URL = "/settings/performance";
    private static final String VIEW_NAME = "settings.performance";

    public static final String FORM_OBJECT_NAME = "applicationSettingsPerformanceForm";

    private static final String MAX_NODE_COUNT_NAME = "serviceNow.httpMessageSender.maxNodeCount";
    private static final String MAX_SESSIONS_PER_NODE_NAME = "serviceNow.httpMessageSender.maxSessionsPerNode";
    private static final String WORKER_THREADS_NAME = "serviceNow.asyncWorker.threadPool.size";
    private static final String SYNCHRONIZATION_COUNT_NAME = "lordeTia.quartz.threadCount";
    private static final String HTTP_CONNECTIONS_COUNT_NAME = "serviceNow.httpMessageSender.max.connections";
    private static final String KEYS_BATCH_SIZE_NAME = "serviceNow.number.of.keys";
    private static final String RECORDS_BATCH_SIZE_NAME = "serviceNow.number.of.records";
    private static final String RECORDS_BATCH_SIZE_REST_NAME = "serviceNow.number.of.records.restDefault";
    private static final String RECORDS_BATCH_SIZE_SOAP_NAME = "serviceNow.number.of.records.soapDefault";
    private static final String RECORDS_BATCH_SIZE_PERFORMANCE_NAME = "serviceNow.number.of.records.performanceDefault";
    private static final String DB_BATCH_SIZE_NAME = "mirror.database.batchSize";
    private static final String DB_READ_BATCH_SIZE_NAME = "mirror.database.batchSize.read";
    private static final String DB_BATCH_SIZE_REST_NAME = "mirror.database.batchSize.defaultRest";
    private static final String DB_BATCH_SIZE_SOAP_NAME = "mirror.database.batchSize.defaultSoap";
    private static final String DB_BATCH_SIZE_PERFORMANCE_NAME = "mirror.database.batchSize.defaultPerformance";
    private static final String DB_CONNECTION_MAX_POOL_SIZE_NAME = "mirror.jdbc.c3p0.properties.maxPoolSize";
    private static final String API_TYPE_NAME = "serviceNow.api.type";
    private static final String DP_THREADS_NAME = "serviceNow.asyncWorker.dp.threadPool.size";

    /**
     * Loaded together by initForm, save and reset. Besides the eight values the form edits, the
     * list holds the API type, the per-API-type default keys, and the mirror database keys, which
     * save writes through DynamicDatabaseProperties instead. Every property this class reads from
     * a loaded ConfigProperties is in this list.
     */
    private static final List<String> keys = Arrays.asList(
            MAX_NODE_COUNT_NAME,
            MAX_SESSIONS_PER_NODE_NAME,
            WORKER_THREADS_NAME,
            SYNCHRONIZATION_COUNT_NAME,
            HTTP_CONNECTIONS_COUNT_NAME,
            KEYS_BATCH_SIZE_NAME,
            RECORDS_BATCH_SIZE_NAME,
            RECORDS_BATCH_SIZE_REST_NAME,
            RECORDS_BATCH_SIZE_SOAP_NAME,
            RECORDS_BATCH_SIZE_PERFORMANCE_NAME,
            DB_BATCH_SIZE_NAME,
            DB_READ_BATCH_SIZE_NAME,
            DB_BATCH_SIZE_REST_NAME,
            DB_BATCH_SIZE_SOAP_NAME,
            DB_BATCH_SIZE_PERFORMANCE_NAME,
            DB_CONNECTION_MAX_POOL_SIZE_NAME,
            API_TYPE_NAME,
            DP_THREADS_NAME);

    @Autowired
    private ConfigService configService;

    @Autowired
    private ValidatorProvider validatorProvider;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private DefaultProperties defaultProperties;

    @Autowired
    private MessageShowingInterceptor messageShowingInterceptor;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private Features features;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private BulkNodeDiscovery bulkNodeDiscovery;

    @Autowired
    private MirrorDbService mirrorDbService;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private PropertyChangeHandler propertyChangeHandler;

    /**
     * Fills the form from stored values, then decides advanced mode unless the request already
     * asked for it. It builds a suggested form from the stored node count and lets
     * fillInBasedOnNodeCount derive the dependent values. Batch sizes are then chosen by API type:
     * keys from the default, records from the stored per-API-type property, and both mirror
     * database sizes from the per-API-type default. Example: an API type of REST takes records
     * from serviceNow.number.of.records.restDefault and mirror sizes from
     * mirror.database.batchSize.defaultRest.
     */
    public void initForm(PerformanceForm performanceForm) {
        ConfigProperties configProperties = configService.loadPropertiesByKey(keys);
        performanceForm.setNodeCount(configProperties.getIntProperty(MAX_NODE_COUNT_NAME));
        performanceForm.setSessionsPerNodeCount(configProperties.getIntProperty(MAX_SESSIONS_PER_NODE_NAME));
        performanceForm.setWorkerThreadsCount(configProperties.getIntProperty(WORKER_THREADS_NAME));
        performanceForm.setSyncCount(configProperties.getIntProperty(SYNCHRONIZATION_COUNT_NAME));
        performanceForm.setHttpConnectionsCount(configProperties.getIntProperty(HTTP_CONNECTIONS_COUNT_NAME));
        performanceForm.setKeysBatchSize(configProperties.getIntProperty(KEYS_BATCH_SIZE_NAME));
        performanceForm.setRecordsBatchSize(configProperties.getIntProperty(RECORDS_BATCH_SIZE_NAME));
        performanceForm.setDpThreadsCount(configProperties.getIntProperty(DP_THREADS_NAME));

        // Mirror database values come from each database's live configuration, not from the loaded
        // keys.
        performanceForm.setMirrorDbPerformanceForms(prepareMirrorDbPerformanceFormList());

        if (!performanceForm.isAdvancedSettings()) {
            // compute suggested configuration for currently set node count
            PerformanceForm suggestedPerformanceForm = new PerformanceForm();
            suggestedPerformanceForm.setNodeCount(configProperties.getIntProperty(MAX_NODE_COUNT_NAME));
            // New MirrorDbPerformanceForm objects are built from each entry, so setters called on
            // the suggestion's entries act on different objects than those of the form being
            // shown.
            suggestedPerformanceForm.setMirrorDbPerformanceForms(performanceForm.getMirrorDbPerformanceForms().stream()
                    .map(MirrorDbPerformanceForm::new)
                    .toList());
            suggestedPerformanceForm.fillInBasedOnNodeCount();
            ApiType apiType = ApiType.fromString(configProperties.getProperty(API_TYPE_NAME));

            // A stored or default value that is not a decimal integer makes Integer.parseInt throw
            // NumberFormatException, which propagates out of the handler.
            suggestedPerformanceForm.setKeysBatchSize(Integer.parseInt(defaultProperties.get(KEYS_BATCH_SIZE_NAME).getValue()));
            suggestedPerformanceForm.setRecordsBatchSize(Integer.parseInt(configProperties.getProperty(getRecordsBatchSizePropertyName(apiType))));

            suggestedPerformanceForm.getMirrorDbPerformanceForms().forEach(mirrorDbPerformanceForm -> {
                // Write and read batch sizes both take the same per-API-type default key.
                mirrorDbPerformanceForm.setDbBatchSize(Integer.parseInt(defaultProperties.get(getMirrorBatchSizePropertyName(apiType)).getValue()));
                mirrorDbPerformanceForm.setDbReadBatchSize(Integer.parseInt(defaultProperties.get(getMirrorBatchSizePropertyName(apiType)).getValue()));
            });

            // check if form data differs from suggested values
            performanceForm.setAdvancedSettings(performanceForm.hasChanges(suggestedPerformanceForm));
        }
    }

    /**
     * Plain GET with no action. The form is bound from query parameters first, so the
     * advancedSettings=true that save appends to its redirect reaches initForm and keeps advanced
     * mode on without the suggestion check.
     */
    @GetMapping(value = PAGE_URL)
    public String showPage(@ModelAttribute(FORM_OBJECT_NAME) PerformanceForm performanceForm, Model model) {
        initForm(performanceForm);
        prepareModel(performanceForm, model);
        return VIEW_NAME;
    }

    /**
     * Shows the results held by BulkNodeDiscovery on their own view; the two POST handlers below
     * redirect back here.
     */
    @GetMapping(value = PAGE_URL, params = "bulkDiscovery")
    public String showBulkDiscoveryPage(@ModelAttribute("bulkDiscoveryForm") NodeDiscoveryForm nodeDiscoveryForm) {
        nodeDiscoveryForm.setResult(bulkNodeDiscovery.getResult());
        nodeDiscoveryForm.setResultDetailed(bulkNodeDiscovery.getResultDetailed());
        return "settings.nodeDiscovery";
    }

    @PostMapping(value = PAGE_URL, params = {"bulkDiscovery", "action=clear"})
    public String clearBulkDiscoveryPage(@ModelAttribute("bulkDiscoveryForm") NodeDiscoveryForm nodeDiscoveryForm, Model model) {
        // Clears before redirecting, so the following GET shows the emptied results.
        bulkNodeDiscovery.clear();
        return "redirect:/settings/performance?bulkDiscovery";
    }

    @PostMapping(value = PAGE_URL, params = {"bulkDiscovery", "action=refresh"})
    public String refreshBulkDiscoveryPage(@ModelAttribute("bulkDiscoveryForm") NodeDiscoveryForm nodeDiscoveryForm, Model model) {
        // Only redirects; the GET it leads to reads the current results again.
        return "redirect:/settings/performance?bulkDiscovery";
    }

    /**
     * Validation failures re-render the submitted form without initForm, so the user's input is
     * kept. Otherwise, with advanced settings off, the derived values are recomputed from the node
     * count before anything is stored. Global values go through one createOrUpdateProperties call,
     * while each mirror database is stored and announced separately.
     */
    @PostMapping(value = PAGE_URL, params = "action=save")
    public String save(@ModelAttribute(FORM_OBJECT_NAME) PerformanceForm performanceForm, BindingResult bindingResult, Model model) {
        validatorProvider.getValidator("performanceValidator").validate(performanceForm, bindingResult);

        if (bindingResult.hasErrors()) {
            prepareModel(performanceForm, model);
            return VIEW_NAME;
        }

        if (!performanceForm.getAdvancedSettings()) {
            performanceForm.fillInBasedOnNodeCount();
        }

        // compare values with database values to avoid overwriting unchanged values
        ConfigProperties dbProperties = configService.loadPropertiesByKey(keys);
        // save values changed or not present in database to database

        ConfigProperties configProperties = new ConfigProperties();
        configProperties.setPropertyIfChanged(MAX_NODE_COUNT_NAME, performanceForm.getNodeCount(), dbProperties);
        configProperties.setPropertyIfChanged(MAX_SESSIONS_PER_NODE_NAME, performanceForm.getSessionsPerNodeCount(), dbProperties);
        configProperties.setPropertyIfChanged(WORKER_THREADS_NAME, performanceForm.getWorkerThreadsCount(), dbProperties);
        configProperties.setPropertyIfChanged(SYNCHRONIZATION_COUNT_NAME, performanceForm.getSyncCount(), dbProperties);
        configProperties.setPropertyIfChanged(HTTP_CONNECTIONS_COUNT_NAME, performanceForm.getHttpConnectionsCount(), dbProperties);
        configProperties.setPropertyIfChanged(KEYS_BATCH_SIZE_NAME, performanceForm.getKeysBatchSize(), dbProperties);
        configProperties.setPropertyIfChanged(RECORDS_BATCH_SIZE_NAME, performanceForm.getRecordsBatchSize(), dbProperties);
        configProperties.setPropertyIfChanged(DP_THREADS_NAME, String.valueOf(performanceForm.getDpThreadsCount()), dbProperties);
        configService.createOrUpdateProperties(configProperties);


        performanceForm.getMirrorDbPerformanceForms().forEach(mirrorDbPerformanceForm -> {
            // Each entry is matched to its live database by the id of the bound mirror database
            // entity, and its properties are built with that database's id and default flag.
            MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbPerformanceForm.getMirrorDb().getId());
            MirrorDbInfo dbInfo = mirrorDatabaseWrapper.info();
            DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(dbInfo.id(), dbInfo.isDefault());

            dynamicDatabaseProperties.setProperty(DB_BATCH_SIZE_NAME, String.valueOf(mirrorDbPerformanceForm.getDbBatchSize()));
            dynamicDatabaseProperties.setProperty(DB_READ_BATCH_SIZE_NAME, String.valueOf(mirrorDbPerformanceForm.getDbReadBatchSize()));
            dynamicDatabaseProperties.setProperty(DB_CONNECTION_MAX_POOL_SIZE_NAME, String.valueOf(mirrorDbPerformanceForm.getDbConnectionMaxPoolSize()));

            // Stored as user-defined, and only these keys are passed to propertyChangeHandler; the
            // global values above get no such notification.
            configService.createOrUpdatePropertiesUserDefined(dynamicDatabaseProperties.getProperties());
            propertyChangeHandler.handlePropertyChange(dynamicDatabaseProperties.getPropertiesAsMap().keySet().stream().toList());
        });

        MessageContextHolder.getMessageContext().addSuccess("applicationSettingsPerformanceForm.successfullySaved");

        // The restart warning is added on every successful save, whatever changed.
        messageShowingInterceptor.addMessage("applicationSettingsPerformanceForm.topLevelRestartWarning");

        String redirectUrl = "redirect:" + PAGE_URL;
        // Only a true flag is carried into the redirect; with advanced settings off, the GET's
        // initForm decides the mode afresh. Example: advanced on gives
        // redirect:/settings/performance?advancedSettings=true.
        if (performanceForm.getAdvancedSettings()) {
            redirectUrl += "?advancedSettings=" + performanceForm.getAdvancedSettings();
        }
        return redirectUrl;
    }

    /**
     * Re-renders after a frontend change without validating or storing anything. prepareModel runs
     * on the submitted values, so the node ceiling and warnings reflect the posted node count.
     * Derived values are then recomputed only when advanced settings are off.
     */
    @PostMapping(value = PAGE_URL, params = "action=updateForm")
    public String updateForm(@ModelAttribute(FORM_OBJECT_NAME) PerformanceForm performanceForm, BindingResult bindingResult, Model model) {
        // update form values based on changes on frontend
        prepareModel(performanceForm, model);

        // when advanced settings turned off compute suggested values
        if (!performanceForm.getAdvancedSettings()) {
            performanceForm.fillInBasedOnNodeCount();
        }

        return VIEW_NAME;
    }

    /**
     * Restores defaults and hands them to save, which validates, fills in from the node count
     * again because advanced settings is set off, and stores the result. The mirror database
     * entries are the ones bound from the request, and only their batch sizes are reset here.
     */
    @PostMapping(value = PAGE_URL, params = "action=reset")
    public String reset(@ModelAttribute(FORM_OBJECT_NAME) PerformanceForm performanceForm, BindingResult bindingResult, Model model) {
        // load default values for advanced settings and save them
        performanceForm.setKeysBatchSize(Integer.parseInt(defaultProperties.get(KEYS_BATCH_SIZE_NAME).getValue()));
        performanceForm.setRecordsBatchSize(Integer.parseInt(defaultProperties.get(RECORDS_BATCH_SIZE_NAME).getValue()));

        // suggest default node count
        performanceForm.setNodeCount(Integer.parseInt(defaultProperties.get(MAX_NODE_COUNT_NAME).getValue()));
        // Runs before the per-API-type batch sizes below are applied, the same order initForm uses
        // to build its suggestion.
        performanceForm.fillInBasedOnNodeCount();

        ConfigProperties configProperties = configService.loadPropertiesByKey(keys);
        ApiType apiType = ApiType.fromString(configProperties.getProperty(API_TYPE_NAME));
        // Replaces the records batch size taken from the defaults above with the stored value for
        // the current API type, the same source initForm's suggestion uses.
        performanceForm.setRecordsBatchSize(Integer.parseInt(configProperties.getProperty(getRecordsBatchSizePropertyName(apiType))));
        performanceForm.getMirrorDbPerformanceForms().forEach(mirrorDbPerformanceForm -> {
            mirrorDbPerformanceForm.setDbBatchSize(Integer.parseInt(defaultProperties.get(getMirrorBatchSizePropertyName(apiType)).getValue()));
            mirrorDbPerformanceForm.setDbReadBatchSize(Integer.parseInt(defaultProperties.get(getMirrorBatchSizePropertyName(apiType)).getValue()));
        });

        performanceForm.setAdvancedSettings(false);
        return save(performanceForm, bindingResult, model);
    }

    /**
     * Computes the node ceiling shown on the page and adds the page's messages. The ceiling is the
     * NodeCount value, or the settings page property when that value is null or zero, raised to
     * the form's node count if that is higher. Example: a value of 4 and a posted count of 6 give
     * 6; a value of 0, the property at 10 and a posted 6 give 10.
     */
    private void prepareModel(PerformanceForm performanceForm, Model model) {
        NodeCount nodeCount = new NodeCount(features, licenseService.getActiveLicenseType());
        Integer maxNodeCount = nodeCount.getValue();
        if (maxNodeCount == null || nodeCount.getValue() == 0) {
            // fall back to the settings page limit
            maxNodeCount = propertiesAccessor.getProperty("serviceNow.httpMessageSender.settingsPage.maxNodeCount", Integer.class);
        }

        // when current node count is higher than maxNodeCount display current node count
        maxNodeCount = performanceForm.getNodeCount() != null ? Math.max(maxNodeCount, performanceForm.getNodeCount()) : maxNodeCount;

        model.addAttribute("maxNodeCount", maxNodeCount);

        // show configuration warning for advanced settings
        if (performanceForm.getAdvancedSettings()) {
            MessageContextHolder.getMessageContext().addWarning("applicationSettingsPerformanceForm.advancedConfigurationWarning", baseUrlProvider.getValue());
        }

        if (performanceForm.getNodeCount() != null){
            NodeCount.ComplyResult complyResult = nodeCount.compliesWithLicense(performanceForm.getNodeCount());
            if (!complyResult.isComplies()) {
                MessageContextHolder.getMessageContext().addWarning("applicationSettingsPerformanceForm.maxNodeCountLicenseLimitExceeded", complyResult.getMaxNodeCountInLicense());
            }
        }

        prepareFieldStates(performanceForm, model);

        // With null as the fallback, the cluster hint below is skipped whenever no discovered node
        // count comes back.
        Integer nodesInSn = ConfigEntity.getIntegerValue(configService.findPropertyByKey("lordeTia.nodeDiscovery.info.serviceNowNodes"), null);
        if (nodesInSn != null) {
            // The hint needs a license type that supports clusters, a nonzero NodeCount value and
            // more discovered nodes than that value. Example: 8 discovered nodes against a value
            // of 4 shows it with 8, the page ceiling, 4 and the base URL.
            boolean showInfoCluster = LicenseType.supportsCluster(licenseService.getActiveLicenseType()) && nodeCount.getValue() != 0 && nodesInSn > nodeCount.getValue();
            if (showInfoCluster) {
                MessageContextHolder.getMessageContext()
                        .addInfo("application.nodeDiscovery.moreNodesCanBeUtilizedWithClusterLicense",
                                nodesInSn, maxNodeCount, nodeCount.getValue(),
                                baseUrlProvider.getValue());
            }
        }

        // The mirror database entries go into the model under their own attribute name as well as
        // inside the form.
        model.addAttribute("mirrorDbPerformanceForms", performanceForm.getMirrorDbPerformanceForms());
    }

    /**
     * All nine advanced fields share one state, enabled with advanced settings on and disabled
     * otherwise. A new advanced field needs its state name added here, since this is the only
     * place these attributes are set.
     */
    private void prepareFieldStates(PerformanceForm performanceForm, Model model) {
        String[] allAdvancedStateNames = {
                "sessionsPerNodeCountState",
                "syncCountState",
                "workerThreadsCountState",
                "httpConnectionsCountState",
                "keysBatchSizeState",
                "recordsBatchSizeState",
                "dbBatchSizeState",
                "dbConnectionMaxPoolSizeState",
                "dpThreadsCountState"
        };

        if (performanceForm.getAdvancedSettings()) {
            setState(model, "enabled", allAdvancedStateNames);
        } else {
            setState(model, "disabled", allAdvancedStateNames);
        }
    }

    private void setState(Model model, String state, String... names) {
        for (String name : names) {
            model.addAttribute(name, state);
        }
    }

    /**
     * Builds one entry per mirror database returned by mirrorDbService, in that order. Batch sizes
     * and pool size are read from the database's current MirrorDbConfiguration rather than from
     * stored keys. Stream.toList returns an unmodifiable list.
     */
    private List<MirrorDbPerformanceForm> prepareMirrorDbPerformanceFormList() {
        return mirrorDbService.findAll().stream()
                .map(mirrorDbEntity -> {
                    MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbEntity.getId());
                    MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();
                    BatchSizes batchSizes = mirrorDbConfiguration.batchSizes();

                    MirrorDbPerformanceForm mirrorDbPerformanceForm = new MirrorDbPerformanceForm();
                    mirrorDbPerformanceForm.setMirrorDb(mirrorDbEntity);
                    mirrorDbPerformanceForm.setDbBatchSize(batchSizes.getBatchSize());
                    mirrorDbPerformanceForm.setDbReadBatchSize(batchSizes.getDbReadBatchSize());
                    mirrorDbPerformanceForm.setDbConnectionMaxPoolSize(mirrorDbConfiguration.maxPoolSize());

                    return mirrorDbPerformanceForm;
                })
                .toList()
                ;
    }

    private String getMirrorBatchSizePropertyName(ApiType apiType) {
        // An exhaustive switch over ApiType with no default. A new constant needs a case here and
        // in the records variant, and a null apiType throws NullPointerException.
        return switch (apiType) {
            case REST -> DB_BATCH_SIZE_REST_NAME;
            case SOAP -> DB_BATCH_SIZE_SOAP_NAME;
            case PERFORMANCE -> DB_BATCH_SIZE_PERFORMANCE_NAME;
        };
    }

    private String getRecordsBatchSizePropertyName(ApiType apiType) {
        // Picks the key for the records batch size of the given API type. Callers read it from the
        // loaded config properties, whereas the mirror keys are read from defaultProperties.
        return switch (apiType) {
            case REST -> RECORDS_BATCH_SIZE_REST_NAME;
            case SOAP -> RECORDS_BATCH_SIZE_SOAP_NAME;
            case PERFORMANCE -> RECORDS_BATCH_SIZE_PERFORMANCE_NAME;
        };
    }
}
