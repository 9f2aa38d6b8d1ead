/*
 * Stores license keys as entities stamped with the current time and reads back the most recently
 * activated one through a JPA criteria query; persisting and single-result handling are inherited
 * from LordeTiaJpaBaseDao.
 */
package com.lordeTia.dao.license;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.license.LicenseEntity;
import com.lordeTia.domain.license.LicenseEntity_;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.Date;

import org.springframework.stereotype.Repository;

@Repository
public class JpaLicenseDao extends LordeTiaJpaBaseDao<LicenseEntity> implements LicenseDao {

	/**
	 * Constructor of JpaLicenseDao.
	 */
	public JpaLicenseDao() {
		super(LicenseEntity.class);
	}

	@Override
	public void addActiveLicense(String licenseKey) {
		LicenseEntity licenseEntity = new LicenseEntity();
		// The activation stamp is the moment of insertion, and findActiveLicense sorts on it, so
		// the key added last is the one reported as active.
		licenseEntity.setActivated(new Date());
		licenseEntity.setLicenseKey(licenseKey);
		persist(licenseEntity);
	}

	@Override
	public LicenseEntity findActiveLicense() {
		CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		CriteriaQuery<LicenseEntity> query = cb.createQuery(LicenseEntity.class);
		Root<LicenseEntity> personRoot = query.from(LicenseEntity.class);

		query.select(personRoot);
		// Sorting descending on activated and limiting to one row makes the newest license the
		// only candidate result.
		query.orderBy(new Order[] { cb.desc(personRoot.get(LicenseEntity_.activated)) });

		return getSingleResultOrNull(getEntityManager().createQuery(query).setMaxResults(1));
	}

}
