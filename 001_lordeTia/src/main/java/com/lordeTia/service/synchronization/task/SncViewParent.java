package com.lordeTia.service.synchronization.task;

import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.LordeTiaException;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Strategy that will fetch all tables that are assigned to the {@link View}.
 */
@Service
public class SncViewParent implements SncObjectParent<View> {

    @Autowired
    private SncTableService sncTableService;

    @Override
    public List<String> getTableNamesIncludingParents(View view, String objectName) {
        Assert.notNull(view, "A view must be specified.");
        Assert.notNull(objectName, "Name of the object must be specified.");
        // The LinkedHashSet drops parents shared by several tables and keeps first-seen order. Two
        // tables extending task list task once.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // the object is the view itself, so parents of all its included tables are collected
        if (objectName.equalsIgnoreCase(view.getName())) {
            for (TableOfView tableOfView : view.getTablesIncluded()) {
                // One ServiceNow lookup is made per included table.
                Table table = sncTableService.getSncObject(tableOfView.getName());
                names.addAll(table.getNamesIncludingParents());
            }
        } else {
            // otherwise an object name is a name of a table configured for a view
            TableOfView tableOfView = view.getTablesIncluded().getTableByName(objectName);
            // A name that is neither the view nor one of its tables is an error, not an empty
            // list.
            if (tableOfView == null) {
                throw new LordeTiaException("Failed to find a table: " + objectName + " in a view " + view.getName());
            }
            Table table = sncTableService.getSncObject(objectName);
            names.addAll(table.getNamesIncludingParents());
        }
        return new LinkedList<>(names);
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof View;
    }
}
