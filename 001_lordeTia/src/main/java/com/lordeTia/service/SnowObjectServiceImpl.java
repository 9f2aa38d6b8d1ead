/*
 * Spring service that implements SnowObjectService by passing calls straight to SnowObjectDao
 * inside a transaction.
 */
package com.lordeTia.service;

import com.lordeTia.dao.SnowObjectDao;
import com.lordeTia.domain.snow.SnowObjectEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("snowObjectService")
@Transactional
public class SnowObjectServiceImpl implements SnowObjectService {

	@Autowired
	private SnowObjectDao snowObjectDao;

	@Transactional(readOnly = true)
	public List<SnowObjectEntity> findByName(String name) {

		return snowObjectDao.findByName(name);
	}

}
