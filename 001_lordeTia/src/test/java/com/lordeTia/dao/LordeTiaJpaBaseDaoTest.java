/*
 * Checks the generic JPA base DAO against a real Hibernate persistence unit on in-memory H2,
 * through a small subclass bound to a key/value entity. The factory is built once for the class.
 * Each test gets a new entity manager and an open transaction holding the same five stored keys.
 * The rollback after the test discards whatever it wrote or deleted, so tests never see each
 * other's rows. Filters and order names use the entity's field names (key, value), not its mapped
 * column names.
 */
package com.lordeTia.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

import java.util.List;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.hibernate.tool.schema.Action;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Paging, ordering, condition filtering and batched deletes of the JPA base DAO, on an in-memory H2
 * database with a property-like entity (key and value, as the configuration properties).
 */
class LordeTiaJpaBaseDaoTest {

    /**
     * Shared by all tests and built once; the schema is created with it and dropped when it
     * closes.
     */
    private static EntityManagerFactory emf;

    private EntityManager em;
    private PropertyDao dao;

    @BeforeAll
    static void startPersistenceUnit() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections until the JVM
        // ends; with startup_check off, the named queries are not checked when the factory is
        // built.
        emf = new HibernatePersistenceConfiguration("dao-test")
                .managedClass(PropertyEntity.class)
                .jdbcUrl("jdbc:h2:mem:daotest;DB_CLOSE_DELAY=-1")
                .jdbcCredentials("sa", "")
                .schemaToolingAction(Action.CREATE_DROP)
                .property("hibernate.query.startup_check", false)
                .createEntityManagerFactory();
    }

    @AfterAll
    static void stopPersistenceUnit() {
        emf.close();
    }

    @BeforeEach
    void storeProperties() {
        em = emf.createEntityManager();
        dao = new PropertyDao();
        // The DAO works on this manager, so its queries and deletes run inside the transaction
        // begun next.
        dao.setEntityManager(em);
        em.getTransaction().begin();
        // Three keys under mail. and two under proxy.; the counts and slices asserted in the tests
        // are worked out from this set.
        for (String key : List.of("mail.host", "mail.port", "mail.user", "proxy.host", "proxy.port")) {
            dao.persist(new PropertyEntity(key, key + ".value"));
        }
        // Sends the inserts to H2 inside the open transaction, so every query of the test finds
        // the five rows.
        em.flush();
    }

    @AfterEach
    void rollBack() {
        // Rolling back instead of committing undoes the test's inserts and deletes, so the next
        // test starts again from the same five keys.
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    void pageOfFilterHoldsTheRequestedSliceInOrderAndTheTotalCount() {
        // PageInfo(2, 2) is page two of size two: the keys in descending order are proxy.port,
        // proxy.host, mail.user, mail.port, mail.host, so the slice is the third and fourth keys,
        // while the total stays 5.
        LordeTiaFilter filter = LordeTiaFilter.createDescendingOrderedBy(new PageInfo(2, 2), "key");

        Page<PropertyEntity> page = dao.findByFilter(filter);

        assertEquals(List.of("mail.user", "mail.port"), keys(page.getItems()));
        assertEquals(5, page.getTotalItems());
        assertEquals("key", page.getOrderBy());
        assertEquals(Boolean.FALSE, page.getAscending());
    }

    @Test
    void lastPageIsShortAndFilterWithoutPagingReturnsAllRows() {
        // Ascending with size 2, the pages are [mail.host, mail.port], [mail.user, proxy.host] and
        // [proxy.port], so page 3 holds one key; a filter without page info returns all five rows.
        assertEquals(List.of("proxy.port"), keys(dao.findListByFilter(LordeTiaFilter.createAscendingOrderedBy(new PageInfo(3, 2), "key"))));
        assertEquals(5, dao.findListByFilter(new LordeTiaFilter()).size());
    }

    @Test
    void ordersByEveryColumnWithItsOwnDirection() {
        // The new row repeats the value of mail.host, so only the second order column, key
        // descending, decides between them, and mail.host2 sorts first.
        dao.persist(new PropertyEntity("mail.host2", "mail.host.value"));
        em.flush();
        // Directions pair with the order columns by position: value ascending, key descending.
        LordeTiaFilter filter = new LordeTiaFilter(new PageInfo(1, 10), new String[]{"value", "key"}, new Boolean[]{true, false});

        List<PropertyEntity> result = dao.findListByFilter(filter);

        assertEquals(List.of("mail.host2", "mail.host", "mail.port"), keys(result.subList(0, 3)));
    }

    @Test
    void conditionGroupRestrictsRowsAndCount() {
        ConditionEntry keyEntry = new ConditionEntry("key", "", ConditionType.STRING);
        // STARTS_WITH "MAIL" must match the lower-case keys for the expected result, so the
        // comparison ignores case; AND with the exclusion of mail.port leaves mail.host and
        // mail.user.
        List<Condition> conditions = List.of(
                new ConditionItem(keyEntry, ConditionOperator.STARTS_WITH, "MAIL", "MAIL"),
                new ConditionItem(keyEntry, ConditionOperator.IS_NOT_ONE_OF, new Object[]{"mail.port"}, new Object[]{"mail.port"}));
        LordeTiaFilter filter = new LordeTiaFilter(new ConditionGroup(conditions, ConditionGroup.ConditionGroupOperator.AND), new PageInfo(1, 10));
        filter.setOrderBy(new String[]{"key"});

        assertEquals(List.of("mail.host", "mail.user"), keys(dao.findListByFilter(filter)));
        // getCount applies the same conditions as the list, so it gives 2 and not the table's five
        // rows.
        assertEquals(2L, dao.getCount(filter));

        ConditionGroup either = new ConditionGroup(List.of(
                new ConditionItem(keyEntry, ConditionOperator.EQUAL, "proxy.host", "proxy.host"),
                new ConditionItem(keyEntry, ConditionOperator.ENDS_WITH, "user", "user")), ConditionGroup.ConditionGroupOperator.OR);
        // OR: proxy.host matches by equality and mail.user by ending in user; no key matches both,
        // so the count is 2.
        assertEquals(2L, dao.getCount(new LordeTiaFilter(either, new PageInfo(1, 10))));
    }

    @Test
    void deletesByIdsInBatches() {
        List<Long> ids = dao.findAllIds();

        // Three ids with a batch size of 2 are deleted in two batches of two and one; the returned
        // number is the total of rows deleted.
        int deleted = dao.deleteByIds(ids.subList(0, 3), PropertyEntity.class, 2);

        assertEquals(3, deleted);
        assertEquals(2L, dao.getCount());
    }

    @Test
    void deletesWithANamedQueryOverIdWindows() {
        // The named query deletes mail keys inside an id window bound to idLower and idUpper;
        // Runnable::run runs each handed task at once on the test's thread, so every delete is
        // done before the asserts.
        long deleted = dao.deleteInBatches("property.deleteMailWithinIds", Runnable::run);

        assertEquals(3, deleted);
        assertEquals(List.of("proxy.host", "proxy.port"), keys(dao.findListByFilter(LordeTiaFilter.createAscendingOrderedBy(new PageInfo(1, 10), "key"))));
    }

    @Test
    void selectsIdsWithANamedQueryOverIdWindowsAndDeletesThemInBatches() {
        // The select query yields the ids of mail keys per window; the three mail rows are
        // deleted, leaving the two proxy keys.
        long deleted = dao.selectIdsAndDeleteInBatches("property.selectMailIdsWithin", 2, 2, Runnable::run, Runnable::run);

        assertEquals(3, deleted);
        assertEquals(2L, dao.getCount());
    }

    /**
     * Both named queries take an exclusive lower and an inclusive upper id bound and keep only
     * keys starting with mail., so the proxy rows are never touched.
     */
    @Entity(name = "property")
    @NamedQuery(name = "property.deleteMailWithinIds", query = "DELETE FROM property p WHERE p.id > :idLower AND p.id <= :idUpper AND p.key LIKE 'mail.%'")
    @NamedQuery(name = "property.selectMailIdsWithin", query = "SELECT p.id FROM property p WHERE p.id > :idLower AND p.id <= :idUpper AND p.key LIKE 'mail.%'")
    public static class PropertyEntity extends CommonEntity {
        @Id
        @GeneratedValue
        private Long id;
        @Column(name = "property_key")
        private String key;
        @Column(name = "property_value")
        private String value;

        /**
         * JPA needs a no-argument constructor to build entities it reads from the database.
         */
        protected PropertyEntity() {
        }

        PropertyEntity(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }
    }

    static class PropertyDao extends LordeTiaJpaBaseDao<PropertyEntity> {
        PropertyDao() {
            super(PropertyEntity.class);
        }
    }

    /**
     * Keeps the order of the list, so the assertions on the keys also check the sort.
     */
    private static List<String> keys(List<PropertyEntity> entities) {
        return entities.stream().map(PropertyEntity::getKey).toList();
    }
}
