/*
 * Wraps an EntityManager and forwards each call unchanged to it, returning its result, so a
 * subclass can override single methods to add behaviour while the rest keep working. Each method
 * calls the delegate directly, never another method of this class, so an override changes only
 * that exact signature. Objects handed back, such as queries, transactions and entity graphs,
 * belong to the wrapped manager, so later calls on them bypass this class.
 */
package com.lordeTia.util.jpa;

import jakarta.persistence.EntityManager;

/**
 * An EntityManager that passes every call to another one; subclasses override the calls they
 * decorate (e.g. LoggingEntityManager logs removals).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DelegatingEntityManager implements EntityManager {

    // Set once in the constructor and never replaced; a null here fails with NullPointerException
    // on the first forwarded call, not at construction.
    private final EntityManager delegate;

    public DelegatingEntityManager(EntityManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void persist(Object entity) {
        delegate.persist(entity);
    }

    // Returns the delegate's result, which under JPA is the managed instance and may differ from
    // the argument; callers must use the returned object.
    @Override
    public <T> T merge(T entity) {
        return delegate.merge(entity);
    }

    @Override
    public void remove(Object entity) {
        delegate.remove(entity);
    }

    // Each find overload forwards to the same overload of the delegate, so decorating lookups
    // means overriding every variant in use: overriding this one leaves the map, lock and option
    // variants undecorated.
    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        return delegate.find(entityClass, primaryKey);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, java.util.Map<String, Object> properties) {
        return delegate.find(entityClass, primaryKey, properties);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, jakarta.persistence.LockModeType lockMode) {
        return delegate.find(entityClass, primaryKey, lockMode);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, jakarta.persistence.LockModeType lockMode, java.util.Map<String, Object> properties) {
        return delegate.find(entityClass, primaryKey, lockMode, properties);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, jakarta.persistence.FindOption... options) {
        return delegate.find(entityClass, primaryKey, options);
    }

    @Override
    public <T> T find(jakarta.persistence.EntityGraph<T> entityGraph, Object primaryKey, jakarta.persistence.FindOption... options) {
        return delegate.find(entityGraph, primaryKey, options);
    }

    // A reference may be a lazy proxy from the wrapped manager; loading it later happens there,
    // not through this class.
    @Override
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        return delegate.getReference(entityClass, primaryKey);
    }

    @Override
    public <T> T getReference(T entity) {
        return delegate.getReference(entity);
    }

    // Flushing writes the wrapped manager's pending changes; entities persisted or merged through
    // this decorator are held there, so the two share one persistence context.
    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void setFlushMode(jakarta.persistence.FlushModeType flushMode) {
        delegate.setFlushMode(flushMode);
    }

    @Override
    public jakarta.persistence.FlushModeType getFlushMode() {
        return delegate.getFlushMode();
    }

    // The three lock overloads are forwarded separately, like find, so each needs its own
    // override.
    @Override
    public void lock(Object entity, jakarta.persistence.LockModeType lockMode) {
        delegate.lock(entity, lockMode);
    }

    @Override
    public void lock(Object entity, jakarta.persistence.LockModeType lockMode, java.util.Map<String, Object> properties) {
        delegate.lock(entity, lockMode, properties);
    }

    @Override
    public void lock(Object entity, jakarta.persistence.LockModeType lockMode, jakarta.persistence.LockOption... options) {
        delegate.lock(entity, lockMode, options);
    }

    // Refresh overloads likewise go straight to the delegate and do not call refresh(Object).
    @Override
    public void refresh(Object entity) {
        delegate.refresh(entity);
    }

    @Override
    public void refresh(Object entity, java.util.Map<String, Object> properties) {
        delegate.refresh(entity, properties);
    }

    @Override
    public void refresh(Object entity, jakarta.persistence.LockModeType lockMode) {
        delegate.refresh(entity, lockMode);
    }

    @Override
    public void refresh(Object entity, jakarta.persistence.LockModeType lockMode, java.util.Map<String, Object> properties) {
        delegate.refresh(entity, lockMode, properties);
    }

    @Override
    public void refresh(Object entity, jakarta.persistence.RefreshOption... options) {
        delegate.refresh(entity, options);
    }

    // Clearing or detaching acts on the wrapped manager's persistence context, the only one in
    // play.
    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public void detach(Object entity) {
        delegate.detach(entity);
    }

    @Override
    public boolean contains(Object entity) {
        return delegate.contains(entity);
    }

    @Override
    public jakarta.persistence.LockModeType getLockMode(Object entity) {
        return delegate.getLockMode(entity);
    }

    // Cache modes and properties set here are stored on the delegate, so reading them back through
    // either object gives the same value.
    @Override
    public void setCacheRetrieveMode(jakarta.persistence.CacheRetrieveMode cacheRetrieveMode) {
        delegate.setCacheRetrieveMode(cacheRetrieveMode);
    }

    @Override
    public void setCacheStoreMode(jakarta.persistence.CacheStoreMode cacheStoreMode) {
        delegate.setCacheStoreMode(cacheStoreMode);
    }

    @Override
    public jakarta.persistence.CacheRetrieveMode getCacheRetrieveMode() {
        return delegate.getCacheRetrieveMode();
    }

    @Override
    public jakarta.persistence.CacheStoreMode getCacheStoreMode() {
        return delegate.getCacheStoreMode();
    }

    @Override
    public void setProperty(String propertyName, Object value) {
        delegate.setProperty(propertyName, value);
    }

    @Override
    public java.util.Map<String, Object> getProperties() {
        return delegate.getProperties();
    }

    // Queries come from the delegate; a subclass sees only their creation, while executing, paging
    // or binding parameters runs on the returned query without passing through this class.
    @Override
    public jakarta.persistence.Query createQuery(String qlString) {
        return delegate.createQuery(qlString);
    }

    @Override
    public <T> jakarta.persistence.TypedQuery<T> createQuery(jakarta.persistence.criteria.CriteriaQuery<T> criteriaQuery) {
        return delegate.createQuery(criteriaQuery);
    }

    @Override
    public <T> jakarta.persistence.TypedQuery<T> createQuery(jakarta.persistence.criteria.CriteriaSelect<T> selectQuery) {
        return delegate.createQuery(selectQuery);
    }

    @Override
    public jakarta.persistence.Query createQuery(jakarta.persistence.criteria.CriteriaUpdate<?> updateQuery) {
        return delegate.createQuery(updateQuery);
    }

    @Override
    public jakarta.persistence.Query createQuery(jakarta.persistence.criteria.CriteriaDelete<?> deleteQuery) {
        return delegate.createQuery(deleteQuery);
    }

    @Override
    public <T> jakarta.persistence.TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        return delegate.createQuery(qlString, resultClass);
    }

    @Override
    public jakarta.persistence.Query createNamedQuery(String name) {
        return delegate.createNamedQuery(name);
    }

    @Override
    public <T> jakarta.persistence.TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {
        return delegate.createNamedQuery(name, resultClass);
    }

    @Override
    public <T> jakarta.persistence.TypedQuery<T> createQuery(jakarta.persistence.TypedQueryReference<T> reference) {
        return delegate.createQuery(reference);
    }

    // Native SQL is handed over unchanged; the decorator does not inspect or rewrite it.
    @Override
    public jakarta.persistence.Query createNativeQuery(String sqlString) {
        return delegate.createNativeQuery(sqlString);
    }

    @Override
    public <T> jakarta.persistence.Query createNativeQuery(String sqlString, Class<T> resultClass) {
        return delegate.createNativeQuery(sqlString, resultClass);
    }

    @Override
    public jakarta.persistence.Query createNativeQuery(String sqlString, String resultSetMapping) {
        return delegate.createNativeQuery(sqlString, resultSetMapping);
    }

    // Stored procedure queries follow the same rule as the other queries.
    @Override
    public jakarta.persistence.StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
        return delegate.createNamedStoredProcedureQuery(name);
    }

    @Override
    public jakarta.persistence.StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
        return delegate.createStoredProcedureQuery(procedureName);
    }

    @Override
    public jakarta.persistence.StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class<?>... resultClasses) {
        return delegate.createStoredProcedureQuery(procedureName, resultClasses);
    }

    @Override
    public jakarta.persistence.StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
        return delegate.createStoredProcedureQuery(procedureName, resultSetMappings);
    }

    // Transaction joining and its status are the delegate's, so they reflect the wrapped manager.
    @Override
    public void joinTransaction() {
        delegate.joinTransaction();
    }

    @Override
    public boolean isJoinedToTransaction() {
        return delegate.isJoinedToTransaction();
    }

    // The delegate alone decides what unwrap returns; this class adds no type of its own to it.
    @Override
    public <T> T unwrap(Class<T> cls) {
        return delegate.unwrap(cls);
    }

    // Returns the delegate's own underlying provider object, not the field above: no method here
    // exposes the wrapped EntityManager itself.
    @Override
    public Object getDelegate() {
        return delegate.getDelegate();
    }

    // Closing ends the wrapped manager; after it, isOpen is answered by the closed delegate, as
    // are any later forwarded calls.
    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    // Commit and rollback on the returned transaction go straight to the delegate's transaction.
    @Override
    public jakarta.persistence.EntityTransaction getTransaction() {
        return delegate.getTransaction();
    }

    @Override
    public jakarta.persistence.EntityManagerFactory getEntityManagerFactory() {
        return delegate.getEntityManagerFactory();
    }

    // The criteria builder and metamodel are the delegate's; criteria queries built with them are
    // passed back in through createQuery above.
    @Override
    public jakarta.persistence.criteria.CriteriaBuilder getCriteriaBuilder() {
        return delegate.getCriteriaBuilder();
    }

    @Override
    public jakarta.persistence.metamodel.Metamodel getMetamodel() {
        return delegate.getMetamodel();
    }

    // Entity graphs are created and looked up on the delegate and can be passed to the find
    // overload that takes a graph.
    @Override
    public <T> jakarta.persistence.EntityGraph<T> createEntityGraph(Class<T> rootType) {
        return delegate.createEntityGraph(rootType);
    }

    @Override
    public jakarta.persistence.EntityGraph<?> createEntityGraph(String graphName) {
        return delegate.createEntityGraph(graphName);
    }

    @Override
    public jakarta.persistence.EntityGraph<?> getEntityGraph(String graphName) {
        return delegate.getEntityGraph(graphName);
    }

    @Override
    public <T> java.util.List<jakarta.persistence.EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
        return delegate.getEntityGraphs(entityClass);
    }

    // The connection is supplied by the delegate; the action or function runs with it without any
    // decoration from this class.
    @Override
    public <C> void runWithConnection(jakarta.persistence.ConnectionConsumer<C> action) {
        delegate.runWithConnection(action);
    }

    @Override
    public <C, T> T callWithConnection(jakarta.persistence.ConnectionFunction<C, T> function) {
        return delegate.callWithConnection(function);
    }
}
