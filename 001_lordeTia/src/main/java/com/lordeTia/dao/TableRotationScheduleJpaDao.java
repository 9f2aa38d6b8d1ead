/*
 * JPA repository for table rotation schedules; all behavior comes from LordeTiaJpaBaseDao, set up
 * with the entity class in the constructor.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;

import org.springframework.stereotype.Repository;

@Repository
public class TableRotationScheduleJpaDao extends LordeTiaJpaBaseDao<TableRotationScheduleEntity> implements TableRotationScheduleDao {

    public TableRotationScheduleJpaDao() {
        super(TableRotationScheduleEntity.class);
    }

}
