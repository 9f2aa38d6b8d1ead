/*
 * Reads, counts, pages and deletes one entity class through JPA, sending string queries as named
 * or JPQL queries and turning filters into criteria queries. A filtered read runs applyFilter,
 * which builds the WHERE predicate through processCondition, getEntityPath and values. It then
 * runs applyOrdering for ORDER BY and applyPaging for the row window. getCount reuses applyFilter,
 * so the total matches the rows a page is cut from. The id attribute is looked up as a Long in the
 * JPA metamodel on each use. The windowed deletes first read the largest id, then walk fixed id
 * windows up to it, passing each window to a caller-supplied wrapper.
 */
package com.lordeTia.dao;

import com.aspectworks.awf.domain.Entity;
import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageImpl;
import com.aspectworks.awf.page.PageInfo;
import com.aspectworks.awf.page.PaginationList;
import com.google.common.collect.Lists;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.EntityType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.util.unit.DataSize;

/**
 * JPA implementation of {@link LordeTiaBaseDao} for one entity class, on the shared (transactional)
 * EntityManager.
 * <ul>
 * <li>A query argument is a named query when it is a single word (e.g. "TagEntity.findByName"),
 * otherwise JPQL.</li>
 * <li>Paging follows the filter's {@link PageInfo}: page numbers start at 1; no page info, or a page
 * number or size below 1, means all rows.</li>
 * <li>Ordering follows the filter's orderBy attribute paths (dotted for nested attributes) and their
 * directions.</li>
 * <li>The filter's condition group becomes the WHERE clause: subclasses map each condition entry
 * to an attribute in {@link #getEntityPath}; conditions that map to nothing are dropped.</li>
 * </ul>
 */
public abstract class LordeTiaJpaBaseDao<T extends Entity<Long>> implements LordeTiaBaseDao<T> {

    /** Largest id list bound into one IN (...), below Oracle's limit of 1000. */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    /**
     * Fixed at construction; it is the root of every criteria query and names the entity in the
     * generated JPQL.
     */
    private final Class<T> entityClass;

    /**
     * Injected by the container; setEntityManager lets code outside a container supply one. Every
     * DAO query, apart from those in PaginatedQuery, goes through getEntityManager.
     */
    @PersistenceContext
    private EntityManager entityManager;

    protected LordeTiaJpaBaseDao(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public CriteriaQuery<T> getQuery() {
        // A bare select of every row; callers can add where and order clauses before running it,
        // while loadAll runs it unchanged.
        CriteriaQuery<T> query = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
        query.select(query.from(entityClass));
        return query;
    }

    @Override
    public List<T> find(final String query, final Object... params) {
        // JPA positional parameters start at 1, so params[0] binds to ?1; a null array binds
        // nothing.
        Query q = createQuery(query);
        for (int i = 0; params != null && i < params.length; i++) {
            q.setParameter(i + 1, params[i]);
        }
        return castList(q.getResultList());
    }

    @Override
    public List<T> find(final String query, final Map<String, Object> params) {
        return castList(createQuery(query, params).getResultList());
    }

    /**
     * The daoPage-th page (counted from 0) of limit entities, in id order.
     */
    @Override
    public List<T> find(final Long daoPage, final int limit) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(entityClass);
        Root<T> root = query.from(entityClass);
        // Ordering by id keeps the pages stable between calls. Example: daoPage 2 with limit 50
        // skips 100 rows and returns rows 101 to 150.
        query.select(root).orderBy(cb.asc(root.get(idAttributeName(entityClass))));
        return getEntityManager().createQuery(query)
                .setFirstResult((int) (daoPage * limit))
                .setMaxResults(limit)
                .getResultList();
    }

    @Override
    public List<T> find(final String query, final Map<String, Object> params, PageInfo pageInfo) {
        Query q = createQuery(query, params);
        applyPaging(q, pageInfo);
        return castList(q.getResultList());
    }

