package com.lordeTia.web.api.dto;

import java.util.List;

/**
 * Result of an import: the ids of the imported synchronizations and the number of errors.
 */
public class ImportDto {
    private List<Long> ids;
    private int errors;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }
}
