/*
 * Backs the settings step of bulk synchronization creation, where one set of settings is chosen
 * for several objects picked in an earlier step and read from the bulkCreateForm session
 * attribute. After construction it resolves the settings service and controller support for the
 * subclass's snow object type through the strategy, running as the background user. Each request
 * starts from a form restored from session or built with defaults, and init fills the page model.
 * A valid save stores the form in session and redirects to the scheduler step. Subclasses supply
 * the object type and field states, and may override the other hooks.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.dozer.TagEntityPropertyEditor;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.export.duplication.DuplicationInput;
import com.lordeTia.service.export.duplication.DuplicationInputList;
import com.lordeTia.service.export.duplication.DuplicationResolver;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.web.synchronization.controllerSupport.AvailableDeleteTypes;
import com.lordeTia.web.synchronization.controllerSupport.EndpointVisibility;
import com.lordeTia.web.synchronization.controllerSupport.FormToEntityType;
import com.lordeTia.web.synchronization.controllerSupport.SynchronizationControllerSupport;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.utils.ParamUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

public abstract class AbstractCreateBulkSynchronizationSettingsController extends AbstractSynchronizationController {

    protected static final String BULK_SYNC_SETTINGS_VIEW_NAME = "synchronizationSettingsBulk";

    protected static final String PAGE_URL_BULK_SCHEDULER = "/synchronization/create/scheduler/bulk";

    protected static final String BACK_URL = "/synchronization/create/bulk";

    protected static final String VALIDATOR_NAME = "bulkSynchronizationSettingsValidator";

    /**
     * Decides from the per-object default names and mirror targets whether the bulk selection has
     * duplicates.
     */
    @Autowired
    private DuplicationResolver duplicationResolver;

	@Autowired
	@Qualifier("servletContextStrategy")
	protected Strategy strategy;

    // Looked up through the strategy for the snow object type
    protected SynchronizationControllerSupport syncControllerSupport;

    /**
     * Set in init() after construction, like syncControllerSupport; null until then.
     */
    protected SynchronizationSettingsService syncSettingsService;

    @Autowired
	protected AvailableDeleteTypes availableDeleteTypes;

	@Autowired
	protected MirrorDbService mirrorDbService;

	@Autowired
	protected MirrorDatabases mirrorDatabases;

	@Autowired
	private TagService tagService;

    @Autowired
    private TagEntityPropertyEditor tagEntityPropertyEditor;

	@Autowired
	private EndpointVisibility endpointVisibility;

	@Autowired
	private FormToEntityType formToEntityType;

    /**
     * Registers the tag property editor so request values for TagEntity fields are converted
     * through it when the settings form is bound.
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(TagEntity.class, tagEntityPropertyEditor);
    }

    protected abstract String getDeleteTypeState(BulkSynchronizationSettingsForm settingsForm);

    protected abstract String getViewSynchronizationTypeState();

    /**
     * Columns are shown read-only unless a subclass overrides this; init passes the value as
     * columnsState.
     */
    protected String getColumnsState() {
        return "readonly";
    }

    protected Rotation[] getRotations() {
        return Rotation.getUserSelectionValues();
      }

    protected String getReferenceFieldTypeState(BulkSynchronizationSettingsForm settingsForm) {
        return "enabled";
    }

    /**
     * Bulk creation does not allow setting the "retentionPeriod". Subclasses may override this.
     */
    protected String getRetentionPeriodState() {
        return "removed";
    }

    protected String getFormatState() {
        return "removed";
    }

    /**
     * Can be overridden in subclasses. Defaults to the delete types available for the snow object type.
     * @param currentDeleteType The DeleteType currently set
     * @param dbId The id of the mirror database
     * @return The DeleteTypes offered in the drop-down
     */
    protected List<DeleteType> getDeleteTypes(DeleteType currentDeleteType, Long dbId) {
      return availableDeleteTypes.get(getSnowObjectType(), currentDeleteType, dbId);
    }

    protected abstract SnowEntityDefinitionType getSnowObjectType();

    protected String getValidatorName() {
    	return VALIDATOR_NAME;
    }

    protected String getSnowObjectKey() {
    	return getSnowObjectType().getCode();
    }

    /**
     * Fills the page model; initObjectSpecificFormFields runs first so that a missing mirror
     * database id gets its default before the delete types are looked up for it.
     */
    public void init(BulkSynchronizationSettingsForm form, ModelMap model) {
		initObjectSpecificFormFields(form);
		model.addAttribute("deleteTypeItems", getDeleteTypes(form.getDeleteType(), form.getMirrorDbId()));
		model.addAttribute("deleteTypeState", getDeleteTypeState(form));
		// Bulk creation offers only the FULL synchronization type, which matches the default set
		// in bulkSettingsForm.
		model.addAttribute("viewSynchronizationTypes", new ViewSynchronizationType[]{ViewSynchronizationType.FULL});
		model.addAttribute("synchronizationTypeState", getViewSynchronizationTypeState());
		model.addAttribute("inheritedColumnsCheckboxState", syncControllerSupport.getIncludeInheritedColumnsState(form.getFormat(), null));
		model.addAttribute("columnsState", getColumnsState());
		model.addAttribute("rotations", getRotations());
		model.addAttribute("retentionPeriodState", getRetentionPeriodState());
		model.addAttribute("formats", BackupFormat.values());
		syncControllerSupport.setModelOfSettingsPage(model, getSnowObjectType(), form.getFormat(), Optional.empty());
      	model.addAttribute("tags", getConfiguredTags());
		model.addAttribute("viewType", "createView");
      	model.addAttribute("backUrl", getBackUrl());

		//query the object names to display them in the info text of the settings page
	    BulkCreateForm bulkCreateForm = getSessionAttr("bulkCreateForm");
		if (bulkCreateForm != null) {
			model.addAttribute("objectNames", StringUtils.join(bulkCreateForm.getSelectedObjects(), ", "));
		}

		// One duplication input per selected object, carrying its name, its default
		// synchronization and mirror table names, and the mirror target resolved from the bulk
		// form's database and file system ids, the same for every object.
		DuplicationInputList duplicationInputs = new DuplicationInputList(bulkCreateForm.getSelectedObjects().size());
		for (String name: bulkCreateForm.getSelectedObjects()) {
			MirrorDbInfo mirrorDbInfo = mirrorDatabases.findMirrorInfoOrPrimary(bulkCreateForm.getMirrorDbId(), bulkCreateForm.getMirrorFsId());
			duplicationInputs.add(new DuplicationInput(
					name,
					syncSettingsService.getDefaultSynchronizationName(name),
					syncSettingsService.getDefaultMirrorTableName(name),
					mirrorDbInfo));
		}

		// When names clash, a warning is queued and the user may choose to ignore or rename the
		// duplicates; the flag is also exposed as hasDuplicateNames.
		boolean hasDuplicateNames = duplicationResolver.hasDuplicateNames(duplicationInputs);
		model.addAttribute("hasDuplicateNames", hasDuplicateNames);
		 if (hasDuplicateNames) {
			MessageContextHolder.getMessageContext().addWarning("application.bulkSettingsForm.duplicates.explanation");

		 	  CreateBulkDupliceResolutionType[] types = {
				CreateBulkDupliceResolutionType.IGNORE,
				CreateBulkDupliceResolutionType.RENAME
			  };
			  model.addAttribute("availableResolutionTypes", types);
		}
		// The endpoint-related model entries depend on the entity type derived from the chosen
		// workflow and resource type, plus the data format.
		endpointVisibility.setupModelForCreateSettingsPage(model, formToEntityType.getEntityType(bulkCreateForm.getWorkflow(), bulkCreateForm.getResourceType()), bulkCreateForm.getDataFormat() );
    }

    /**
     * Supplies the form before each handler of this controller. A form stored in session by an
     * earlier save is returned once and removed, so the next request starts from defaults: the
     * object type's default delete type or null, the default for inherited columns, IGNORE for
     * duplicates and FULL synchronization.
     */
    @ModelAttribute("bulkSynchronizationSettingsForm")
    public BulkSynchronizationSettingsForm bulkSettingsForm() {
        BulkSynchronizationSettingsForm bulkSettingsForm = getSessionAttr("bulkSettingsForm");

        if (bulkSettingsForm != null) {
            removeSessionAttr("bulkSettingsForm");
            return bulkSettingsForm;
        }

        BulkSynchronizationSettingsForm form = new BulkSynchronizationSettingsForm();
        form.setDeleteType(syncControllerSupport.getDefaultDeleteType(getSnowObjectType()).orElse(null));
        form.setIncludeInheritedColumns(syncControllerSupport.getDefaultIncludeInheritedColumns());
        form.setDuplicationResolutionType(CreateBulkDupliceResolutionType.IGNORE);
        form.setSynchronizationType(ViewSynchronizationType.FULL);
		initObjectSpecificFormFields(form);
        return form;
	}

	/**
	 * Fills only a missing mirror database id, using the primary database or file system id, and
	 * keeps any id already chosen.
	 */
	protected void initObjectSpecificFormFields(BulkSynchronizationSettingsForm settingsForm) {
        if (settingsForm.getMirrorDbId() == null) {
        	settingsForm.setMirrorDbId(mirrorDatabases.findPrimaryDbOrFsId());
		}
    }

    /**
     * With no method or params given, this mapping handles the requests the save mapping does not
     * match.
     */
    @RequestMapping
    public String showPage(@ModelAttribute("bulkSynchronizationSettingsForm") BulkSynchronizationSettingsForm form, ModelMap model) {
        init(form, model);
        return BULK_SYNC_SETTINGS_VIEW_NAME;
    }

    /**
     * The unannotated form parameter is bound as the model attribute named after its type,
     * bulkSynchronizationSettingsForm, so request values are applied to the instance that
     * bulkSettingsForm supplies.
     */
    @PostMapping(params = "action=save")
    public String save(BulkSynchronizationSettingsForm form, BindingResult bindingResult, ModelMap model) {
		BulkCreateForm bulkCreateForm = getSessionAttr("bulkCreateForm");
		// The mirror targets come from the earlier bulk step, overriding any submitted value,
		// before beforeSave and validation see the form.
		form.setMirrorDbId(bulkCreateForm.getMirrorDbId());
		form.setMirrorFsId(bulkCreateForm.getMirrorFsId());

		beforeSave(form);

        Validator validator = getValidator(getValidatorName());
		validator.validate(form, bindingResult);
		// On errors the page is rendered again directly, with the model rebuilt by init, so the
		// binding errors stay visible.
		if (bindingResult.hasErrors()) {
			init(form, model);
			return BULK_SYNC_SETTINGS_VIEW_NAME;
		}

		// The valid form is kept in session for the scheduler step; while it stays there,
		// bulkSettingsForm returns it to the next request here and removes it.
		setSessionAttr("bulkSettingsForm", form);
		return "redirect:" + PAGE_URL_BULK_SCHEDULER;
    }

	/**
	 * Hook run after the mirror ids are copied and before validation; it does nothing by default.
	 */
	protected void beforeSave(BulkSynchronizationSettingsForm form) {

	}

	/**
	 * Runs once after injection; the strategy lookups are wrapped in the background user callback
	 * and must finish before any handler uses syncSettingsService or syncControllerSupport.
	 */
	@PostConstruct
	public void init() {
        new RunAsBackgroundUserCallback().run( () -> {
			syncSettingsService = strategy.find(getSnowObjectType(), SynchronizationSettingsService.class);
			syncControllerSupport = strategy.find(getSnowObjectType(), SynchronizationControllerSupport.class);
        });
	}

    private List<TagEntity> getConfiguredTags() {
        return tagService.loadAll().stream().toList();
    }

    /**
     * Builds the link back to the object selection step from BACK_URL plus the workflow and
     * dataFormat of the bulkCreateForm session attribute.
     */
    public String getBackUrl() {
        BulkCreateForm bulkCreateForm = getSessionAttr("bulkCreateForm");
        return BACK_URL + ParamUtils.createParams(
                "workflow", bulkCreateForm.getWorkflow(),
                "dataFormat", bulkCreateForm.getDataFormat()
        );
    }
}
