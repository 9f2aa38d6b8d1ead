/*
 * Looks up a user by username through the DAO and, with one transaction per call, changes that
 * user's username, password or time zone. Password changes are handed to the user service. A time
 * zone change is also copied into the current security session's user details.
 */
package com.lordeTia.service.identity;

import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LordeTiaSecurityUtils;
import com.lordeTia.web.profile.form.CredentialChangeForm;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProfileServiceImpl implements ProfileService {

    @Autowired
    private UserDao userDao;

    @Autowired
    private UserService userService;

    @Override
    @Transactional
    public UserEntity findUserByUsername(String username) {
        UserEntity user = userDao.findActiveByUsername(username);

        if (user == null) {
            return null;
        }

        // initialize lazily loaded properties while the transaction is open
        user.getRoles().size();
        user.getTimezone();

        return user;
    }

    @Override
    @Transactional
    public void updateCredentials(String username, CredentialChangeForm form) {
        UserEntity userEntity = findUserByUsername(username);

        userEntity.setUsername(form.getUsername());
        // Goes through the injected user service, so the password is encoded and audited there and
        // that method's PreAuthorize rule applies. Both changes run inside this method's
        // transaction.
        userService.updatePassword(userEntity.getEntityId(), form.getPassword());
    }

    @Override
    @Transactional
    public void changeTimezone(String username, String timezone) {
        UserEntity userEntity = findUserByUsername(username);

        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a value such as
        // "Mars/Base" stores GMT instead of failing.
        TimeZone toTimezone = TimeZone.getTimeZone(timezone);
        userEntity.setTimezone(toTimezone);

        // Also updates the session's user details, so the new zone takes effect for the current
        // login.
        LordeTiaSecurityUtils.getCurrentUserDetails().setTimezone(toTimezone);
    }
}
