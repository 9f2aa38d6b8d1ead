/*
 * Declares creation of view SQL and checks of join where clauses; callers need the
 * synchronization-manage role for every method.
 */
package com.lordeTia.service.view;

import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.dialect.Dialect;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Generates database views joining several tables.
 */
@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
public interface ViewGenerator
{
    public String generateCreateViewSql(View view, Dialect dialect);

    public List<String> findUnknownColumnsInWhereClause(View view);
}
