/*
 * Mutable bean onto which Spring binds the run page's request parameters. The controller prefills
 * it from the stored synchronization before binding, and the validator and the action executor
 * read it afterwards. Its getters and setters hold no logic, so whatever binding supplies, null
 * included, reaches validation unchanged.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.settings.DatabaseUpdate;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.synchronization.run_exceptionally.form.AdvancedSettingsSubForm;

public class RunExceptionallyForm {

    /**
     * Decides both which validator runs and which fields the page enables; it starts as the first
     * allowed action.
     */
    private Action actionType;
    private SynchronizationActionService.IncrementalSyncConfig.SyncFromType syncFromType;
    /**
     * Held as text in the user input format produced by DateParsingSupport; it stays null until
     * prepareModel fills in a default.
     */
    private String syncFromDateTime;
    private Thread thread;
    /**
     * Set at construction; the controller never sets it, so this is the preselected priority
     * unless a request supplies one.
     */
    private SchedulerPriority schedulerPriority = SchedulerPriority.getDefault();
    private DiffSyncMode diffSyncMode;
    /**
     * Starts as the user query stored on the synchronization's object.
     */
    private String sncEncodedQuery;
    private DatabaseUpdate databaseUpdate;
    private EnabledDisabledEnum diffCheckUpdate;
    private UseTmpTablesOption cleanAndSyncToTmpTable;
    /**
     * Created along with the form, so the controller can set nested fields without a null check;
     * it stays non-null unless the setter is given null.
     */
    private AdvancedSettingsSubForm advancedSettingsSubForm = new AdvancedSettingsSubForm();

    /**
     * Display-only copies of the object's name and its upper-cased type name, set by the
     * controller.
     */
    private String sncObjectName;
    private String sncObjectType;

    public Action getActionType() {
        return actionType;
    }

    public void setActionType(Action actionType) {
        this.actionType = actionType;
    }

    public String getSyncFromDateTime() {
        return syncFromDateTime;
    }

    public void setSyncFromDateTime(String syncFromDateTime) {
        this.syncFromDateTime = syncFromDateTime;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public SchedulerPriority getSchedulerPriority() {
        return schedulerPriority;
    }

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
    }

    public DiffSyncMode getDiffSyncMode() {
        return diffSyncMode;
    }

    public void setDiffSyncMode(DiffSyncMode diffSyncMode) {
        this.diffSyncMode = diffSyncMode;
    }

    public String getSncEncodedQuery() {
        return sncEncodedQuery;
    }

    public void setSncEncodedQuery(String sncEncodedQuery) {
        this.sncEncodedQuery = sncEncodedQuery;
    }

    public String getSncObjectName() {
        return sncObjectName;
    }

    public void setSncObjectName(String sncObjectName) {
        this.sncObjectName = sncObjectName;
    }

    public String getSncObjectType() {
        return sncObjectType;
    }

    public void setSncObjectType(String sncObjectType) {
        this.sncObjectType = sncObjectType;
    }

    public SynchronizationActionService.IncrementalSyncConfig.SyncFromType getSyncFromType() {
        return syncFromType;
    }

    public void setSyncFromType(SynchronizationActionService.IncrementalSyncConfig.SyncFromType syncFromType) {
        this.syncFromType = syncFromType;
    }

    public DatabaseUpdate getDatabaseUpdate() {
        return databaseUpdate;
    }

    public void setDatabaseUpdate(DatabaseUpdate databaseUpdate) {
        this.databaseUpdate = databaseUpdate;
    }

    public EnabledDisabledEnum getDiffCheckUpdate() {
        return diffCheckUpdate;
    }

    public void setDiffCheckUpdate(EnabledDisabledEnum diffCheckUpdate) {
        this.diffCheckUpdate = diffCheckUpdate;
    }

    public UseTmpTablesOption getCleanAndSyncToTmpTable() {
        return cleanAndSyncToTmpTable;
    }

    public void setCleanAndSyncToTmpTable(UseTmpTablesOption cleanAndSyncToTmpTable) {
        this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
    }

    public AdvancedSettingsSubForm getAdvancedSettingsSubForm() {
        return advancedSettingsSubForm;
    }

    public void setAdvancedSettingsSubForm(AdvancedSettingsSubForm advancedSettingsSubForm) {
        this.advancedSettingsSubForm = advancedSettingsSubForm;
    }
}
