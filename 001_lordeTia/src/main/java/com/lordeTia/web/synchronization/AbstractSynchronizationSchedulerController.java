/*
 * Backs web controllers that edit synchronization schedulers. It validates a SchedulersForm and
 * each of its additional scheduler forms with validators found by name, and fills a ModelMap with
 * the options the scheduler view offers. Subclasses supply the validator name prefixes, and
 * "Validator" is appended to each. The execution-type options depend on the workflow derived from
 * the entity types, on the license, and on whether differential synchronization is allowed.
 * initFormData may also change the form itself, giving archive synchronizations a monthly
 * incremental scheduler when none is chosen.
 */
package com.lordeTia.web.synchronization;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.synchronization.feature_check.DiffSyncAllowedChecker;
import com.lordeTia.util.spring.validation.ValidatorUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

public abstract class AbstractSynchronizationSchedulerController extends AbstractSynchronizationController {

    static final String SCHEDULER_VIEW_NAME = "scheduler";
    static final String VALIDATOR_PREFIX = "SchedulersForm";
    static final String VALIDATOR_ADDITIONAL_SCHEDULER_PREFIX = "SchedulerAdditionalForm";
    /**
     * Appended to a subclass prefix: a subclass returning VALIDATOR_PREFIX resolves to
     * "SchedulersFormValidator".
     */
    static final String VALIDATOR_SUFFIX = "Validator";

    /**
     * Consulted only when no additional scheduler already uses differential synchronization.
     */
    @Autowired
    protected DiffSyncAllowedChecker diffSyncAllowedChecker;
    /**
     * Supplies the active license type that limits which full-load execution types are offered.
     */
    @Autowired
    protected LicenseService licenseService;

    /**
     * The top-level form is validated first, then each additional form. A null additional list
     * validates no nested forms. The "additionalSchedulerForms[i]" path binds nested errors to
     * that entry's fields in the same BindingResult.
     */
    protected void validate(BindingResult bindingResult, SchedulersForm form) {
        validate(getValidatorName(), bindingResult, form);
        for (int i = 0; i < ListUtils.emptyIfNull(form.getAdditionalSchedulerForms()).size(); i++) {
            final Validator validator = getValidator(getAdditionalSchedulerFormValidatorName());
            final SchedulerForm nestedForm = form.getAdditionalSchedulerForms().get(i);
            ValidatorUtils.validateNestedForm(validator, nestedForm, bindingResult,
                    "additionalSchedulerForms[" + i + "]");
        }
    }

    /**
     * When no validator is registered under the name, validation is skipped without error.
     */
    protected void validate(String validatorName, BindingResult bindingResult, SchedulersForm form) {
        final Validator validator = getValidator(validatorName);
        if (validator != null) {
            validator.validate(form, bindingResult);
        }
    }

    protected void validate(String validatorName, BindingResult bindingResult, SchedulerForm form) {
        final Validator validator = getValidator(validatorName);
        if (validator != null) {
            validator.validate(form, bindingResult);
        }
    }

    public abstract String getValidatorNamePrefix();

    private String getValidatorName() {
        return getValidatorNamePrefix() + VALIDATOR_SUFFIX;
    }


    public abstract String getAdditionalSchedulerFormValidatorNamePrefix();

    public String getAdditionalSchedulerFormValidatorName() {
        return getAdditionalSchedulerFormValidatorNamePrefix() + VALIDATOR_SUFFIX;
    }

    /**
     * If the types map to no workflow, only syncTypes, workflow and syncFromOffsetState reach the
     * model and every option list is left out. The last step may modify schedulersForm, so the
     * form should be added to the model or rendered after this call.
     */
    protected void initFormData(ModelMap model, Set<SnowEntityDefinitionType> types, ViewSynchronizationType viewSynchronizationType, SchedulersForm schedulersForm) {
        final Workflow workflow = Workflow.getByTypes(types);
        model.addAttribute("syncTypes", types);
        model.addAttribute("workflow", workflow);

        if (workflow != null) {
            model.addAttribute("schedulerTypeItems", SchedulerDefinitionType.values());
            model.addAttribute("schedulerExecutionTypes", getAllPossibleExecutionTypes(types, workflow, viewSynchronizationType, schedulersForm));
            model.addAttribute("incSchedulerExecutionTypes", LoadExecutionType.getIncrementalExecutionTypesByWorkflow(workflow));
            model.addAttribute("dayItems", DaysOfWeekEnum.values());
            model.addAttribute("monthlySchedulerRules", MonthlySchedulerRulesEnum.values());
            model.addAttribute("monthlySchedulerWeeks", MonthlySchedulerWeekEnum.values());
            model.addAttribute("priorities", SchedulerPriority.values());
            model.addAttribute("additionalSchedulerForms", ListUtils.emptyIfNull(schedulersForm.getAdditionalSchedulerForms()));

        }
        // The sync-from-offset control is enabled only when neither BACKUP nor BACKUP_ATTACHMENT
        // is among the types.
        model.addAttribute("syncFromOffsetState", AwfUtils.getEnabledOrRemovedState(!types.contains(SnowEntityDefinitionType.BACKUP) && !types.contains(SnowEntityDefinitionType.BACKUP_ATTACHMENT)));
        initDefaultSynchronizationType(types, schedulersForm);
    }

