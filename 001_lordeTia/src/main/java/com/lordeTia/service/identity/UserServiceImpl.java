/*
 * Manages user accounts through UserDao and RoleDao: lookups, creation, edits, password changes,
 * activation and security realms. Each write builds or loads a UserEntity and fills it either from
 * a UserForm through fillUser or from plain arguments. Passwords are encoded with the injected
 * PasswordEncoder, and an audit event is recorded through AuditService. The class is transactional
 * by default, and the read methods narrow this to read-only. When the edited user is the logged-in
 * one, updateUser also refreshes the principal held by Spring Security.
 */
package com.lordeTia.service.identity;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.identity.RoleDao;
import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.audit.events.security.identity.UserCreatedAuditEvent;
import com.lordeTia.domain.audit.events.security.identity.UserPasswordChangedAuditEvent;
import com.lordeTia.domain.audit.events.security.identity.UserUpdatedAuditEvent;
import com.lordeTia.domain.identity.RoleEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.web.identity.form.UserForm;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("userService")
@Transactional
public class UserServiceImpl implements UserService {

    /**
     * The only role given to users made by createSuperadminUser, looked up by this name.
     */
    private static final String ROLE_SUPER_ADMINISTRATOR = "SUPER_ADMINISTRATOR";

    private UserDao userDao;
    private RoleDao roleDao;
    private PasswordEncoder passwordEncoder;
    private AuditService auditService;

    /**
     * Dependencies are supplied afterwards by the Autowired setters, so an instance built by hand
     * needs all four set before use.
     */
    public UserServiceImpl() {
    }

    @Override
    @Transactional(readOnly = true)
    public Page<UserEntity> findByFilter(LordeTiaFilter filter) {
        return userDao.findByFilter(filter);
    }

    @Override
    @Transactional(readOnly = true)
    public UserEntity findById(Long id) {
        return userDao.findById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public UserEntity findByUsername(String username) {
        return userDao.findByUsername(username);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<RoleEntity> findAllRoles() {
        return roleDao.loadAll();
    }

    @Override
    @Transactional
    public Long createUser(UserForm userForm) {
        UserEntity user = new UserEntity();
        fillUser(user, userForm);

        // The password is set only when the form asks for it; otherwise this method leaves it
        // unset.
        if (userForm.isSetPassword()) {
            user.setPassword(encodePassword(userForm.getPassword()));
        }

        auditService.auditEvent(new UserCreatedAuditEvent(user));
        // The audit event is recorded first, then persist returns the new primary key.
        return userDao.persist(user);
    }


    @Override
    public Long createSuperadminUser(String username, String password, TimeZone timezone) {
        final Collection<RoleEntity> roles = roleDao.findRoleByNames(Collections.singletonList(ROLE_SUPER_ADMINISTRATOR));
        UserEntity user = new UserEntity();
        user.setUsername(username);
        user.setPassword(encodePassword(password));
        user.setRoles(roles);
        user.setTimezone(timezone);
        // Only the DATABASE realm is assigned here, unlike createUser, which takes realms from the
        // form.
        user.setSecurityRealms(Collections.singletonList(SecurityRealm.DATABASE));

        auditService.auditEvent(new UserCreatedAuditEvent(user));
        return userDao.persist(user);
    }

    @Override
    @Transactional
    public void updateUser(Long id, UserForm userForm) {
        UserEntity user = userDao.findById(id);
        if (user == null) {
            throw new LordeTiaException("error.user.not.found");
        }

        // Compared before fillUser, so a user who renames themselves is still recognised.
        boolean isLoggedInUser = user.getUsername().equals(getLoggedInUsername());
        fillUser(user, userForm);
        // keep the username and timezone of the logged-in user's session in sync
        if(isLoggedInUser) {
            // Assumes the principal is a LordeTiaUserDetails. Any other principal type throws
            // ClassCastException.
            LordeTiaUserDetails loggedUser = (LordeTiaUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            loggedUser.setUsername(user.getUsername());
            loggedUser.setTimezone(user.getTimezone());
        }

        auditService.auditEvent(new UserUpdatedAuditEvent(user));
    }

    @Override
    @Transactional
    public void updatePassword(Long userId, String password) {
        UserEntity user = userDao.findById(userId);
        if (user == null) {
            throw new LordeTiaException("error.user.not.found");
        }
        // The audit event carries only the username, never the password.
        user.setPassword(encodePassword(password));
        auditService.auditEvent(new UserPasswordChangedAuditEvent(user.getUsername()));
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isUsernameUnique(String username, Long userId) {
        UserEntity user = userDao.findByUsername(username);

        // A name counts as unique when nobody holds it or when its holder is the user being
        // edited. Editing user 7 and keeping its own name gives true. A new user (userId null)
        // choosing a taken name gives false, because equals(null) is false.
        return user == null || user.getEntityId().equals(userId);
    }

    @Override
    @Transactional
    public void activateUser(Long userId, boolean active) {
        Assert.notNull(userId, "UserId must not be null.");
        // The DAO changes the flag first, then the user is reloaded for the audit event.
        userDao.activateUser(userId, active);
        UserEntity user = userDao.findById(userId);
        auditService.auditEvent(new UserUpdatedAuditEvent(user));
    }

    /**
     * Transforms user details from form to entity.
     *
     * @param user     entity
     * @param userForm form
     */
    private void fillUser(UserEntity user, UserForm userForm) {
        user.setUsername(userForm.getUsername());
        // Roles and realms are replaced, not merged: each call starts from empty lists, so an edit
        // whose form omits a role removes it from the user.
        user.setRoles(new ArrayList<>());

        // An unrecognised zone ID becomes GMT.
        user.setTimezone(TimeZone.getTimeZone(userForm.getTimezone()));

        if (userForm.getAddedRoles() != null && !userForm.getAddedRoles().isEmpty()) {
            for (Long roleId : userForm.getAddedRoles()) {
                // Roles are loaded one id at a time into an ArrayList, so a repeated id adds the
                // same role twice.
                user.getRoles().add(roleDao.findById(roleId));
            }
        }

        user.setSecurityRealms(new ArrayList<>());
        if (userForm.getSecurityRealm() != null) {
            user.getSecurityRealms().addAll(userForm.getSecurityRealm());
        }
    }

    @Override
    public String getLoggedInUsername() {
        // Returns null when there is no authentication, which makes updateUser's comparison false.
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            return authentication.getName();
        }
        return null;
    }

    @Override
    public Long getUserCountInRealm(SecurityRealm securityRealm) {
        // Runs the named query user.countBySecurityRealm directly on the DAO's EntityManager. The
        // single result is cast to Long, so the query must return a count.
        Query query = userDao.getEntityManager().createNamedQuery("user.countBySecurityRealm");
        query.setParameter("securityRealm", securityRealm);
        return (Long) query.getSingleResult();
    }

    @Autowired
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    @Autowired
    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    private String encodePassword(String password) {
        // All password writes pass through here, so createUser, createSuperadminUser and
        // updatePassword use the same encoder.
        return passwordEncoder.encode(password);
    }

    @Autowired
    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Autowired
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    @Transactional
    public void addSecurityRealm(Long userId, SecurityRealm securityRealm) {
        // Calls findById on this instance rather than through the Spring proxy, so findById's own
        // PreAuthorize rule is not checked here. This method's rule still is.
        final UserEntity user = findById(userId);
        if (user == null) {
            throw new LordeTiaException("error.user.not.found");
        }
        // The realm is appended to the user's existing realms, with no check for one already
        // present.
        user.getSecurityRealms().add(securityRealm);
        auditService.auditEvent(new UserUpdatedAuditEvent(user));
    }
}