    @Override
    public T findSingleResultOrNullByQuery(final String query, final Map<String, Object> params) {
        Query q = createQuery(query, params);
        // Only one row is fetched, so this neither fails on several matches nor on none; with
        // several matches, the first in the query's own order wins.
        q.setMaxResults(1);
        List<T> result = castList(q.getResultList());
        return result.isEmpty() ? null : result.getFirst();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T findSingleResult(final String query, final Map<String, Object> params) {
        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when more than one row does.
        return (T) createQuery(query, params).getSingleResult();
    }

    @Override
    public T findById(Long id) {
        // A null id returns null without a lookup, because EntityManager.find rejects a null key.
        return id == null ? null : getEntityManager().find(entityClass, id);
    }

    @Override
    public List<T> findByIds(Collection<Long> ids) {
        // Null or empty ids return an empty list without querying, which avoids an empty IN list.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<T> result = new ArrayList<>(ids.size());
        // Copying into a list lets Guava partition any collection, and each batch becomes its own
        // IN query. For example, 2500 ids run as queries of 1000, 1000 and 500. Rows come back in
        // database order per batch, not in the order of ids, and ids with no row are simply
        // absent.
        for (List<Long> batch : Lists.partition(new ArrayList<>(ids), DEFAULT_BATCH_SIZE)) {
            CriteriaQuery<T> query = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
            Root<T> root = query.from(entityClass);
            query.select(root).where(root.get(idAttributeName(entityClass)).in(batch));
            result.addAll(getEntityManager().createQuery(query).getResultList());
        }
        return result;
    }

    @Override
    public Page<T> findByFilter(final LordeTiaFilter filter) {
        List<T> items = findListByFilter(filter);
        // The count uses the same filter but no paging, so the page holds the current rows plus
        // the full match count; the count is narrowed to int for PaginationList.
        long total = getCount(filter);
        return filter.applyOrderingTo(new PageImpl<>(new PaginationList<>(items, (int) total), filter.getPageInfo()));
    }

    @Override
    public List<T> findListByFilter(final LordeTiaFilter filter) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(entityClass);
        Root<T> root = query.from(entityClass);
        query.select(root);
        // A null filter reads every row, unfiltered, unordered and unpaged.
        if (filter != null) {
            applyFilter(filter, query, cb, root);
            applyOrdering(filter, query, cb, root);
        }
        TypedQuery<T> typedQuery = getEntityManager().createQuery(query);
        if (filter != null) {
            // Paging is set on the typed query, because first result and max results belong to
            // Query, not to the criteria.
            applyPaging(typedQuery, filter.getPageInfo());
        }
        return typedQuery.getResultList();
    }

    @Override
    public List<T> loadAll() {
        return getEntityManager().createQuery(getQuery()).getResultList();
    }

    @Override
    public List<Long> findAllIds() {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<T> root = query.from(entityClass);
        // Only the id column is selected, so no entities enter the persistence context.
        query.select(root.get(idAttributeName(entityClass)));
        return getEntityManager().createQuery(query).getResultList();
    }

    @Override
    public Long persist(final T entity) {
        getEntityManager().persist(entity);
        // persist returns nothing, so the id is read back from the entity through
        // PersistenceUnitUtil; it is whatever the provider has assigned by this point.
        return (Long) getEntityManager().getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
    }

    @Override
    public T update(final T entity) {
        // merge returns the managed copy, and the argument stays detached, so callers must go on
        // with the returned entity.
        return getEntityManager().merge(entity);
    }

    @Override
    public void remove(final T entity) {
        EntityManager em = getEntityManager();
        // remove accepts only managed entities, so a detached one is merged first to get its
        // managed instance.
        em.remove(em.contains(entity) ? entity : em.merge(entity));
    }

    @Override
    public Long getCount() {
        // A null filter makes getCount count every row.
        return getCount(null);
    }

