/*
 * Declares theme-changing operations; every call requires the theme-manage role through the
 * interface-level PreAuthorize check.
 */
package com.lordeTia.service.themes;

import org.springframework.security.access.prepost.PreAuthorize;

@PreAuthorize("hasRole('ROLE_PERMISSION_THEME_MANAGE')")
public interface ThemeService
{
    public void createOrUpdateProperties(String themeColor, String logoAfterText);

    public void restoreDefault();
}
