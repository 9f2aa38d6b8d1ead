/*
 * Turns a view definition into dialect-specific CREATE VIEW SQL and finds where-clause columns the
 * view cannot resolve. For each included table it builds a CreateViewTable carrying the name, the
 * prefix, the join-condition tokens from WhereClauseLexer and the outer-join flag. Its columns
 * come from the mirror table of an existing synchronization or, failing that, from the view
 * definition after name restriction. The assembled list, in the view's table order, is handed to
 * the dialect for formatting.
 */
package com.lordeTia.service.view;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.view.CreateViewTable;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;
import com.lordeTia.util.MirrorColumnUtils;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generates database views joining several tables.
 */
@Component
public class ViewGeneratorImpl implements ViewGenerator
{
    @Autowired
    private WhereClauseLexer whereClauseLexer;

    @Autowired
    @Qualifier("serviceNowColumnNameRestrictorImpl")
    private ServiceNowColumnNameRestrictor serviceNowColumnNameRestrictor;

    @Autowired
    private SynchronizationDao syncDao;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Override
    @Transactional
    public String generateCreateViewSql(View view, Dialect dialect)
    {
        TableOfViewList tablesIncluded = view.getTablesIncluded();

        // One batch lookup covers all included tables; keys are the table names that have a
        // synchronization, and values are the ids later passed to findById.
        Map<String, Long> mirrorTables = syncDao.findByMirrorTableNames(tablesIncluded.getNames());

        List<CreateViewTable> tables = new ArrayList<>(tablesIncluded.size());
        for (TableOfView table : tablesIncluded) {
            CreateViewTable createViewTable = new CreateViewTable();
            createViewTable.setName(table.getName());
            createViewTable.setPrefix(table.getPrefix());
            // A null where clause yields an empty token list.
            createViewTable.setJoinTokens(this.whereClauseLexer.getTokens(table.getWhereClause()));
            createViewTable.setLeftOuterJoin(table.isLeftOuterJoin());

            // if a sync exists, then take the mirror tables regular columns - otherwise take the columns of the view definition
            if (mirrorTables.containsKey(table.getName())) {
                SynchronizationEntity sync = syncDao.findById(mirrorTables.get(table.getName()));

                // Mirror columns come from the sync itself, so the view's own column list for this
                // table is ignored here.
                MirrorColumns mirrorColumns = mirrorColumnUtils.createMirrorColumns(sync);
                createViewTable.setColumns(mirrorColumns.getColumnNames());
            } else {
                StringList columnNames = table.getColumns().getColumnNames();
                // restrict returns a map, and only its values are kept for the column list used in
                // the view.
                StringList restricted = new ArrayListStringStringList(serviceNowColumnNameRestrictor.restrict(columnNames).values());
                // For a table with prefix inc, the argument passed is inc_.
                createViewTable.setColumns(restricted.getWithoutPrefix(table.getPrefix() + "_"));
            }

            tables.add(createViewTable);
        }

        return dialect.formatCreateView(view.getName(), tables);
    }

    @Override
    public List<String> findUnknownColumnsInWhereClause(View view)
    {
        List<String> list = new LinkedList<>();

        for (TableOfView table : view.getTablesIncluded()) {
            for (Token token : this.whereClauseLexer.getTokens(table.getWhereClause())) {
                // A column counts as known if any included table has it, not only the table whose
                // clause mentions it; a repeated unknown name is added once per occurrence.
                if (TokenType.COLUMN == token.getType() && !view.getTablesIncluded().containsColumn(token.getValue())) {
                    list.add(token.getValue());
                }
            }
        }

        return list;
    }
}
