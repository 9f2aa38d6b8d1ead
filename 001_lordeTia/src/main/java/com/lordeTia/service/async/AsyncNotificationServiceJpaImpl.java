/*
 * Stores progress notifications for background processes in the database, one per process type,
 * keyed by the type's enum name, each with attached messages. Every public method except
 * isExistEvent opens its own new transaction and delegates to a private helper that looks the
 * notification up through the notification DAO, persisting a RUNNING placeholder when a write
 * finds none. Message keys are localized through the message source accessor at write time, with
 * the key itself as fallback, so the stored text is final; raw messages skip localization. Reads
 * convert entities to DTOs that include the process's localized display name.
 */
package com.lordeTia.service.async;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.dao.AsyncNotificationDao;
import com.lordeTia.dao.AsyncNotificationMessageDao;
import com.lordeTia.domain.async.AsyncNotificationEntity;
import com.lordeTia.domain.async.AsyncNotificationMessageEntity;
import com.lordeTia.domain.async.AsyncNotificationMessageType;
import com.lordeTia.domain.async.AsyncNotificationStatus;

import jakarta.persistence.NoResultException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AsyncNotificationServiceJpaImpl implements AsyncNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncNotificationServiceJpaImpl.class);

    @Autowired
    private AsyncNotificationDao asyncNotificationDao;

    @Autowired
    private AsyncNotificationMessageDao asyncNotificationMessageDao;

    /**
     * Every lookup here passes a default (the key itself or a fixed text), so a missing key
     * returns that default instead of throwing.
     */
    @Autowired
    @Qualifier("messageSourceAccessor")
    private MessageSourceAccessor messages;

    /**
     * REQUIRES_NEW suspends any caller transaction, and the entity-to-DTO conversion, including
     * reading its messages, runs inside the new one.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public AsyncNotificationDto findEventByType(final AsyncProcessType type) {
        final AsyncNotificationEntity an = findByType(type);
        return an == null ? null : asyncEntityToDto(an);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<AsyncNotificationDto> findAllEvents() {
        return findAll();
    }

    /**
     * Carries no transaction annotation, so it runs in the caller's transaction if one exists.
     */
    @Override
    public boolean isExistEvent(AsyncProcessType type) {
        final AsyncNotificationEntity an = findByType(type);
        // A notification in DONE counts as not existing; only RUNNING returns true.
        return an != null && an.getStatus() == AsyncNotificationStatus.RUNNING;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createEvent(final AsyncProcessType type,
                            final int totalCount,
                            final Message subName, final Message description) {
        create(type, totalCount, subName, description);
    }

    /**
     * totalDone goes to update unchanged: 0 means advance by one, any other value replaces the
     * counter; subName and description replace the stored texts, and null clears them.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEvent(final AsyncProcessType type,
                            final int totalDone, final Message subName, final Message description) {
        update(type, null, totalDone, subName, description);
    }


    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEvent(final AsyncProcessType type, final Message subName, final Message description) {
        // Passing 0 makes an existing counter advance by one, e.g. 3 becomes 4.
        updateEvent(type, 0, subName, description);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEvent(final AsyncProcessType type, final String subNameKey,
                            final String descriptionKey) {
        // Each key becomes a Message with no parameters; update localizes it, falling back to the
        // key.
        updateEvent(type, 0, new Message(subNameKey, new Object[0]), new Message(descriptionKey, new Object[0]));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEvent(final AsyncProcessType type) {
        // Advances the counter by one and clears subName and description, because both are passed
        // as null.
        updateEvent(type, 0, null, null);
    }

    /**
     * Unlike the other updates this does nothing when no notification exists, and it adds without
     * bounds: 4 done plus 3 gives 7, and a negative value lowers it.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEventAndIncrementBy(final AsyncProcessType type, final int totalDoneIncrease) {
        final AsyncNotificationEntity an = asyncNotificationDao.findByName(type.name());
        if (an != null) {
            // There is no save call, so the new count is written only if the loaded entity is
            // managed in this transaction.
            an.setTotalDone(an.getTotalDone() + totalDoneIncrease);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEvent(final AsyncProcessType type, final AsyncNotificationStatusDto status) {
        // totalDone null keeps the counter, but the null subName and description clear the stored
        // texts; with no notification, a new one with this status is persisted at 0 of 1.
        update(type, status, null, null, null);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addWarningMessage(final AsyncProcessType type, final String messageKey, final Object... messageParams) {
        // The key is localized with its params before storing; see addMessageJpa.
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.WARN, new Message(messageKey, messageParams));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addWarningRawMessage(final AsyncProcessType type, final String message) {
        // Raw text is stored verbatim, without any localization.
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.WARN, new RawMessage(message));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addErrorMessage(final AsyncProcessType type, final String messageKey, final Object... messageParams) {
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.ERROR, new Message(messageKey, messageParams));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addErrorRawMessage(final AsyncProcessType type, final String message) {
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.ERROR, new RawMessage(message));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addInfoMessage(final AsyncProcessType type, final String messageKey, final Object... messageParams) {
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.INFO, new Message(messageKey, messageParams));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addInfoRawMessage(final AsyncProcessType type, final String rawMessage) {
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.INFO, new RawMessage(rawMessage));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long addSummaryMessage(final AsyncProcessType type, final String messageKey, final Object... messageParams) {
        // SUMMARY messages are written like the other kinds; only the stored type differs.
        return addMessageJpa(type, AsyncNotificationMessageTypeDto.SUMMARY, new Message(messageKey, messageParams));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long updateMessage(final AsyncProcessType type, final Long entityId, final AsyncNotificationMessageTypeDto infoType, final Message message) {
        return updateMessageJpa(type, entityId, infoType, message);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void removeEvent(final AsyncProcessType type) {
        remove(type);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void removeAllEvents() {
        removeAll();
    }

    /**
     * Starts or restarts a run: an existing notification for the type is reused and reset, e.g.
     * one at 7 of 10 recreated with totalCount 20 becomes 0 of 20 and RUNNING again.
     */
    private void create(final AsyncProcessType type,
                        final int totalCount,
                        final Message subName,
                        final Message description) {

        AsyncNotificationEntity find = asyncNotificationDao.findByName(type.name());
        if (find == null) {
            find = new AsyncNotificationEntity();
            find.setName(type.name());
        }

        find.setTotalCount(totalCount);
        find.setTotalDone(0);
        find.setSubName(subName != null ? messages.getMessage(subName.getKey(), subName.getParams(), subName.getKey()) : null);
        find.setDescription(description != null ? messages.getMessage(description.getKey(), description.getParams(), description.getKey()) : null);
        find.setStatus(AsyncNotificationStatus.RUNNING);

        // Only a new entity, still without an id, is persisted; an existing one is changed through
        // its setters and not persisted again.
        if (find.getEntityId() == null) {
            asyncNotificationDao.persist(find);
        }

    }

    /**
     * Partial update. totalDone null keeps the counter, 0 advances it by one, and any other value
     * sets it. A null status keeps the existing status. subName and description are always
     * overwritten, and null clears them.
     */
    private void update(final AsyncNotificationEntity an,
                        final AsyncProcessType type,
                        final AsyncNotificationStatusDto status, final Integer totalDone, final Message subName, final Message description) {

        if (an == null) {
            final AsyncNotificationEntity entity = new AsyncNotificationEntity();
            entity.setName(type.name());
            // Status enums are mapped by constant name, so the DTO and entity enums must keep
            // matching names, otherwise valueOf throws.
            entity.setStatus(status == null ? AsyncNotificationStatus.RUNNING : AsyncNotificationStatus.valueOf(status.name()));
            // For a new entity, the total comes from totalDone, or 1 when that is null or 0:
            // totalDone 5 gives 5 of 5, and totalDone 0 or null gives 0 of 1.
            entity.setTotalCount((totalDone == null || totalDone == 0) ? 1 : totalDone);
            entity.setTotalDone(totalDone == null ? 0 : totalDone);
            entity.setSubName(subName != null ? messages.getMessage(subName.getKey(), subName.getParams(), subName.getKey()) : null);
            entity.setDescription(description != null ? messages.getMessage(description.getKey(), description.getParams(), description.getKey()) : null);
            asyncNotificationDao.persist(entity);

        } else {
            if (status != null) {
                an.setStatus(AsyncNotificationStatus.valueOf(status.name()));
            }
            if (totalDone != null) {
                // e.g. a stored 3 with totalDone 0 becomes 4, and with totalDone 7 becomes 7.
                an.setTotalDone(totalDone == 0 ? an.getTotalDone() + 1 : totalDone);
            }

            an.setSubName(subName != null ? messages.getMessage(subName.getKey(), subName.getParams(), subName.getKey()) : null);
            an.setDescription(description != null ? messages.getMessage(description.getKey(), description.getParams(), description.getKey()) : null);
        }
    }

    private void update(final AsyncProcessType type,
                        final AsyncNotificationStatusDto status, final Integer totalDone, final Message subName, final Message description) {

        update(asyncNotificationDao.findByName(type.name()), type, status, totalDone, subName, description);
    }

    private void remove(final AsyncProcessType type) {
        final AsyncNotificationEntity an = asyncNotificationDao.findByName(type.name());
        // A missing notification is logged as a warning and otherwise ignored.
        if (an != null) {
            asyncNotificationDao.remove(an);
        } else {
            logger.warn("Notification ({}) for remove not found.", type.name());
        }
    }

    private List<AsyncNotificationDto> findAll() {

        final List<AsyncNotificationEntity> findAll = asyncNotificationDao.loadAll();
        final List<AsyncNotificationDto> result = new ArrayList<>();
        // Returns an empty, modifiable list rather than null when the DAO yields null or nothing.
        if (findAll == null || findAll.isEmpty()) {
            return result;
        }

        for (AsyncNotificationEntity an : findAll) {
            final AsyncNotificationDto dto = asyncEntityToDto(an);
            result.add(dto);
        }

        return result;
    }

    private AsyncNotificationDto asyncEntityToDto(AsyncNotificationEntity an) {
        // The stored name is converted back with valueOf, so a name without a matching constant
        // throws IllegalArgumentException.
        final AsyncProcessType type = AsyncProcessType.valueOf(an.getName());
        // The display name comes from the type's localize key, or the fixed text Internal Process
        // when that key has no message.
        final AsyncNotificationDto dto = new AsyncNotificationDto(type,
                AsyncNotificationStatusDto.valueOf(an.getStatus().name()),
                getMessage(type),
                an.getTotalDone(),
                an.getTotalCount());
        dto.setSubName(an.getSubName());
        dto.setDescription(an.getDescription());

        dto.setMessages(new ArrayList<>());
        // Messages are copied in the order the entity's collection returns them.
        for (AsyncNotificationMessageEntity msg : an.getMessages()) {
            dto.getMessages().add(new AsyncNotificationMessageDto(
                    msg.getEntityId(),
                    AsyncNotificationMessageTypeDto.valueOf(msg.getType().name()),
                    msg.getCreateTime(),
                    msg.getMessage()));
        }
        return dto;
    }

    private AsyncNotificationEntity findByType(final AsyncProcessType type) {
        return asyncNotificationDao.findByName(type.name());
    }

    private void removeAll() {
        final List<AsyncNotificationEntity> find = asyncNotificationDao.loadAll();
        if (find == null || find.isEmpty()) {
            return;
        }

        // Removes the entities one at a time through the DAO rather than with a bulk delete.
        for (AsyncNotificationEntity an : find) {
            asyncNotificationDao.remove(an);
        }
    }

    /**
     * A null type uses the key for unknown processes; both branches fall back to the literal text
     * Internal Process.
     */
    private String getMessage(final AsyncProcessType type) {
        if (type == null) {
            return messages.getMessage(AsyncProcessType.getLocalizeKeyForUnknownProcess(), "Internal Process");
        }
        return messages.getMessage(type.getLocalizeKey(), "Internal Process");
    }

    /**
     * Localizes the key with its params, falling back to the key, then stores the result as a raw
     * message so both kinds share one writer.
     */
    private Long addMessageJpa(final AsyncProcessType type, final AsyncNotificationMessageTypeDto messageType, final Message message) {
        final String localizedMessage = messages.getMessage(message.getKey(), message.getParams(), message.getKey());

        return addMessageJpa(type, messageType, new RawMessage(localizedMessage));

    }

    private Long addMessageJpa(final AsyncProcessType type, final AsyncNotificationMessageTypeDto messageType, final RawMessage message) {
        AsyncNotificationEntity an = asyncNotificationDao.findByName(type.name());
        // When no notification exists, a RUNNING placeholder at 0 of 1 with an empty message list
        // is persisted first, so the message has a parent.
        if (an == null) {
            an = new AsyncNotificationEntity();
            an.setStatus(AsyncNotificationStatus.RUNNING);
            an.setTotalCount(1);
            an.setTotalDone(0);
            an.setName(type.name());
            an.setMessages(new ArrayList<>());
            asyncNotificationDao.persist(an);
        }

        AsyncNotificationMessageEntity msg = new AsyncNotificationMessageEntity();
        // The message is linked only through its notification reference; it is not added to an's
        // message list here.
        msg.setNotification(an);
        msg.setCreateTime(new Date());
        msg.setMessage(message.getMessage());
        msg.setType(AsyncNotificationMessageType.valueOf(messageType.name()));

        // The value returned by the message DAO's persist is handed back as the message id.
        return asyncNotificationMessageDao.persist(msg);
    }

    private Long updateMessageJpa(final AsyncProcessType type, final Long id, final AsyncNotificationMessageTypeDto messageType, final Message message) {
        AsyncNotificationEntity an = asyncNotificationDao.findByName(type.name());
        // Without a notification the passed id is ignored, and a placeholder notification plus a
        // new message are created.
        if (an == null) {
            an = new AsyncNotificationEntity();
            an.setStatus(AsyncNotificationStatus.RUNNING);
            an.setTotalCount(1);
            an.setTotalDone(0);
            an.setName(type.name());
            an.setMessages(new ArrayList<>());
            asyncNotificationDao.persist(an);

            return createMessage(an, messageType, message);
        }

        final AsyncNotificationMessageEntity msg = findMessageById(id);
        // An id that is not found also produces a new message, so the returned id can differ from
        // the one passed in.
        if (msg == null) {
            return createMessage(an, messageType, message);
        }

        msg.setNotification(an);
        msg.setType(AsyncNotificationMessageType.valueOf(messageType.name()));
        msg.setMessage(messages.getMessage(message.getKey(), message.getParams(), message.getKey()));
        // The timestamp is refreshed, so a rewritten message shows the time of its latest write.
        msg.setCreateTime(new Date());

        return id;
    }

    /**
     * Does the same steps as the raw writer but localizes the Message itself; only
     * updateMessageJpa calls it.
     */
    private Long createMessage(AsyncNotificationEntity an, AsyncNotificationMessageTypeDto messageType, Message message) {
        final AsyncNotificationMessageEntity msg = new AsyncNotificationMessageEntity();
        msg.setNotification(an);
        msg.setMessage(messages.getMessage(message.getKey(), message.getParams(), message.getKey()));
        msg.setType(AsyncNotificationMessageType.valueOf(messageType.name()));
        msg.setCreateTime(new Date());

        return asyncNotificationMessageDao.persist(msg);
    }


    private AsyncNotificationMessageEntity findMessageById(final Long id) {
        // Only NoResultException becomes null with a warning; any other exception from the DAO
        // propagates.
        try {
            return asyncNotificationMessageDao.findById(id);
        } catch (NoResultException ex) {
            logger.warn("Async message ({}) not found.", id);
            return null;
        }
    }
}
