/*
 * Converter contract from an activity log entity to a String, implemented by
 * ActivityLogURLCustomConverterImpl.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.dozer.ObjectConverter;

public interface ActivityLogURLCustomConverter extends ObjectConverter<ActivityLogEntity, String> {

}
