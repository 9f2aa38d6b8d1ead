/*
 * Spring MVC controller that shows the SQL for creating a database view in the mirror database
 * selected in the session. It fetches the view definition by name through SncService and checks
 * which of the view's tables already exist in that database. It then asks the view generator for
 * the CREATE VIEW statement in the database's dialect. Finally it warns about where-clause columns
 * the generator reports as unknown.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.view.ViewGenerator;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.SqlViewTable;
import com.lordeTia.ws.SncService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Controller
@Breadcrumb(key = "breadcrumb.synchronization.generateSqlView", parent = ListSynchronizationsController.class)
public class SqlViewController {

    @Autowired
    private SncService sncService;

    @Autowired
    private ViewGenerator viewGenerator;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @RequestMapping(value = "/synchronization/sqlView/{viewName}")
    public String showPage(@PathVariable String viewName, ModelMap model) {
        // mirrorDbId is read from the HTTP session scope. The cast yields null when the session
        // does not hold that attribute.
        Long mirrorDbId = (Long) RequestContextHolder.getRequestAttributes().getAttribute("mirrorDbId", RequestAttributes.SCOPE_SESSION);
        View view = sncService.findView(viewName);
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();

        List<SqlViewTable> tablesInvolved = new ArrayList<>();
        // Each table included in the view becomes one row, flagged by whether a table of that name
        // exists in the mirror database.
        for (TableOfView table : view.getTablesIncluded()) {
            tablesInvolved.add(new SqlViewTable(table.getName(), mirrorDatabaseService.tableExists(table.getName())));
        }

        model.addAttribute("sql", viewGenerator.generateCreateViewSql(view, mirrorDatabaseWrapper.getDialect()));
        model.addAttribute("tablesInvolved", tablesInvolved);

        List<String> unknownColumns = viewGenerator.findUnknownColumnsInWhereClause(view);
        // Unknown column names are joined with a comma and a space, so [a, b] becomes the single
        // message argument "a, b". The warning goes to the message context rather than the model,
        // and the page renders either way.
        if (!unknownColumns.isEmpty()) {
            MessageContextHolder.getMessageContext().addWarning("application.sqlView.missingColumnsInView", new Object[]{StringUtilsExtension.join(unknownColumns, ", ")});
        }

        return "sqlView";
    }
}
