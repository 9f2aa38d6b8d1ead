/*
 * Implements ConfigDao with JPA, mixing named queries with Criteria API LIKE queries on the key
 * attribute. Every write funnels into the private five-argument createOrUpdate. It looks the key
 * up with findByKey, then either persists a new entity or changes the found one in updateProperty.
 * updateProperty only sets fields on the entity returned by findByKey and calls neither persist
 * nor merge itself. The hasComment flag separates "no comment given" from "set the comment to this
 * value", so only the four-argument overload touches the comment.
 */
package com.lordeTia.dao.config;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.config.ConfigEntity_;

import jakarta.persistence.NoResultException;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class JpaConfigDao extends LordeTiaJpaBaseDao<ConfigEntity> implements ConfigDao {

  public JpaConfigDao() {
    super( ConfigEntity.class );
  }

  @Override
  public ConfigEntity findByKey( String key ) {
    // getSingleResult throws NoResultException when no row matches; mapping it to null is what
    // lets createOrUpdate choose the create path.
    try {
      TypedQuery<ConfigEntity> typedQuery = getEntityManager().createNamedQuery( "config.findByKey", ConfigEntity.class );
      typedQuery.setParameter( "key", key );
      return typedQuery.getSingleResult();
    } catch ( NoResultException ex ) {
      return null;
    }
  }

  @Override
  public ConfigDao.CreateOrUpdateResult createOrUpdateUserDefined( String key, String value ) {
    return createOrUpdate( key, value, true );
  }

  @Override
  public Map<String, ConfigEntity> loadAllAsMap() {
    List<ConfigEntity> all = loadAll();
    // Capacity equals the row count with load factor 1, so the map never resizes while filling; a
    // repeated key would overwrite the earlier entity.
    HashMap<String, ConfigEntity> map = new HashMap<>( all.size(), 1f );
    for ( ConfigEntity configEntity : all ) {
      map.put( configEntity.getKey(), configEntity );
    }
    return Collections.unmodifiableMap( map );
  }

  @Override
  public Map<String, String> loadByPrefixAsMap( String prefix ) {
    // A null prefix returns an immutable empty map without running a query.
    if ( prefix == null ) {
      return Collections.emptyMap();
    }
    CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
    CriteriaQuery<ConfigEntity> query = criteriaBuilder.createQuery( ConfigEntity.class );
    Root<ConfigEntity> entity = query.from( ConfigEntity.class );
    query.select( entity );
    // For prefix "mail." the pattern is "mail.%", matching "mail.host" but not "smtp.mail"; % or _
    // inside the prefix are not escaped and act as LIKE wildcards.
    query.where( criteriaBuilder.like( entity.get( ConfigEntity_.key ), prefix + "%" ) );
    List<ConfigEntity> result = getEntityManager().createQuery( query ).getResultList();
    Map<String, String> resultMap = new HashMap<>( result.size(), 1f );
    for ( ConfigEntity configEntity : result ) {
      resultMap.put( configEntity.getKey(), configEntity.getValue() );
    }
    // Unlike loadAllAsMap, this map is mutable, and values come from getValue unchanged with no
    // null-to-empty conversion.
    return resultMap;
  }

  @Override
  public Map<String, String> loadValuesByKeys( Collection<String> keys ) {
    // Null or empty keys return an immutable empty map without querying.
    if ( keys == null || keys.isEmpty() ) {
      return Map.of();
    }
    var query = getEntityManager().createNamedQuery( "config.findKeysAndValuesByKeys", Tuple.class );
    query.setParameter( "keys", keys );
    // Each tuple is (key, value); a null value becomes "" because Collectors.toMap rejects null
    // values, and a key returned twice makes toMap throw IllegalStateException.
    return query.getResultStream().collect( Collectors.toMap( it -> ( String ) it.get( 0 ), it -> it.get( 1 ) != null ? ( String ) it.get( 1 ) : "" ) );
  }

  @Override
  public Map<String, String> loadAllValues() {
    // Rows with a null key are skipped before collecting; values follow the same null-to-empty
    // rule as loadValuesByKeys.
    return getEntityManager().createNamedQuery( "config.findAllKeysAndValues", Tuple.class ).getResultStream()
        .filter( it -> it.get( 0 ) != null ) //The key should never be null, but here we do expect a database to return NULL.
        .collect( Collectors.toMap( it -> ( String ) it.get( 0 ), it -> it.get( 1 ) != null ? ( String ) it.get( 1 ) : "" )
            /*null values are turned into empty Strings*/ );
  }

  @Override
  public List<ConfigEntity> loadEntitiesByPrefixes( Collection<String> keyPrefixes ) {
    if ( keyPrefixes == null || keyPrefixes.isEmpty() ) {
      return Collections.emptyList();
    }
    CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
    CriteriaQuery<ConfigEntity> query = criteriaBuilder.createQuery( ConfigEntity.class );
    Root<ConfigEntity> entity = query.from( ConfigEntity.class );
    query.select( entity );
    // Builds one LIKE predicate per prefix, joined with OR, so ["a.", "b."] selects keys matching
    // "a.%" or "b.%"; a null element becomes the pattern "null%".
    int i = 0;
    var predicates = new Predicate[keyPrefixes.size()];
    for ( var keyPrefix : keyPrefixes ) {
      predicates[i++] = criteriaBuilder.like( entity.get( ConfigEntity_.key ), keyPrefix + "%" );
    }
    query.where( criteriaBuilder.or( predicates ) );
    return getEntityManager().createQuery( query ).getResultList();
  }

  @Override
  public ConfigDao.CreateOrUpdateResult createOrUpdate( String key, String value, boolean isDefinedByUser ) {
    // hasComment=false leaves any stored comment unchanged.
    return createOrUpdate( key, value, isDefinedByUser, false, null );
  }

  @Override
  public ConfigDao.CreateOrUpdateResult createOrUpdate( String key, String value, boolean isDefinedByUser, String comment ) {
    // hasComment=true writes the given comment even when it is null, clearing a stored one.
    return createOrUpdate( key, value, isDefinedByUser, true, comment );
  }

  private ConfigDao.CreateOrUpdateResult createOrUpdate( String key, String value, boolean isDefinedByUser, boolean hasComment, String comment ) {
    ConfigEntity configEntity = findByKey( key );
    if ( configEntity == null ) {
      configEntity = new ConfigEntity();
      configEntity.setKey( key );
      configEntity.setValue( value );
      // defaultValue is the inverse of isDefinedByUser: createOrUpdateUserDefined stores false.
      configEntity.setDefaultValue( !isDefinedByUser );
      if ( hasComment ) {
        configEntity.setComment( comment );
      }
      persist( configEntity );
      return new ConfigDao.CreateOrUpdateResult( true, false, null );
    } else {
      return updateProperty( configEntity, value, isDefinedByUser, hasComment, comment );
    }
  }

  private ConfigDao.CreateOrUpdateResult updateProperty( ConfigEntity configEntity, String value, boolean isDefinedByUser, boolean hasComment, String comment ) {
    // The previous value is captured before overwriting so the result can report it; updated is
    // true even when the new value equals the old one.
    String oldValue = configEntity.getValue();
    configEntity.setValue( value );
    configEntity.setDefaultValue( !isDefinedByUser );
    if ( hasComment ) {
      configEntity.setComment( comment );
    }
    return new ConfigDao.CreateOrUpdateResult( false, true, oldValue );
  }

}
