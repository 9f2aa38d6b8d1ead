package com.lordeTia.service.synchronization.task;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.AbstractSncObjectList;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.ws.FindSncObjectConfig;

import java.util.List;

/**
 * Service that makes it possible to fetch general {@link AbstractSncObject} from a ServiceNow and check their existence.
 *
 * @param <ASO> {@link AbstractSncObject} that has to be extended by a subclass.
 * @see SncViewService
 * @see SncTableService
 */
public interface SncObjectService<ASO extends AbstractSncObject> extends GenericStrategy {

    /**
     * Check whether the {@link  AbstractSncObject} with the given name really exists in ServiceNow.
     * @param name Name of the object that should be checked.
     * @return {@code true} when the object exists, {@code false} otherwise.
     */
    boolean objectExists(String name);

    /**
     * Get an object from ServiceNow with the given name.
     *
     * @param name name of the object that will be fetched.
     * @return     object of the type specified by this interface.
     */
    ASO getSncObject(String name);

    /**
     * Fetches objects with names specified by a collection.
     * @param names List of names which has to be fetched.
     * @param findSncObjectConfig Configuration passed to an API.
     * @return All existing objects with the specified names.
     */
    AbstractSncObjectList<ASO> getSncObjects(List<String> names, FindSncObjectConfig findSncObjectConfig);
}
