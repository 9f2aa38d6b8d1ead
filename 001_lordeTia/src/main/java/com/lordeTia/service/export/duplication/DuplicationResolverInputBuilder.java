/*
 * Turns parallel lists of create and settings forms into a DuplicationInputList, with one input
 * per create form in list order. from stores the lists and the mirror database lookup and returns
 * the builder, so build must come after it.
 */
package com.lordeTia.service.export.duplication;

import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

public class DuplicationResolverInputBuilder {

    private List<CreateSynchronizationForm> createForms;

    private List<SynchronizationSettingsForm> settingsForms;

    private MirrorDatabases mirrorDatabases;

    public DuplicationResolverInputBuilder from(List<CreateSynchronizationForm> createFroms,
                                                List<SynchronizationSettingsForm> settingsForms,
                                                MirrorDatabases mirrorDatabases) {
        // Stores the references, not copies, so later changes to the lists show up in build.
        this.createForms = createFroms;
        this.settingsForms = settingsForms;
        this.mirrorDatabases = mirrorDatabases;

        return this;
    }

    public DuplicationInputList build() {
        DuplicationInputList duplicationInputs = new DuplicationInputList(createForms.size());

        for (int i = 0; i < createForms.size(); i++) {
            CreateSynchronizationForm createForm = createForms.get(i);
            // Entry i of settingsForms must describe the same object as entry i of createForms. A
            // shorter settings list throws IndexOutOfBoundsException.
            SynchronizationSettingsForm settingsForm = settingsForms.get(i);

            MirrorDbInfo mirrorDbInfo = mirrorDatabases.findMirrorInfoOrPrimary(createForm.getMirrorDbId(), 
                    createForm.getMirrorFsId());
            
            DuplicationInput input = new DuplicationInput(createForm.getSelectedObject(),
                settingsForm.getSynchronizationName(), settingsForm.getMirrorTableName(),
                mirrorDbInfo);

            duplicationInputs.add(input);

        }


        return duplicationInputs;

    }
}
