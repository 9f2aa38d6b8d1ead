/*
 * Two groups that split the BulkActionEnum constants, each with a message key;
 * BulkActionEnum.findByGroup selects actions by these.
 */
package com.lordeTia.web.synchronization.form;

/**
 * {@link BulkActionEnum} group
 *
 */
public enum  BulkActionGroupEnum {

    RUN_SYNCHRONIZATION("application.bulkActions.group.runSynchronization"),

    MANAGE_SYNCHRONIZATION("application.bulkActions.group.manageSynchronization");

    private final String code;

    BulkActionGroupEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
