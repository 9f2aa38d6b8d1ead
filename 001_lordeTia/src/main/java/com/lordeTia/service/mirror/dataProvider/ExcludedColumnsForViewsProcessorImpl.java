/*
 * Builds the set of excluded column names for a view. For each table in the view, the column names
 * are taken, plus "dv_" display-value names when the reference type is BOTH. These names are
 * mapped through the column-name restrictor, and the restricted name of each one listed in
 * excludeColumns is kept.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.SncService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ExcludedColumnsForViewsProcessorImpl implements ExcludedColumnsForViewsProcessor {

    @Autowired
    private SncService sncService;

    @Autowired
    @Qualifier("serviceNowColumnNameRestrictorImpl")
    private ServiceNowColumnNameRestrictor serviceNowColumnNameRestrictor;

    @Override
    public Set<String> prepareExcludedColumns(
        String tableName,
        ReferenceFieldType referenceFieldType,
        Collection<String> excludeColumns
    ) {
        // The view is looked up by tableName, so tableName must name a view.
        View view = sncService.findView(tableName);
        // A TreeSet keeps the result sorted and drops duplicates when several tables share an
        // excluded column.
        Set<String> excludeColumnsSet = new TreeSet<>();
        for (TableOfView tableOfView : view.getTablesIncluded()) {
            StringList namesUnrestricted = tableOfView.getColumns().getColumnNames();
            // With BOTH, display-value columns also appear as "dv_<name>", e.g. caller_id adds
            // dv_caller_id, so such names can be excluded too.
            if (referenceFieldType == ReferenceFieldType.BOTH) {
                for (String name : tableOfView.getColumns().getColumnsWithDisplayValue().getColumnNames()) {
                    namesUnrestricted.add("dv_" + name);
                }
            }

            LinkedHashMap<String, String> restricted = serviceNowColumnNameRestrictor.restrict(namesUnrestricted);
            for (String nameUnrestricted : namesUnrestricted) {
                if (excludeColumns.contains(nameUnrestricted)) {
                    String restrictedName = restricted.get(nameUnrestricted);
                    // Names that the restrictor maps to no restricted name are skipped rather than
                    // added as null.
                    if (restrictedName == null) continue;
                    excludeColumnsSet.add(restrictedName);
                }
            }
        }
        return excludeColumnsSet;
    }

}
