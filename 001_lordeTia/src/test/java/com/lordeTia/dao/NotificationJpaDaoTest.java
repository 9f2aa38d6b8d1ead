/*
 * Checks that a filtered page of notification DTOs counts only the matching rows in its total. The
 * test builds an H2 persistence unit from every @Entity class found under the domain package. It
 * stores three notifications with different receivers inside a transaction and asks the DAO for
 * one receiver's page. Both the page's item list and its total must then be 1. The transaction is
 * rolled back, and the factory is closed at the end.
 */
package com.lordeTia.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.domain.notification.NotificationEvent;
import com.lordeTia.dto.NotificationDto;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.List;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.hibernate.tool.schema.Action;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

class NotificationJpaDaoTest {

    @Test
    void pageTotalCountsOnlyTheNotificationsTheFilterMatches() throws Exception {
        HibernatePersistenceConfiguration configuration = new HibernatePersistenceConfiguration("notification-test")
                .jdbcUrl("jdbc:h2:mem:notificationtest;DB_CLOSE_DELAY=-1")
                .jdbcCredentials("sa", "")
                .schemaToolingAction(Action.CREATE_DROP)
                .property("hibernate.globally_quoted_identifiers", true)
                .property("hibernate.query.startup_check", false);
        // The false turns off the default component filters, so only the @Entity filter added next
        // selects classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        for (BeanDefinition entity : scanner.findCandidateComponents("com.lordeTia.domain")) {
            // Each found class is loaded by its name and added to the unit as a managed class.
            configuration.managedClass(Class.forName(entity.getBeanClassName()));
        }
        // Closing the factory at the end of the block drops the schema, as CREATE_DROP asks.
        try (EntityManagerFactory emf = configuration.createEntityManagerFactory()) {
            EntityManager em = emf.createEntityManager();
            NotificationJpaDao dao = new NotificationJpaDao();
            dao.setEntityManager(em);
            em.getTransaction().begin();
            for (String receiver : List.of("a@example.com", "b@example.com", "c@example.com")) {
                NotificationEntity notification = new NotificationEntity();
                notification.setNotificationReceiver(receiver);
                notification.setNotificationEvent(NotificationEvent.ALL);
                dao.persist(notification);
            }
            // Writes the three rows before the filtered query and its count read them.
            em.flush();
            ConditionItem receiverIsB = new ConditionItem(new ConditionEntry("notificationReceiver", "", ConditionType.STRING),
                    ConditionOperator.EQUAL, "b@example.com", "b@example.com");
            LordeTiaFilter filter = new LordeTiaFilter(new ConditionGroup(List.of(receiverIsB), ConditionGroup.ConditionGroupOperator.AND), new PageInfo(1, 10));

            Page<NotificationDto> page = dao.findNotificationDtosByFilter(filter);

            assertEquals(1, page.getItems().size());
            // Three rows are stored and one matches, so a total of 3 here would mean the count
            // ignored the filter.
            assertEquals(1, page.getTotalItems());
            em.getTransaction().rollback();
        }
    }
}
