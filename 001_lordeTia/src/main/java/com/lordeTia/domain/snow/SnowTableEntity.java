package com.lordeTia.domain.snow;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * SnowTableEntity stores a single table definition. SnowViewEntity stores
 * multiple tables.
 *
 */
@Entity(name = "snowTable")         // stored in the snowTable table shared by all SnowObjectEntity subclasses
@DiscriminatorValue("table")        // value of the type discriminator column for this entity
public class SnowTableEntity extends AbstractSnowTableEntity {

    /**
     * Joins prefix and column name. For example, prefix "inc" with "number" gives "inc_number".
     */
    public static final String PREFIX_COLUMN_NAME_SEPARATOR = "_";

    /**
     * Prefix of the column names; null if the table has none.
     */
    private String prefix;
    /**
     * Order of the table in a view.
     */
    private Integer orderInView;

    public SnowTableEntity() {
    }

    /**
     * Leaves prefix and orderInView null. They are set separately when the table joins a view.
     */
    public SnowTableEntity(final String name, final String sysId, final DataFormat dataFormat) {
        super.setName(name);
        super.setSysId(sysId);
        super.setDataFormat(dataFormat);
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public Integer getOrderInView() {
        return orderInView;
    }

    public void setOrderInView(final Integer orderInView) {
        this.orderInView = orderInView;
    }

    /**
     * Adds table prefix to columnName if exists.
     */
    public String getPrefixedColumnName(final String columnName) {
        String prefixedColumnName;
        // Without a prefix the name passes through unchanged, so "number" stays "number".
        if (prefix != null) {
            prefixedColumnName = prefix + PREFIX_COLUMN_NAME_SEPARATOR + columnName;
        } else {
            prefixedColumnName = columnName;
        }
        return prefixedColumnName;
    }

    /**
     * Gives "inc_sys_id" for prefix "inc", or plain "sys_id" without a prefix.
     */
    public String getPrefixedSysIdColumnName() {
        return getPrefixedColumnName("sys_id");
    }

    @Override
    @Transient
    public SnowEntityDefinitionType getType() {
        return SnowEntityDefinitionType.TABLE;
    }
}
