/*
 * A JSON-bound record of one table that takes part in a database view. It holds the row's sys_id,
 * the table name, a variable prefix, the view's sys_id (read through
 * ValueFromDetailsJsonDeserializer), a where clause, a left-join flag and an order, together with
 * the columns collected for the table. The prefix also produces the name of the table's sys_id
 * column.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.ws.impl.rest.json.deserializers.ValueFromDetailsJsonDeserializer;

import tools.jackson.databind.annotation.JsonDeserialize;

public class TableOfView implements SysIdAware {

    /**
     * Starts empty so that addColumn works right after construction; setColumns replaces the list
     * wholesale.
     */
    private TableColumnList columns = new TableColumnList();

    /**
     * The JSON "sys_id" lands here, and getSysId returns it as this object's sys_id.
     */
    @JsonProperty("sys_id")
    private String sysIdOfSysDbView;

    @JsonProperty("table")
    private String name;

    @JsonProperty("variable_prefix")
    private String prefix;

    @JsonProperty("view")
    @JsonDeserialize(using = ValueFromDetailsJsonDeserializer.class)
    private String viewSysId;

    @JsonProperty("where_clause")
    private String whereClause;

    @JsonProperty("left_join")
    private Boolean leftOuterJoin;

    /**
     * Has no JsonProperty, so it binds through its getter and setter under the name "order".
     */
    private Integer order;

    public TableOfView() {
    }

    /**
     * Leaves viewSysId and leftOuterJoin null and the column list empty.
     */
    public TableOfView( final String sysIdOfSysDbView, final String tableName, final String prefix, final String whereClause, final Integer order) {
        this.sysIdOfSysDbView = sysIdOfSysDbView;
        this.name = tableName;
        this.prefix = prefix;
        this.whereClause = whereClause;
        this.order = order;
    }

    @Override
    public String getSysId() {
        return sysIdOfSysDbView;
    }

    public String getSysIdOfSysDbView() {
        return sysIdOfSysDbView;
    }

    public void setSysIdOfSysDbView(final String sysIdOfSysDbView) {
        this.sysIdOfSysDbView = sysIdOfSysDbView;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(final String whereClause) {
        this.whereClause = whereClause;
    }

    public TableColumnList getColumns() {
        return columns;
    }

    public void setColumns(final TableColumnList columns) {
        this.columns = columns;
    }

    public void addColumn(final TableColumn column) {
        columns.add(column);
    }

    /**
     * A boxed Boolean, so it is null when the JSON lacks "left_join"; callers that unbox it must
     * handle that.
     */
    public Boolean isLeftOuterJoin() {
        return leftOuterJoin;
    }

    public void setLeftOuterJoin(final Boolean leftOuterJoin) {
        this.leftOuterJoin = leftOuterJoin;
    }

    public String getSysIdColumnName() {
        // Prefix "inc" gives "inc_sys_id"; a null prefix gives "null_sys_id".
        return prefix + "_sys_id";
    }

    public String getViewSysId() {
        return viewSysId;
    }

    public void setViewSysId(final String viewSysId) {
        this.viewSysId = viewSysId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(final Integer order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // Shows only the table name, or "null" when there is none.
        return String.format("%s", name);
    }
}
