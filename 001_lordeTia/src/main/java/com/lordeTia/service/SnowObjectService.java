/*
 * Looks up SnowObjectEntity records by name and returns them as a list.
 */
package com.lordeTia.service;

import com.lordeTia.domain.snow.SnowObjectEntity;

import java.util.List;

public interface SnowObjectService {

	List<SnowObjectEntity> findByName(String name);

}
