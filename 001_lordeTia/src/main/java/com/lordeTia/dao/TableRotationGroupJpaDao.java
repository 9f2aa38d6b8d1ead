/*
 * JPA repository for table rotation groups; all behavior comes from LordeTiaJpaBaseDao, set up
 * with the entity class in the constructor.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.snow.rotation.TableRotationGroupEntity;

import org.springframework.stereotype.Repository;

@Repository
public class TableRotationGroupJpaDao extends LordeTiaJpaBaseDao<TableRotationGroupEntity> implements TableRotationGroupDao {

    public TableRotationGroupJpaDao() {
        super(TableRotationGroupEntity.class);
    }


}