    /**
     * An archive workflow gets exactly one option, the archive default. Any other workflow gets
     * its incremental types, or the incremental default when it has none, followed by the
     * full-load types. The list is unmodifiable because it comes from Stream.toList.
     */
    protected List<LoadExecutionType> getAllPossibleExecutionTypes(Set<SnowEntityDefinitionType> types, final Workflow workflow, final ViewSynchronizationType viewSynchronizationType, final SchedulersForm schedulersForm) {
        if (Workflow.ARCHIVE.equals(workflow)) {
            return Collections.singletonList(LoadExecutionType.getArchiveDefault());
        }

        final List<LoadExecutionType> fullLoadSchedulerExecutionTypeList = getFullLoadExecutionTypes(types, workflow, viewSynchronizationType, schedulersForm);
        List<LoadExecutionType> incrementalLoadSchedulerExecutionTypeList = LoadExecutionType.getIncrementalExecutionTypesByWorkflow(workflow);
        if (incrementalLoadSchedulerExecutionTypeList.isEmpty()) {
            incrementalLoadSchedulerExecutionTypeList = Collections.singletonList(LoadExecutionType.getIncrementalDefault());
        }
        return Stream.concat(
                incrementalLoadSchedulerExecutionTypeList.stream(),
                fullLoadSchedulerExecutionTypeList.stream()
        ).toList();
    }

    protected List<LoadExecutionType> getFullLoadExecutionTypes(final Set<SnowEntityDefinitionType> types,
                                                                final Workflow workflow,
                                                                final ViewSynchronizationType viewSynchronizationType,
                                                                final SchedulersForm schedulersForm) {
        // If any additional scheduler already chose differential synchronization, diff counts as
        // allowed, so that the existing choice stays selectable. Because of the short-circuit
        // below, the checker is then never called.
        final boolean fullLoadUsesDiff = CollectionUtils.isNotEmpty(schedulersForm.getAdditionalSchedulerForms())
                && schedulersForm.getAdditionalSchedulerForms().stream().anyMatch(schedulerForm
                -> LoadExecutionType.DIFFERENTIAL_SYNCHRONIZATION.equals(schedulerForm.getExecutionType()));

        // Suppliers defer building the checker's input lists until the checker actually runs.
        final Supplier<ImmutableList<DiffSyncAllowedChecker.SyncInfo>> syncInfos = () -> types.stream()
                .map(it -> new DiffSyncAllowedChecker.SyncInfo(it, Optional.ofNullable(viewSynchronizationType), true))
                .collect(ImmutableList.toImmutableList());
        Supplier<ImmutableList<Long>> syncIds = ImmutableList::of;
        final String inputSyncIds = schedulersForm.getSyncIds();
        if (inputSyncIds != null) {
            // "12,34" becomes [12, 34]. A blank or spaced entry, as in "12,,34" or "12, 34", makes
            // parseLong throw NumberFormatException. A null value leaves the empty list.
            syncIds = () -> Arrays.stream(inputSyncIds.split(",")).map(Long::parseLong).collect(
                    ImmutableList.toImmutableList());
        }
        // Only a SUPPORTED result allows diff; every other result disallows it.
        final boolean diffSyncAllowed = fullLoadUsesDiff || diffSyncAllowedChecker.check(syncInfos.get(),
                syncIds.get()) == DiffSyncAllowedChecker.CheckResult.SUPPORTED;
        return LoadExecutionType.getFullLoadValues(
                licenseService.getActiveLicenseType(), viewSynchronizationType, workflow, diffSyncAllowed);
    }

    /**
     * Exposes the main form's validator to the view as CLIENT_VALIDATOR. It is null when none is
     * registered under that name.
     */
    protected void initSchedulerValidator(ModelMap model) {
        model.addAttribute("CLIENT_VALIDATOR", getValidator(getValidatorName()));
    }

    /**
     * Acts only for ARCHIVE or ARCHIVE_ATTACHMENT types. A missing incremental form is created and
     * attached, and MONTHLY is set only when no scheduler type was chosen, so an existing choice
     * is kept.
     */
    private void initDefaultSynchronizationType(Set<SnowEntityDefinitionType> types, SchedulersForm schedulersForm) {
        if (!types.contains(SnowEntityDefinitionType.ARCHIVE) && !types.contains(SnowEntityDefinitionType.ARCHIVE_ATTACHMENT)) {
            return;
        }

        SchedulerForm incrementalScheduler = schedulersForm.getIncrementalSchedulerForm();
        if (incrementalScheduler == null || incrementalScheduler.getSchedulerType() == null) {
            if (incrementalScheduler == null) {
                incrementalScheduler = new SchedulerForm();
                schedulersForm.setIncrementalSchedulerForm(incrementalScheduler);
            }
            incrementalScheduler.setSchedulerType(SchedulerDefinitionType.MONTHLY);
        }
    }
}
