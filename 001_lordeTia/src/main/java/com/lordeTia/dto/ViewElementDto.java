/*
 * View variant of the element data that also lists the table elements it includes, keeping the
 * list it is given.
 */
package com.lordeTia.dto;

import java.util.List;

public class ViewElementDto extends AbstractElementDto {

    private List<TableElementDto> tablesIncluded;

    public List<TableElementDto> getTablesIncluded() {
        return tablesIncluded;
    }

    public void setTablesIncluded(List<TableElementDto> tablesIncluded) {
        this.tablesIncluded = tablesIncluded;
    }

}
