/*
 * Runs CreateUserController against a real UserServiceImpl and JpaUserDao on an in-memory H2
 * database built by Hibernate, and checks that a second registration of the same username is
 * refused. The EntityManager, DAO and service are wired by hand. The validators come from
 * lordeTia-validators.xml, loaded into a child Spring context whose parent exposes the built
 * service under the bean name "userService", so the XML definitions can resolve it. Both
 * submissions run inside one transaction that is rolled back at the end.
 */
package com.lordeTia.web.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lordeTia.dao.identity.JpaUserDao;
import com.lordeTia.domain.identity.PermissionEntity;
import com.lordeTia.domain.identity.RoleEntity;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.realm.SecurityRealmProviderImpl;
import com.lordeTia.service.audit.NoopAuditService;
import com.lordeTia.service.identity.UserServiceImpl;
import com.lordeTia.service.validation.SpringContextValidatorProvider;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.web.identity.form.UserForm;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.hibernate.tool.schema.Action;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;

class CreateUserControllerTest {

    @Test
    void creatingAUserWithATakenNameIsRefused() {
        // CREATE_DROP creates the schema for the three managed entities when the factory opens and
        // drops it when try-with-resources closes the factory. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive between connections.
        try (EntityManagerFactory emf = new HibernatePersistenceConfiguration("users-test")
                .managedClasses(UserEntity.class, RoleEntity.class, PermissionEntity.class)
                .jdbcUrl("jdbc:h2:mem:userstest;DB_CLOSE_DELAY=-1")
                .jdbcCredentials("sa", "")
                .schemaToolingAction(Action.CREATE_DROP)
                .property("hibernate.query.startup_check", false)
                .createEntityManagerFactory()) {
            // The DAO and the count query below share this one EntityManager, so they see the same
            // transaction.
            EntityManager em = emf.createEntityManager();
            JpaUserDao userDao = new JpaUserDao();
            userDao.setEntityManager(em);
            UserServiceImpl userService = new UserServiceImpl();
            userService.setUserDao(userDao);
            userService.setPasswordEncoder(new BCryptPasswordEncoder());
            userService.setAuditService(new NoopAuditService());

            GenericApplicationContext parent = new GenericApplicationContext();
            // The supplier hands back the already configured instance, so Spring builds no second
            // service. The parent must be refreshed before the child context is given it.
            parent.registerBean("userService", UserServiceImpl.class, () -> userService);
            parent.refresh();
            GenericXmlApplicationContext validators = new GenericXmlApplicationContext();
            validators.setParent(parent);
            validators.load("classpath:lordeTia-validators.xml");
            validators.refresh();
            SpringContextValidatorProvider validatorProvider = new SpringContextValidatorProvider();
            // No container injects the provider here, so its context field is set by reflection.
            ReflectionTestUtils.setField(validatorProvider, "applicationContext", validators);

            CreateUserController controller = new CreateUserController();
            ReflectionTestUtils.setField(controller, "userService", userService);
            ReflectionTestUtils.setField(controller, "validatorProvider", validatorProvider);
            // The realm provider reads its settings from an empty MockEnvironment.
            ReflectionTestUtils.setField(controller, "securityRealmProvider",
                    new SecurityRealmProviderImpl(new PropertiesAccessorImpl(new MockEnvironment())));

            // The save needs an open transaction. The rollback below discards everything written
            // under it.
            em.getTransaction().begin();
            UserForm first = userForm();
            String view = controller.submitForm(first, new BeanPropertyBindingResult(first, "userForm"), new ModelMap());
            // The flush sends the pending insert to H2 before the lookups read the row back.
            em.flush();
            assertNotNull(userDao.findByUsername("jane"));
            // On success the view is a redirect to the new user's settings page, built from the
            // stored entity id.
            assertEquals("redirect:/settings/user/" + userDao.findByUsername("jane").getEntityId(), view);

            UserForm second = userForm();
            BeanPropertyBindingResult errors = new BeanPropertyBindingResult(second, "userForm");
            // The identical second form keeps the user on "user.create" and records a uniqueness
            // error on username. The count of 1 shows that no second row was written.
            assertEquals("user.create", controller.submitForm(second, errors, new ModelMap()));
            assertEquals("validation.uniqueUsername.message", errors.getFieldError("username").getCode());
            assertEquals(1L, em.createQuery("select count(u) from user u where u.username = :name")
                    .setParameter("name", "jane").getSingleResult());
            em.getTransaction().rollback();
            validators.close();
            parent.close();
        }
    }

    /**
     * Both submissions use these same values, with a password and check password that match.
     */
    private static UserForm userForm() {
        UserForm form = new UserForm();
        form.setUsername("jane");
        form.setPassword("secret-1");
        form.setCheckPassword("secret-1");
        form.setTimezone("Europe/Prague");
        return form;
    }
}
