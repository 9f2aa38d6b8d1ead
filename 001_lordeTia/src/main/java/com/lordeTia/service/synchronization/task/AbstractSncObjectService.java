package com.lordeTia.service.synchronization.task;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.SncWebServiceObjectsNotExistException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service that makes it possible to fetch general {@link AbstractSncObject} from a ServiceNow and check their existence.
 *
 * @param <ASO> {@link AbstractSncObject} that has to be extended by a subclass.
 * @see SncViewService
 * @see SncTableService
 */
public abstract class AbstractSncObjectService<ASO extends AbstractSncObject> implements SncObjectService<ASO> {

    @Autowired
    protected SncService sncService;

    @Override
    public boolean objectExists(String name) {
        // Only SncWebServiceObjectsNotExistException counts as absence. Any other exception from
        // the lookup reaches the caller, and the fetched object is discarded.
        try {
            getSncObject(name);
            return true;
        } catch (SncWebServiceObjectsNotExistException e) {
            return false;
        }
    }

}
