/*
 * A list of CreateSyncFormsHolder entries with views that pull one kind of form out of every
 * entry, in list order, and that group the selected object names by entity type.
 */
package com.lordeTia.service.export.dto;

import com.google.common.collect.Maps;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A helper class for looking into the list of {@link CreateSyncFormsHolder} objects
 */
public class CreateSynchronizationFormsHolders extends ArrayList<CreateSyncFormsHolder> {

    /**
     * Every entity type gets an entry, possibly empty, so callers never see a missing key; holders
     * whose main form or selected object is null are skipped. Two holders selecting "incident" and
     * "problem" under the same type give that type [incident, problem]. A selected object whose
     * entity type is null makes get return null and the add throw.
     */
    public Map<SnowEntityDefinitionType, List<String>> getObjectNames() {
        SnowEntityDefinitionType[] values = SnowEntityDefinitionType.values();
        HashMap<SnowEntityDefinitionType, List<String>> names = Maps.newHashMapWithExpectedSize(values.length);
        for (SnowEntityDefinitionType entityDefinitionType : values) {
            names.put(entityDefinitionType, new LinkedList<>());
        }
        for (CreateSyncFormsHolder createSyncFormsHolder : this) {
            CreateSynchronizationForm form = createSyncFormsHolder.getSynchronizationForm();
            if (form != null && form.getSelectedObject() != null) {
                names.get(form.getEntityType()).add(form.getSelectedObject());
            }
        }
        return names;
    }

    /**
     * Stream.toList makes the result unmodifiable while keeping null forms, unlike the mutable
     * list built by getSettingsForms.
     */
    public List<CreateSynchronizationForm> getCreateForms() {
        return this.stream().map(CreateSyncFormsHolder::getSynchronizationForm).toList();
    }

    public List<SynchronizationSettingsForm> getSettingsForms() {
        List<SynchronizationSettingsForm> settingsForms = new ArrayList<>(this.size());
        for (CreateSyncFormsHolder createSyncFormsHolder : this) {
            settingsForms.add(createSyncFormsHolder.getSettingsForm());
        }
        return settingsForms;
    }


}
