package com.lordeTia.service.synchronization.task;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.strategy.GenericStrategy;

import java.util.List;

/**
 * Strategy class that is supposed to get tables that are included in an {@link ASO}. It might have certain parent
 * or child tables.
 *
 * @param <ASO> type of the object that is analyzed.
 */
public interface SncObjectParent<ASO extends AbstractSncObject> extends GenericStrategy {

    /**
     * Get all table names of an object including parent tables.
     * @param sncObject {@link ASO} that will be analyzed.
     * @param objectName Name of the object or of a table included in it.
     * @return List of table names including parents.
     */
    List<String> getTableNamesIncludingParents(ASO sncObject, String objectName);

}
