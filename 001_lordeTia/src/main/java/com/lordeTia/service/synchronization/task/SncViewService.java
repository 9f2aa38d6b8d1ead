package com.lordeTia.service.synchronization.task;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AbstractSncObjectList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.ws.FindSncObjectConfig;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Class that makes it possible to fetch views from a ServiceNow and check their existence.
 *
 * @see View
 * @see AbstractSncObjectService
 * @see SncService#findView(String)
 * @see SncService#findViews(List, FindSncObjectConfig)
 */
@Service
public class SncViewService extends AbstractSncObjectService<View> {

    @Override
    public View getSncObject(String name) {
        return sncService.findView(name);
    }

    @Override
    public AbstractSncObjectList<View> getSncObjects(List<String> names, FindSncObjectConfig findSncObjectConfig) {
        // Only views that exist are expected back, so the result may hold fewer entries than
        // names.
        return sncService.findViews(names, findSncObjectConfig);
    }

    @Override
    public boolean supports(Object type) {
        // Only VIEW is supported. The identity check also rejects null and any non-enum input.
        return type == SnowEntityDefinitionType.VIEW;
    }
}
