/*
 * Implements FormElementDao with JPA; findNewestCreatedAt runs the named query
 * "FormElementEntity.findNewestCreatedAt" and returns its single LocalDateTime.
 */
package com.lordeTia.dao.dataViewer;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.dataViewer.FormElementEntity;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class FormElementJpaDao extends LordeTiaJpaBaseDao<FormElementEntity> implements FormElementDao {

  public FormElementJpaDao() {
    super( FormElementEntity.class );
  }

  @Override
  public LocalDateTime findNewestCreatedAt() {
    // NoResultException is mapped to null, so callers must handle a null timestamp when the query
    // yields no row.
    try {
      TypedQuery<LocalDateTime> query = getEntityManager().createNamedQuery( "FormElementEntity.findNewestCreatedAt", LocalDateTime.class );
      return query.getSingleResult();
    } catch ( NoResultException ex ) {
      return null;
    }
  }
}