    @Override
    public Long getCount(LordeTiaFilter filter) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<T> root = query.from(entityClass);
        // Ordering and paging are left out, since neither changes a count; only the same WHERE
        // clause as findListByFilter is applied.
        query.select(cb.count(root));
        if (filter != null) {
            applyFilter(filter, query, cb, root);
        }
        return getEntityManager().createQuery(query).getSingleResult();
    }

    @Override
    public <U extends CommonEntity> int deleteByIds(List<Long> ids, Class<U> entityClazz) {
        return deleteByIds(ids, entityClazz, DEFAULT_BATCH_SIZE);
    }

    /**
     * Bulk JPQL deletes, batchSize ids at a time. They bypass cascades and orphan removal, so
     * callers delete dependent rows first.
     */
    @Override
    public <U extends CommonEntity> int deleteByIds(List<Long> ids, Class<U> entityClazz, int batchSize) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        // JPQL needs the entity name from the metamodel, not the class name. The id attribute is
        // looked up on entityClazz, which need not be this DAO's entity.
        EntityType<U> type = getEntityManager().getMetamodel().entity(entityClazz);
        String jpql = "DELETE FROM " + type.getName() + " e WHERE e." + idAttributeName(entityClazz) + " IN :ids";
        int deleted = 0;
        // A batch size below 1 is raised to 1, because Guava's partition rejects it. Example: 2500
        // ids with batchSize 1000 run three statements, of 1000, 1000 and 500 ids, whose counts
        // are summed.
        for (List<Long> batch : Lists.partition(ids, Math.max(batchSize, 1))) {
            deleted += getEntityManager().createQuery(jpql).setParameter("ids", batch).executeUpdate();
        }
        return deleted;
    }

    /**
     * Runs the named delete query, whose parameters idLower (exclusive) and idUpper (inclusive)
     * bound an id window, over windows of {@link #DEFAULT_BATCH_SIZE} ids up to the entity's largest
     * id, each window through the wrapper (e.g. in its own transaction).
     */
    @Override
    public long deleteInBatches(String namedQuery, Consumer<Runnable> runnableWrapper) {
        Number maxId = maxId();
        // A one-element array, because the lambda may capture only effectively final locals yet
        // has to add to the total.
        long[] deleted = {0};
        // An empty table gives a null maximum and so no windows. Example: maxId 2500 gives the
        // windows (0,1000], (1000,2000] and (2000,3000]; ids at or below 0 fall in no window.
        for (long lower = 0; maxId != null && lower < maxId.longValue(); lower += DEFAULT_BATCH_SIZE) {
            // Copied to a final local so the lambda captures this window's bound rather than the
            // loop variable.
            long idLower = lower;
            // The count is added only when the wrapper runs the runnable, and the wrapper decides
            // how that run is wrapped.
            runnableWrapper.accept(() -> deleted[0] += getEntityManager().createNamedQuery(namedQuery)
                    .setParameter("idLower", idLower).setParameter("idUpper", idLower + DEFAULT_BATCH_SIZE).executeUpdate());
        }
        return deleted[0];
    }

    /**
     * Reads the ids the named query selects in id windows of readBatchSize ids (parameters idLower
     * exclusive, idUpper inclusive) up to the entity's largest id, each window through readWrapper,
     * and deletes them deleteBatchSize ids per statement, each through deleteWrapper.
     */
    @Override
    public long selectIdsAndDeleteInBatches(String namedQuery, int readBatchSize, int deleteBatchSize, Consumer<Runnable> readWrapper, Consumer<Runnable> deleteWrapper) {
        Number maxId = maxId();
        long deleted = 0;
        // The read window is readBatchSize wide, raised to 1 if below. Example: maxId 2500 with
        // readBatchSize 1000 reads (0,1000], (1000,2000] and (2000,3000].
        for (long lower = 0; maxId != null && lower < maxId.longValue(); lower += Math.max(readBatchSize, 1)) {
            long idLower = lower;
            // Filled inside readWrapper. Each selected id goes through Number, so Integer, Long or
            // BigDecimal results all become Long.
            List<Long> ids = new ArrayList<>();
            readWrapper.accept(() -> getEntityManager().createNamedQuery(namedQuery).setParameter("idLower", idLower)
                    .setParameter("idUpper", idLower + Math.max(readBatchSize, 1)).getResultList()
                    .forEach(it -> ids.add(((Number) it).longValue())));
            // Each window's ids are deleted in chunks of deleteBatchSize (at least 1), each chunk
            // in its own deleteWrapper call.
            for (List<Long> batch : Lists.partition(ids, Math.max(deleteBatchSize, 1))) {
                // A one-element array so the lambda can store the count; it stays 0 if the wrapper
                // never runs the runnable.
                int[] count = {0};
                deleteWrapper.accept(() -> count[0] = deleteIds(batch));
                deleted += count[0];
            }
        }
        return deleted;
    }

    private Number maxId() {
        // MAX over the id attribute is null when the table is empty, which the windowed deletes
        // take as nothing to do.
        return (Number) getEntityManager().createQuery("SELECT MAX(e." + idAttributeName(entityClass) + ") FROM "
                + getEntityManager().getMetamodel().entity(entityClass).getName() + " e").getSingleResult();
    }

    private int deleteIds(List<Long> ids) {
        EntityType<T> type = getEntityManager().getMetamodel().entity(entityClass);
        // This is the same bulk JPQL delete as deleteByIds, fixed to this DAO's entity; callers
        // keep each list within an IN limit.
        return getEntityManager()
                .createQuery("DELETE FROM " + type.getName() + " e WHERE e." + idAttributeName(entityClass) + " IN :ids")
                .setParameter("ids", ids)
                .executeUpdate();
    }

    protected <R> List<R> findUsingNamedQuery(String namedQuery, int limit, Class<R> resultClass) {
        return findUsingNamedQuery(namedQuery, Collections.emptyMap(), limit, resultClass);
    }

    protected <R> List<R> findUsingNamedQuery(String namedQuery, Map<String, ?> params, int limit, Class<R> resultClass) {
        TypedQuery<R> query = getEntityManager().createNamedQuery(namedQuery, resultClass);
        // A key that the named query does not declare makes setParameter throw
        // IllegalArgumentException.
        params.forEach(query::setParameter);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    protected <R> R getSingleResultOrNull(TypedQuery<R> query) {
        // Unlike getSingleResult, no result gives null and several give the first instead of
        // throwing. All rows are still fetched unless the caller limited the query.
        List<R> result = query.getResultList();
        return result.isEmpty() ? null : result.getFirst();
    }

    /**
     * Adds the WHERE clause built from the filter's condition group, if it has any conditions.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void applyFilter(LordeTiaFilter filter, CriteriaQuery criteriaQuery, CriteriaBuilder cb, Root<T> root) {
        if (filter.hasNonEmptyFilterConditions()) {
            Predicate predicate = processCondition(filter.getFilterConditions(), cb, root);
            // processCondition can still return null when no condition maps to an attribute, and
            // then no WHERE clause is set.
            if (predicate != null) {
                criteriaQuery.where(predicate);
            }
        }
    }

    /**
     * The attribute a condition entry filters on; by default the attribute named like the entry's
     * column, or null when the entity has none (the condition is then dropped).
     */
    @SuppressWarnings("rawtypes")
    protected Expression getEntityPath(ConditionEntry conditionEntry, Root<T> root) {
        if (conditionEntry == null) {
            return null;
        }
        try {
            // Root.get throws IllegalArgumentException for an unknown attribute name; catching it
            // drops that condition instead of failing the whole query.
            return root.get(conditionEntry.getColumnName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The predicate of a condition: a group joins its members' predicates with its operator, an
     * item compares its entry's attribute with its value. Null when nothing applies.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected Predicate processCondition(Condition condition, CriteriaBuilder cb, Root<T> root) {
        // Groups recurse, so nested groups of any depth become nested AND/OR predicates. Members
        // that yield null are skipped, not treated as true or false.
        if (condition instanceof ConditionGroup group) {
            if (group.isEmpty()) {
                return null;
            }
            List<Predicate> predicates = new ArrayList<>();
            for (Condition member : group.getGroup()) {
                Predicate predicate = processCondition(member, cb, root);
                if (predicate != null) {
                    predicates.add(predicate);
                }
            }
            // A group whose members all yield null also drops out of its parent, rather than
            // becoming an empty and/or.
            if (predicates.isEmpty()) {
                return null;
            }
            Predicate[] array = predicates.toArray(new Predicate[0]);
            // Any operator other than OR, null included, joins the members with AND.
            return group.getOperator() == ConditionGroup.ConditionGroupOperator.OR ? cb.or(array) : cb.and(array);
        }
        // Anything that is neither a group nor an item, and any item without an operator, adds no
        // condition.
        if (!(condition instanceof ConditionItem item) || item.getOperator() == null) {
            return null;
        }
        Expression path = getEntityPath(item.getEntry(), root);
        if (path == null) {
            return null;
        }
        // Values are flattened first, so single values, arrays and collections are handled alike;
        // operators that take one value use only the first.
        List<Object> values = values(item.getValue());
        Object first = values.isEmpty() ? null : values.getFirst();
        return switch (item.getOperator()) {
            // Example: the value [3] gives path = 3, the values [3, 5] give path IN (3, 5), and no
            // value gives path IS NULL.
            case EQUAL, IS_SAME -> equalOrIn(cb, path, values);
            // Two values give an inclusive range, e.g. [d1, d2] gives path BETWEEN d1 AND d2; any
            // further values are ignored.
            case ON -> values.size() > 1
                    ? cb.between(path, (Comparable) values.get(0), (Comparable) values.get(1))
                    : equalOrIn(cb, path, values);
            // Null attributes are matched explicitly, because in SQL NOT (path = v) is unknown
            // rather than true when path is null.
            case NOT_EQUAL, IS_DIFFERENT -> cb.or(cb.isNull(path), cb.not(equalOrIn(cb, path, values)));
            case NOT_ON -> values.size() > 1
                    ? cb.not(cb.between(path, (Comparable) values.get(0), (Comparable) values.get(1)))
                    : cb.notEqual(path, first);
            // No values give disjunction, an always-false predicate, so nothing matches; an empty
            // IN () would be invalid.
            case IS_ONE_OF, IN -> values.isEmpty() ? cb.disjunction() : path.in(values);
            // No values give conjunction, which is always true, so every row matches; otherwise
            // null attributes are included, as with NOT_EQUAL.
            case IS_NOT_ONE_OF, NOT_IN -> values.isEmpty() ? cb.conjunction() : cb.or(cb.isNull(path), cb.not(path.in(values)));
            // For String attributes the empty string counts as empty as well as null; other types
            // check only for null.
            case IS_EMPTY -> String.class.equals(path.getJavaType()) ? cb.or(cb.isNull(path), cb.equal(path, "")) : cb.isNull(path);
            case IS_NOT_EMPTY -> String.class.equals(path.getJavaType()) ? cb.and(cb.isNotNull(path), cb.notEqual(path, "")) : cb.isNotNull(path);
            case IS_NULL -> cb.isNull(path);
            case IS_NOT_NULL, IS_ANYTHING -> cb.isNotNull(path);
            case IS_EMPTY_STRING -> cb.equal(path, "");
            // Example: the value "Ab" gives lower(path) LIKE '%ab%'.
            case LIKE -> like(cb, path, "%" + first + "%");
            case STARTS_WITH -> like(cb, path, first + "%");
            case ENDS_WITH -> like(cb, path, "%" + first);
            case NOT_LIKE -> cb.or(cb.isNull(path), cb.not(like(cb, path, "%" + first + "%")));
            // The comparisons use only the first value, which must be Comparable with the
            // attribute's type.
            case GT, AFTER -> cb.greaterThan(path, (Comparable) first);
            case GE, AT_OR_AFTER -> cb.greaterThanOrEqualTo(path, (Comparable) first);
            case LT, BEFORE -> cb.lessThan(path, (Comparable) first);
            case LE, AT_OR_BEFORE -> cb.lessThanOrEqualTo(path, (Comparable) first);
            // With fewer than two values the condition is dropped.
            case BETWEEN -> values.size() > 1 ? cb.between(path, (Comparable) values.get(0), (Comparable) values.get(1)) : null;
            case IS_TRUE -> cb.isTrue(path);
            case IS_FALSE -> cb.isFalse(path);
            // Operators not listed here add no condition.
            default -> null;
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Predicate equalOrIn(CriteriaBuilder cb, Expression path, List<Object> values) {
        // An empty list means the item compares against no value, which is taken as IS NULL.
        if (values.isEmpty()) {
            return cb.isNull(path);
        }
        return values.size() == 1 ? cb.equal(path, values.getFirst()) : path.in(values);
    }

    @SuppressWarnings("unchecked")
    private static Predicate like(CriteriaBuilder cb, Expression<?> path, String pattern) {
        // Both the attribute and the pattern are lower-cased, so the match ignores case; this only
        // applies to String attributes.
        return cb.like(cb.lower((Expression<String>) path), pattern.toLowerCase());
    }

    /**
     * The condition's value as a flat list: arrays and collections (also nested, as select values
     * come in lists) are unpacked, and file sizes become bytes.
     */
    private static List<Object> values(Object value) {
        List<Object> result = new ArrayList<>();
        addValues(value, result);
        return result;
    }

    /**
     * The recursion flattens any depth and drops nulls at every level. For example, [[1, 2], new
     * int[]{3}] becomes [1, 2, 3], and DataSize.ofKilobytes(2) becomes 2048.
     */
    private static void addValues(Object value, List<Object> result) {
        if (value == null) {
            return;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                addValues(Array.get(value, i), result);
            }
        } else if (value instanceof Collection<?> collection) {
            collection.forEach(it -> addValues(it, result));
        } else if (value instanceof DataSize dataSize) {
            result.add(dataSize.toBytes());
        } else {
            result.add(value);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void applyOrdering(LordeTiaFilter filter, CriteriaQuery query, CriteriaBuilder cb, Root<T> root) {
        String[] orderBy = filter.getOrderBy();
        if (orderBy == null || orderBy.length == 0) {
            return;
        }
        List<Order> orders = new ArrayList<>(orderBy.length);
        for (int i = 0; i < orderBy.length; i++) {
            if (orderBy[i] == null || orderBy[i].isBlank()) {
                continue;
            }
            // Each entry is a dotted path walked from the root, e.g. "owner.name" becomes
            // root.get("owner").get("name").
            Path<?> path = root;
            for (String attribute : orderBy[i].trim().split("\\.")) {
                path = path.get(attribute);
            }
            // The direction is read at the entry's own index, so skipped blank entries do not
            // shift the others; a null direction means ascending.
            Boolean ascending = filter.getAscendingAt(i);
            orders.add(ascending == null || ascending ? cb.asc(path) : cb.desc(path));
        }
        // This replaces any earlier ordering; if every entry was blank, the empty list removes the
        // ordering.
        query.orderBy(orders);
    }

    private static void applyPaging(Query query, PageInfo pageInfo) {
        if (pageInfo != null && pageInfo.getPageNumber() > 0 && pageInfo.getPageSize() > 0) {
            // Page numbers start at 1, so page 3 of size 20 skips 40 rows. The offset is computed
            // as a long and capped at Integer.MAX_VALUE, because setFirstResult takes an int.
            query.setFirstResult((int) Math.min((long) (pageInfo.getPageNumber() - 1) * pageInfo.getPageSize(), Integer.MAX_VALUE));
            query.setMaxResults(pageInfo.getPageSize());
        }
    }

    private String idAttributeName(Class<?> clazz) {
        // getId(Long.class) throws IllegalArgumentException when the entity's id is not of type
        // Long.
        return getEntityManager().getMetamodel().entity(clazz).getId(Long.class).getName();
    }

    private Query createQuery(String query) {
        return isNamedQuery(query) ? getEntityManager().createNamedQuery(query) : getEntityManager().createQuery(query);
    }

    private Query createQuery(String query, Map<String, ?> params) {
        Query q = createQuery(query);
        // A null map binds nothing; each key binds a named parameter.
        if (params != null) {
            params.forEach(q::setParameter);
        }
        return q;
    }

    private static boolean isNamedQuery(String query) {
        // Any whitespace character, tabs and line breaks included, marks the text as JPQL.
        return query.chars().noneMatch(Character::isWhitespace);
    }

    @SuppressWarnings("unchecked")
    private static <X> List<X> castList(List<?> list) {
        // An unchecked cast of the same list, with no copy; elements are whatever the query
        // returned.
        return (List<X>) list;
    }

    /**
     * Runs a named query whose parameter is a list of ids in batches of {@link #DEFAULT_BATCH_SIZE}
     * ids (databases limit the size of IN lists) and joins the results.
     */
    public static class PaginatedQuery {

        private final String namedQuery;
        /**
         * No transaction is held here; every batch runs on the caller's EntityManager and its
         * current transaction.
         */
        private final EntityManager entityManager;

        public PaginatedQuery(String namedQuery, EntityManager entityManager) {
            this.namedQuery = namedQuery;
            this.entityManager = entityManager;
        }

        @SuppressWarnings("rawtypes")
        public List queryAll(String parameterName, List<Long> ids) {
            List<Object> result = new ArrayList<>();
            // Null or empty ids return at once, which avoids an empty IN list.
            if (ids == null || ids.isEmpty()) {
                return result;
            }
            // Batches run one after another, and their rows are appended in batch order; e.g. 1500
            // ids take two queries, of 1000 and 500.
            for (List<Long> batch : Lists.partition(ids, DEFAULT_BATCH_SIZE)) {
                result.addAll(entityManager.createNamedQuery(namedQuery).setParameter(parameterName, batch).getResultList());
            }
            return result;
        }

        /**
         * Runs the named update or delete for every batch; returns the number of rows changed.
         */
        public int updateAll(String parameterName, List<Long> ids) {
            int count = 0;
            if (ids == null || ids.isEmpty()) {
                return count;
            }
            for (List<Long> batch : Lists.partition(ids, DEFAULT_BATCH_SIZE)) {
                // The counts are summed. Bulk updates bypass the persistence context, so entities
                // already loaded keep their old state.
                count += entityManager.createNamedQuery(namedQuery).setParameter(parameterName, batch).executeUpdate();
            }
            return count;
        }
    }
}
