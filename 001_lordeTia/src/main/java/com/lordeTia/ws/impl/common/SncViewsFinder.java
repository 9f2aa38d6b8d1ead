/*
 * Resolves ServiceNow database views by name. findViews checks the cache and sends only the
 * missing names to ServiceNow. There it reads the views, their joined tables and their per-table
 * fields. It then asks SncTablesFinder for the joined tables' metadata. Each table of a view
 * receives that table's columns, narrowed to the view's field list when one exists, with sys_id
 * added. The columns are then prefixed with the table's prefix in the view. Cached and fetched
 * views are cached together before returning.
 */
package com.lordeTia.ws.impl.common;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.ViewFieldList;
import com.lordeTia.dto.snc.ViewFields;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.SncWebServiceViewsNotExistException;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SncViewsFinder {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired private CacheService cacheService;
    @Autowired private SncTablesFinder sncTablesFinder;
    @Value("${lordeTia.table.sys_db_view.filter:}")
    private String sysDbViewFilter;

    public SncViewsFinder(CacheService cacheService, SncTablesFinder sncTablesFinder) {
        this.cacheService = cacheService;
        this.sncTablesFinder = sncTablesFinder;
    }

    public View findView(String name, TableAccess tableAccess) {
        Assert.hasLength(name, "View 'name' must contain at least one character.");
        ViewList views = findViews(Collections.singletonList(name), tableAccess);
        // An empty result becomes a not-exist error here, which covers the case where the config
        // skipped the missing view.
        if (views.isEmpty()) throw new SncWebServiceViewsNotExistException(Collections.singletonList(name));
        if (views.size() > 1) throw new LordeTiaException("Found " + views.size() + " views but exactly one (" + name + ") was expected.");
        return views.getFirst();
    }

    public ViewList findViews(List<String> names, TableAccess tableAccess) {
        return findViews(names, new FindSncObjectConfig(), tableAccess);
    }

    public ViewList findViews(List<String> names, FindSncObjectConfig config, TableAccess tableAccess) {
        config.getCallback().start();
        ViewList views = new ViewList(cacheService.getViews(names));
        ImmutableList<String> missingNames = views.findMissingNames(names);
        // Only names absent from the cache are fetched, and the merged list is cached either way.
        boolean servedFromCache = missingNames.isEmpty();
        if (! servedFromCache) {
            views.addAll(findViewsFromServiceNow(missingNames, config, tableAccess));
        }
        cacheService.cacheViews(views);
        config.getCallback().end(servedFromCache);
        return views;
    }

    private ViewList findViewsFromServiceNow(ImmutableList<String> names, FindSncObjectConfig config, TableAccess tableAccess) {
        ViewList views = getViewFromSysDbView(names, tableAccess);
        ImmutableList<String> missing = views.findMissingNames(names);
        // Views reuse the table flag for skipping names that do not exist in ServiceNow.
        if (! missing.isEmpty() && ! config.isSkipNotExistingTables()) {
            throw new SncWebServiceViewsNotExistException(missing);
        }

        views.setTablesIncluded(getViewTables(views.getSysIds(), tableAccess));
        // Fields are fetched by the sys_ids of the view's tables, so the field lists below are
        // keyed by each table-of-view sys_id, not by view sys_id.
        ViewFields fields = getViewTableFields(views.getTablesIncluded().getSysIds(), tableAccess);
        TableList tables = sncTablesFinder
                .findTables(views.getTablesIncluded().getUniqueNames(), config, tableAccess);
        for (TableOfView tableOfView : views.getTablesIncluded()) {
            logger.debug("Processing tableOfView: {}", tableOfView.getName());
            Table table = tables.findByName(tableOfView.getName());
            if (table == null) {
                logger.info("Not setting columns for table of view {} because it was not found.",
                        tableOfView.getName());
                continue;
            }
            // A table of the view with no field rows gets an empty field list, which makes it take
            // all of its columns.
            ViewFields fieldsOfThisTableOfView = new ViewFields(fields.getViewSysIdToViewFieldListMap()
                    .getOrDefault(tableOfView.getSysId(), new ViewFieldList()));
            // Prefixing and identifiers are applied to the list returned by deepCopy rather than
            // to the table's own column list.
            TableColumnList allTableColumns = table.getColumnsIncludingInherited().deepCopy();
            if (logger.isDebugEnabled()) {
                logger.debug("Columns from table:");
                for (TableColumn allTableColumn : allTableColumns) {
                    logger.debug("{}={}", allTableColumn.getColumnName(), allTableColumn.getSysId());
                }
            }
            TableColumnList filteredTableColumns;
            if (! fieldsOfThisTableOfView.hasViewFields(table.getName())) {
                filteredTableColumns = allTableColumns;
            } else {
                List<String> fieldNames = fieldsOfThisTableOfView.getViewFields(table.getName()).getNames();
                // The field name list is changed in place, so getNames must return a modifiable
                // list.
                addSysIdColumnIfMissing(fieldNames);
                filteredTableColumns = allTableColumns.getColumns(fieldNames);
            }
            // The prefix is passed with an underscore appended, so a prefix of inc is passed as
            // inc_.
            filteredTableColumns.prefixTableColumns(tableOfView.getPrefix() + "_");
            filteredTableColumns.addColumnIdentifiers(tableOfView.getPrefix());
            tableOfView.getColumns().addAll(filteredTableColumns);
        }

        return views;
    }

    private void addSysIdColumnIfMissing(List<String> fieldNames) {
        String sysIdColumn = "sys_id";
        // Ensures sys_id is always among the selected columns, even when the view fields leave it
        // out.
        if (! fieldNames.contains(sysIdColumn)) {
            fieldNames.add(sysIdColumn);
        }
    }

    private ViewList getViewFromSysDbView(List<String> names, TableAccess tableAccess) {
        SncEncodedQuery query = SncEncodedQuery.fieldIn("name", names);
        return tableAccess.getViewsFromSysDbView(query);
    }

    private TableOfViewList getViewTables(List<String> viewSysIds, TableAccess tableAccess) {
        SncEncodedQuery query = SncEncodedQuery.fieldIn("view", viewSysIds);
        // The configured filter is appended only when it is non-null.
        if (sysDbViewFilter != null) {
            query.andAppend(sysDbViewFilter);
        }
        return tableAccess.getTablesOfViewFromViewTable(query);
    }

    private ViewFields getViewTableFields(List<String> sysIds, TableAccess tableAccess) {
        SncEncodedQuery query = SncEncodedQuery.fieldIn("view_table", sysIds);
        return new ViewFields(tableAccess.getViewFieldsFromViewTable(query));
    }
}
