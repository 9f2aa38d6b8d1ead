-- Config database, Oracle: the tables and views of sql/h2/V1__config_database.sql in Oracle's types. Run by Flyway
-- (service/LordeTiaFlywayConfiguration).

CREATE TABLE activityLog (
    cancelRequested number(1),
    latestDateCoveredFromAggregate number(1),
    recordsCounted number(1),
    activityDataStorage_id number(19) unique,
    deletedCount number(19),
    endDate timestamp(6),
    id number(19) not null,
    insertedCount number(19),
    keysForDiffDownloaded number(19),
    latestDateCovered timestamp(6),
    mirrorDbCount number(19),
    newestEntryDate timestamp(6),
    resumeDataStorage_id number(19) unique,
    scheduledStart timestamp(6),
    scheduler_id number(19),
    serviceNowCount number(19),
    startDate timestamp(6),
    synchronization number(19),
    totalKeysForDiff number(19),
    totalToDelete number(19),
    totalToDeleteFromArchive number(19),
    totalToInsert number(19),
    totalToUpdate number(19),
    updatedCount number(19),
    startedBy varchar2(255 char),
    backupType varchar2(255 char),
    metaDataChange varchar2(255 char),
    migrationStatus varchar2(255 char),
    status varchar2(255 char),
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE asyncNotification (
    totalCount number(10) not null,
    totalDone number(10) not null,
    id number(19) not null,
    asyncName varchar2(255 char) not null,
    description varchar2(255 char),
    subName varchar2(255 char),
    status varchar2(255 char),
    primary key (id)
);

CREATE TABLE asyncNotificationMessage (
    createTime timestamp(6),
    id number(19) not null,
    notificationId number(19),
    message clob not null,
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE auditEventLog (
    created timestamp(6),
    id number(19) not null,
    data clob,
    code varchar2(255 char),
    createdBy varchar2(255 char),
    event varchar2(255 char),
    primary key (id)
);

CREATE TABLE choiceValue (
    sequence number(10),
    column_id number(19),
    id number(19) not null,
    choiceValue varchar2(255 char),
    label varchar2(255 char),
    primary key (id)
);

CREATE TABLE clusterNode (
    checkIn timestamp(6),
    id number(19) not null,
    clusterNodeId varchar2(255 char),
    installationName varchar2(255 char),
    quartzId varchar2(255 char),
    schedulerState varchar2(255 char),
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE columnMapping (
    columnOrder number(19),
    id number(19) not null,
    name varchar2(255 char),
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE config (
    isDefaultValue number(1),
    id number(19) not null,
    property_comment clob,
    property_key varchar2(255 char),
    property_value clob,
    primary key (id)
);

CREATE TABLE dataStorage (
    id number(19) not null,
    syncId number(19),
    dataAsString clob,
    data clob,
    primary key (id)
);

CREATE TABLE formElement (
    maxLength number(10),
    position number(10),
    createdAt timestamp(6) not null,
    id number(19) not null,
    synchronization_id number(19) not null,
    type varchar2(31 char) not null,
    columnName varchar2(255 char),
    internalType varchar2(255 char),
    primary key (id),
    unique (synchronization_id, type, columnName)
);

CREATE TABLE index_column (
    column_id number(19) not null,
    index_id number(19) not null
);

CREATE TABLE license (
    activated timestamp(6),
    id number(19) not null,
    license_key varchar2(255 char),
    primary key (id)
);

CREATE TABLE mirror_db (
    isDefaultDatabase number(1),
    id number(19) not null,
    name varchar2(255 char) not null unique,
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE mirrorTable (
    id number(19) not null,
    sync_id number(19),
    name varchar2(255 char),
    shardScheduleSysId varchar2(255 char),
    tmpName varchar2(255 char),
    primary key (id)
);

CREATE TABLE notification (
    id number(19) not null,
    synchronization_id number(19),
    notificationReceiver varchar2(4000 char),
    notificationEvent varchar2(255 char),
    notificationType varchar2(255 char),
    primary key (id)
);

CREATE TABLE permission (
    id number(19) not null,
    permission_name varchar2(255 char),
    primary key (id)
);

CREATE TABLE role (
    id number(19) not null,
    role_name varchar2(255 char),
    primary key (id)
);

CREATE TABLE role_permission (
    permission_id number(19) not null,
    role_id number(19) not null
);

CREATE TABLE scheduler (
    dayOfMonth number(10),
    dayOfWeek number(10),
    dayOfYear number(10),
    daysOfWeek number(10),
    hour number(10),
    minute number(10),
    period number(10),
    second number(10),
    startDate date,
    syncFromOffset number(10),
    id number(19) not null,
    sync_id number(19),
    schedulerType varchar2(31 char) not null,
    cronExpression varchar2(255 char),
    executionType varchar2(255 char),
    monthlyRule varchar2(255 char),
    schedulerDefinitionType varchar2(255 char),
    weekOfMonth varchar2(255 char),
    primary key (id)
);

CREATE TABLE SEQUENCE_TABLE_GENERATOR (
    SEQ_NEXT_VALUE number(19),
    SEQ_TABLE_NAME varchar2(255 char) not null,
    primary key (SEQ_TABLE_NAME)
);

CREATE TABLE sncPlugin (
    id number(19) not null,
    idToProcess number(19),
    topic varchar2(255 char),
    primary key (id)
);

CREATE TABLE snowColumn (
    choice number(10),
    dvIsArrayType number(1),
    dvLength number(10),
    isArrayType number(1) not null,
    isFormTitleColumn number(1) not null,
    isReferenceColumn number(1) not null,
    length number(10),
    columnMappingDisplayValue_id number(19) unique,
    columnMapping_id number(19) unique,
    excluded_snowtable_id number(19),
    id number(19) not null,
    latest_snowtable_id number(19),
    snowtable_id number(19),
    columnLabel varchar2(255 char),
    dvType varchar2(255 char),
    name varchar2(255 char),
    reference varchar2(255 char),
    sysId varchar2(255 char),
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE snowIndex (
    id number(19) not null,
    primary key (id)
);

CREATE TABLE snowTable (
    orderInView number(10),
    retentionPeriod number(10),
    id number(19) not null,
    snowviewtable_id number(19),
    type varchar2(31 char) not null,
    userQuery varchar2(1000 char),
    localDir varchar2(255 char),
    masterTable varchar2(255 char),
    name varchar2(255 char),
    prefix varchar2(255 char),
    sysId varchar2(255 char),
    dataFormat varchar2(255 char),
    format varchar2(255 char),
    synchronizationType varchar2(255 char),
    primary key (id)
);

CREATE TABLE statsCount (
    count number(19),
    id number(19) not null,
    numberOfRecords number(19),
    referenceId number(19),
    subtype raw(255),
    type varchar2(255 char),
    primary key (id)
);

CREATE TABLE synchronization (
    checkRecordsMatchingQuery number(1) not null,
    enabled number(1) not null,
    includeInheritedColumns number(1) not null,
    manual number(1) not null,
    schedulerPriority number(10),
    workflow number(10),
    created timestamp(6),
    full_scheduler_id number(19) unique,
    id number(19) not null,
    inc_scheduler_id number(19) unique,
    lastLog_id number(19) unique,
    mirror_db_id number(19),
    mirror_fs_id number(19),
    rotationGroup_id number(19) unique,
    snowTable_id number(19) unique,
    updated timestamp(6),
    cleanAndSyncToTmpTable varchar2(255 char),
    createdBy varchar2(255 char),
    incrementalColumn varchar2(255 char),
    mirrorTableName varchar2(255 char) unique,
    name varchar2(255 char) not null unique,
    updatedBy varchar2(255 char),
    autoSchemaUpdate varchar2(255 char),
    consistencyCheck varchar2(255 char),
    dbCheckUpdates varchar2(255 char),
    deletetype varchar2(255 char),
    diffCheckUpdates varchar2(255 char),
    referenceFieldType varchar2(255 char),
    rotation varchar2(255 char),
    primary key (id)
);

CREATE TABLE synchronization_tag (
    synchronization_id number(19) not null,
    tag_id number(19) not null,
    primary key (synchronization_id, tag_id)
);

CREATE TABLE syncOption (
    useSystemValue number(1),
    id number(19) not null,
    sync_id number(19),
    optionKey varchar2(255 char),
    value varchar2(255 char),
    primary key (id)
);

CREATE TABLE tableRotationGroup (
    id number(19) not null,
    rotationType varchar2(255 char),
    primary key (id)
);

CREATE TABLE tableRotationSchedule (
    isOffline number(1),
    id number(19) not null,
    rotationGroup_id number(19),
    validFrom timestamp(6),
    validTo timestamp(6),
    sysId varchar2(255 char),
    tableName varchar2(255 char),
    primary key (id)
);

CREATE TABLE tag (
    id number(19) not null,
    color varchar2(255 char),
    name varchar2(255 char) unique,
    primary key (id)
);

CREATE TABLE user_role (
    roles_id number(19) not null,
    users_id number(19) not null
);

CREATE TABLE users (
    active number(1) not null,
    failedLoginCount number(19),
    id number(19) not null,
    password varchar2(255 char),
    timezone varchar2(255 char),
    username varchar2(255 char) unique,
    primary key (id)
);

CREATE TABLE userSecurityRealm (
    user_id number(19) not null,
    name varchar2(255 char)
);

ALTER TABLE activityLog ADD CONSTRAINT fk_activityLog_activityDataStorage_id FOREIGN KEY (activityDataStorage_id) REFERENCES dataStorage (id);
ALTER TABLE activityLog ADD CONSTRAINT fk_activityLog_resumeDataStorage_id FOREIGN KEY (resumeDataStorage_id) REFERENCES dataStorage (id);
ALTER TABLE activityLog ADD CONSTRAINT fk_activityLog_synchronization FOREIGN KEY (synchronization) REFERENCES synchronization (id);
ALTER TABLE asyncNotificationMessage ADD CONSTRAINT fk_asyncNotificationMessage_notificationId FOREIGN KEY (notificationId) REFERENCES asyncNotification (id);
ALTER TABLE choiceValue ADD CONSTRAINT fk_choiceValue_column_id FOREIGN KEY (column_id) REFERENCES snowColumn (id);
ALTER TABLE formElement ADD CONSTRAINT fk_formElement_synchronization_id FOREIGN KEY (synchronization_id) REFERENCES synchronization (id);
ALTER TABLE index_column ADD CONSTRAINT fk_index_column_index_id FOREIGN KEY (index_id) REFERENCES snowIndex (id);
ALTER TABLE index_column ADD CONSTRAINT fk_index_column_column_id FOREIGN KEY (column_id) REFERENCES snowColumn (id);
ALTER TABLE mirrorTable ADD CONSTRAINT fk_mirrorTable_sync_id FOREIGN KEY (sync_id) REFERENCES synchronization (id);
ALTER TABLE notification ADD CONSTRAINT fk_notification_synchronization_id FOREIGN KEY (synchronization_id) REFERENCES synchronization (id);
ALTER TABLE role_permission ADD CONSTRAINT fk_role_permission_permission_id FOREIGN KEY (permission_id) REFERENCES permission (id);
ALTER TABLE role_permission ADD CONSTRAINT fk_role_permission_role_id FOREIGN KEY (role_id) REFERENCES role (id);
ALTER TABLE scheduler ADD CONSTRAINT fk_scheduler_sync_id FOREIGN KEY (sync_id) REFERENCES synchronization (id);
ALTER TABLE snowColumn ADD CONSTRAINT fk_snowColumn_columnMapping_id FOREIGN KEY (columnMapping_id) REFERENCES columnMapping (id);
ALTER TABLE snowColumn ADD CONSTRAINT fk_snowColumn_columnMappingDisplayValue_id FOREIGN KEY (columnMappingDisplayValue_id) REFERENCES columnMapping (id);
ALTER TABLE snowColumn ADD CONSTRAINT fk_snowColumn_latest_snowtable_id FOREIGN KEY (latest_snowtable_id) REFERENCES snowTable (id);
ALTER TABLE snowColumn ADD CONSTRAINT fk_snowColumn_excluded_snowtable_id FOREIGN KEY (excluded_snowtable_id) REFERENCES snowTable (id);
ALTER TABLE snowColumn ADD CONSTRAINT fk_snowColumn_snowtable_id FOREIGN KEY (snowtable_id) REFERENCES snowTable (id);
ALTER TABLE snowTable ADD CONSTRAINT fk_snowTable_snowviewtable_id FOREIGN KEY (snowviewtable_id) REFERENCES snowTable (id);
ALTER TABLE synchronization ADD CONSTRAINT fk_synchronization_full_scheduler_id FOREIGN KEY (full_scheduler_id) REFERENCES scheduler (id);
ALTER TABLE synchronization ADD CONSTRAINT fk_synchronization_inc_scheduler_id FOREIGN KEY (inc_scheduler_id) REFERENCES scheduler (id);
-- synchronization.lastLog_id has no foreign key: the H2 migration copies the synchronizations before their activity logs
ALTER TABLE synchronization ADD CONSTRAINT fk_synchronization_mirror_db_id FOREIGN KEY (mirror_db_id) REFERENCES mirror_db (id);
ALTER TABLE synchronization ADD CONSTRAINT fk_synchronization_mirror_fs_id FOREIGN KEY (mirror_fs_id) REFERENCES mirror_db (id);
ALTER TABLE synchronization ADD CONSTRAINT fk_synchronization_rotationGroup_id FOREIGN KEY (rotationGroup_id) REFERENCES tableRotationGroup (id);
ALTER TABLE synchronization ADD CONSTRAINT fk_synchronization_snowTable_id FOREIGN KEY (snowTable_id) REFERENCES snowTable (id);
ALTER TABLE synchronization_tag ADD CONSTRAINT fk_synchronization_tag_tag_id FOREIGN KEY (tag_id) REFERENCES tag (id);
ALTER TABLE synchronization_tag ADD CONSTRAINT fk_synchronization_tag_synchronization_id FOREIGN KEY (synchronization_id) REFERENCES synchronization (id);
ALTER TABLE syncOption ADD CONSTRAINT fk_syncOption_sync_id FOREIGN KEY (sync_id) REFERENCES synchronization (id);
ALTER TABLE tableRotationSchedule ADD CONSTRAINT fk_tableRotationSchedule_rotationGroup_id FOREIGN KEY (rotationGroup_id) REFERENCES tableRotationGroup (id);
ALTER TABLE user_role ADD CONSTRAINT fk_user_role_roles_id FOREIGN KEY (roles_id) REFERENCES role (id);
ALTER TABLE user_role ADD CONSTRAINT fk_user_role_users_id FOREIGN KEY (users_id) REFERENCES users (id);
ALTER TABLE userSecurityRealm ADD CONSTRAINT fk_userSecurityRealm_user_id FOREIGN KEY (user_id) REFERENCES users (id);

-- Quartz JDBC job store (org/quartz/impl/jdbcjobstore/tables_oracle.sql of Quartz 2.5)
CREATE TABLE qrtz_job_details
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    JOB_NAME  VARCHAR2(200) NOT NULL,
    JOB_GROUP VARCHAR2(200) NOT NULL,
    DESCRIPTION VARCHAR2(250) NULL,
    JOB_CLASS_NAME   VARCHAR2(250) NOT NULL, 
    IS_DURABLE VARCHAR2(1) NOT NULL,
    IS_NONCONCURRENT VARCHAR2(1) NOT NULL,
    IS_UPDATE_DATA VARCHAR2(1) NOT NULL,
    REQUESTS_RECOVERY VARCHAR2(1) NOT NULL,
    JOB_DATA BLOB NULL,
    CONSTRAINT QRTZ_JOB_DETAILS_PK PRIMARY KEY (SCHED_NAME,JOB_NAME,JOB_GROUP)
);

CREATE TABLE qrtz_triggers
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    TRIGGER_NAME VARCHAR2(200) NOT NULL,
    TRIGGER_GROUP VARCHAR2(200) NOT NULL,
    JOB_NAME  VARCHAR2(200) NOT NULL, 
    JOB_GROUP VARCHAR2(200) NOT NULL,
    DESCRIPTION VARCHAR2(250) NULL,
    NEXT_FIRE_TIME NUMBER(13) NULL,
    PREV_FIRE_TIME NUMBER(13) NULL,
    PRIORITY NUMBER(13) NULL,
    TRIGGER_STATE VARCHAR2(16) NOT NULL,
    TRIGGER_TYPE VARCHAR2(8) NOT NULL,
    START_TIME NUMBER(13) NOT NULL,
    END_TIME NUMBER(13) NULL,
    CALENDAR_NAME VARCHAR2(200) NULL,
    MISFIRE_INSTR NUMBER(2) NULL,
    JOB_DATA BLOB NULL,
    CONSTRAINT QRTZ_TRIGGERS_PK PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
    CONSTRAINT QRTZ_TRIGGER_TO_JOBS_FK FOREIGN KEY (SCHED_NAME,JOB_NAME,JOB_GROUP) 
      REFERENCES QRTZ_JOB_DETAILS(SCHED_NAME,JOB_NAME,JOB_GROUP) 
);

CREATE TABLE qrtz_simple_triggers
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    TRIGGER_NAME VARCHAR2(200) NOT NULL,
    TRIGGER_GROUP VARCHAR2(200) NOT NULL,
    REPEAT_COUNT NUMBER(7) NOT NULL,
    REPEAT_INTERVAL NUMBER(12) NOT NULL,
    TIMES_TRIGGERED NUMBER(10) NOT NULL,
    CONSTRAINT QRTZ_SIMPLE_TRIG_PK PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
    CONSTRAINT QRTZ_SIMPLE_TRIG_TO_TRIG_FK FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP) 
	REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);

CREATE TABLE qrtz_cron_triggers
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    TRIGGER_NAME VARCHAR2(200) NOT NULL,
    TRIGGER_GROUP VARCHAR2(200) NOT NULL,
    CRON_EXPRESSION VARCHAR2(120) NOT NULL,
    TIME_ZONE_ID VARCHAR2(80),
    CONSTRAINT QRTZ_CRON_TRIG_PK PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
    CONSTRAINT QRTZ_CRON_TRIG_TO_TRIG_FK FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP) 
      REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);

CREATE TABLE qrtz_simprop_triggers
  (          
    SCHED_NAME VARCHAR2(120) NOT NULL,
    TRIGGER_NAME VARCHAR2(200) NOT NULL,
    TRIGGER_GROUP VARCHAR2(200) NOT NULL,
    STR_PROP_1 VARCHAR2(512) NULL,
    STR_PROP_2 VARCHAR2(512) NULL,
    STR_PROP_3 VARCHAR2(512) NULL,
    INT_PROP_1 NUMBER(10) NULL,
    INT_PROP_2 NUMBER(10) NULL,
    LONG_PROP_1 NUMBER(13) NULL,
    LONG_PROP_2 NUMBER(13) NULL,
    DEC_PROP_1 NUMERIC(13,4) NULL,
    DEC_PROP_2 NUMERIC(13,4) NULL,
    BOOL_PROP_1 VARCHAR2(1) NULL,
    BOOL_PROP_2 VARCHAR2(1) NULL,
    CONSTRAINT QRTZ_SIMPROP_TRIG_PK PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
    CONSTRAINT QRTZ_SIMPROP_TRIG_TO_TRIG_FK FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP) 
      REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);

CREATE TABLE qrtz_blob_triggers
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    TRIGGER_NAME VARCHAR2(200) NOT NULL,
    TRIGGER_GROUP VARCHAR2(200) NOT NULL,
    BLOB_DATA BLOB NULL,
    CONSTRAINT QRTZ_BLOB_TRIG_PK PRIMARY KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP),
    CONSTRAINT QRTZ_BLOB_TRIG_TO_TRIG_FK FOREIGN KEY (SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP) 
        REFERENCES QRTZ_TRIGGERS(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP)
);

CREATE TABLE qrtz_calendars
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    CALENDAR_NAME  VARCHAR2(200) NOT NULL, 
    CALENDAR BLOB NOT NULL,
    CONSTRAINT QRTZ_CALENDARS_PK PRIMARY KEY (SCHED_NAME,CALENDAR_NAME)
);

CREATE TABLE qrtz_paused_trigger_grps
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    TRIGGER_GROUP  VARCHAR2(200) NOT NULL, 
    CONSTRAINT QRTZ_PAUSED_TRIG_GRPS_PK PRIMARY KEY (SCHED_NAME,TRIGGER_GROUP)
);

CREATE TABLE qrtz_fired_triggers 
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    ENTRY_ID VARCHAR2(95) NOT NULL,
    TRIGGER_NAME VARCHAR2(200) NOT NULL,
    TRIGGER_GROUP VARCHAR2(200) NOT NULL,
    INSTANCE_NAME VARCHAR2(200) NOT NULL,
    FIRED_TIME NUMBER(13) NOT NULL,
    SCHED_TIME NUMBER(13) NOT NULL,
    PRIORITY NUMBER(13) NOT NULL,
    STATE VARCHAR2(16) NOT NULL,
    JOB_NAME VARCHAR2(200) NULL,
    JOB_GROUP VARCHAR2(200) NULL,
    IS_NONCONCURRENT VARCHAR2(1) NULL,
    REQUESTS_RECOVERY VARCHAR2(1) NULL,
    CONSTRAINT QRTZ_FIRED_TRIGGER_PK PRIMARY KEY (SCHED_NAME,ENTRY_ID)
);

CREATE TABLE qrtz_scheduler_state 
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    INSTANCE_NAME VARCHAR2(200) NOT NULL,
    LAST_CHECKIN_TIME NUMBER(13) NOT NULL,
    CHECKIN_INTERVAL NUMBER(13) NOT NULL,
    CONSTRAINT QRTZ_SCHEDULER_STATE_PK PRIMARY KEY (SCHED_NAME,INSTANCE_NAME)
);

CREATE TABLE qrtz_locks
  (
    SCHED_NAME VARCHAR2(120) NOT NULL,
    LOCK_NAME  VARCHAR2(40) NOT NULL, 
    CONSTRAINT QRTZ_LOCKS_PK PRIMARY KEY (SCHED_NAME,LOCK_NAME)
);

create index idx_qrtz_j_req_recovery on qrtz_job_details(SCHED_NAME,REQUESTS_RECOVERY);

create index idx_qrtz_j_grp on qrtz_job_details(SCHED_NAME,JOB_GROUP);

create index idx_qrtz_t_j on qrtz_triggers(SCHED_NAME,JOB_NAME,JOB_GROUP);

create index idx_qrtz_t_jg on qrtz_triggers(SCHED_NAME,JOB_GROUP);

create index idx_qrtz_t_c on qrtz_triggers(SCHED_NAME,CALENDAR_NAME);

create index idx_qrtz_t_g on qrtz_triggers(SCHED_NAME,TRIGGER_GROUP);

create index idx_qrtz_t_state on qrtz_triggers(SCHED_NAME,TRIGGER_STATE);

create index idx_qrtz_t_n_state on qrtz_triggers(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP,TRIGGER_STATE);

create index idx_qrtz_t_n_g_state on qrtz_triggers(SCHED_NAME,TRIGGER_GROUP,TRIGGER_STATE);

create index idx_qrtz_t_next_fire_time on qrtz_triggers(SCHED_NAME,NEXT_FIRE_TIME);

create index idx_qrtz_t_nft_st on qrtz_triggers(SCHED_NAME,TRIGGER_STATE,NEXT_FIRE_TIME);

create index idx_qrtz_t_nft_misfire on qrtz_triggers(SCHED_NAME,MISFIRE_INSTR,NEXT_FIRE_TIME);

create index idx_qrtz_t_nft_st_misfire on qrtz_triggers(SCHED_NAME,MISFIRE_INSTR,NEXT_FIRE_TIME,TRIGGER_STATE);

create index idx_qrtz_t_nft_st_misfire_grp on qrtz_triggers(SCHED_NAME,MISFIRE_INSTR,NEXT_FIRE_TIME,TRIGGER_GROUP,TRIGGER_STATE);

create index idx_qrtz_ft_trig_inst_name on qrtz_fired_triggers(SCHED_NAME,INSTANCE_NAME);

create index idx_qrtz_ft_inst_job_req_rcvry on qrtz_fired_triggers(SCHED_NAME,INSTANCE_NAME,REQUESTS_RECOVERY);

create index idx_qrtz_ft_j_g on qrtz_fired_triggers(SCHED_NAME,JOB_NAME,JOB_GROUP);

create index idx_qrtz_ft_jg on qrtz_fired_triggers(SCHED_NAME,JOB_GROUP);

create index idx_qrtz_ft_t_g on qrtz_fired_triggers(SCHED_NAME,TRIGGER_NAME,TRIGGER_GROUP);

create index idx_qrtz_ft_tg on qrtz_fired_triggers(SCHED_NAME,TRIGGER_GROUP);

-- Spring Security remember-me tokens (security/rememberme/SchemaAwareJdbcTokenRepository)
CREATE TABLE persistent_logins (
    username varchar2(64 char) not null,
    series varchar2(64 char) not null,
    token varchar2(64 char) not null,
    last_used timestamp not null,
    primary key (series)
);

-- Earliest next fire time of each Quartz job that is not paused (domain/synchronization/NextFireTimeViewEntity)
CREATE VIEW minFireTimeView AS
SELECT t.JOB_NAME AS job_name, MIN(t.NEXT_FIRE_TIME) AS next_fire_time
FROM QRTZ_TRIGGERS t
WHERE t.TRIGGER_STATE NOT IN ('PAUSED', 'PAUSED_BLOCKED')
GROUP BY t.JOB_NAME;

-- An activity log with its total, its duration in milliseconds and the type of its ServiceNow object
-- (domain/activity/ActivityLogViewEntity)
CREATE VIEW activityLogView AS
SELECT a.id, a.synchronization, a.type, a.startedBy, a.scheduledStart, a.startDate, a.endDate, a.status,
       a.migrationStatus, a.insertedCount, a.updatedCount, a.deletedCount, a.totalToInsert, a.totalToUpdate,
       a.totalToDelete, COALESCE(a.serviceNowCount, a.mirrorDbCount) AS total,
       (EXTRACT(DAY FROM (a.endDate - a.startDate)) * 86400000 + EXTRACT(HOUR FROM (a.endDate - a.startDate)) * 3600000
        + EXTRACT(MINUTE FROM (a.endDate - a.startDate)) * 60000 + ROUND(EXTRACT(SECOND FROM (a.endDate - a.startDate)) * 1000)) AS duration, o.type AS snowtableType, a.recordsCounted,
       a.totalKeysForDiff, a.keysForDiffDownloaded
FROM activityLog a
LEFT JOIN synchronization s ON s.id = a.synchronization
LEFT JOIN snowTable o ON o.id = s.snowTable_id;

-- A synchronization with its Quartz state (job "SyncId_<id>", triggers "SyncId_<id>_IncrementalLoad" and
-- "SyncId_<id>_SchedulerId_<n>_AdditionalSchedulerLoad", service/scheduler/SchedulerServiceImpl) and its last log
-- (domain/synchronization/SynchronizationViewEntity)
CREATE VIEW synchronizationView AS
SELECT s.id, s.name, s.manual,
       (CASE WHEN EXISTS (SELECT 1 FROM QRTZ_TRIGGERS t WHERE t.JOB_NAME = 'SyncId_' || s.id
                          AND (t.TRIGGER_STATE = 'BLOCKED'
                               OR (t.TRIGGER_STATE = 'WAITING'
                                   AND t.NEXT_FIRE_TIME <= ROUND((CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS DATE) - DATE '1970-01-01') * 86400000))))
             THEN 1 ELSE 0 END) AS waiting,
       (CASE WHEN EXISTS (SELECT 1 FROM QRTZ_FIRED_TRIGGERS f WHERE f.JOB_NAME = 'SyncId_' || s.id
                          AND f.STATE = 'EXECUTING') THEN 1 ELSE 0 END) AS running,
       (SELECT MIN(f.FIRED_TIME) FROM QRTZ_FIRED_TRIGGERS f WHERE f.JOB_NAME = 'SyncId_' || s.id
                          AND f.STATE = 'EXECUTING') AS runningSinceLong,
       (SELECT m.next_fire_time FROM minFireTimeView m WHERE m.job_name = 'SyncId_' || s.id) AS nextStartLong,
       (SELECT MIN(t.NEXT_FIRE_TIME) FROM QRTZ_TRIGGERS t
         WHERE t.TRIGGER_NAME = 'SyncId_' || s.id || '_IncrementalLoad'
           AND t.TRIGGER_STATE NOT IN ('PAUSED', 'PAUSED_BLOCKED')) AS nextIncrementalStartLong,
       (SELECT MIN(t.NEXT_FIRE_TIME) FROM QRTZ_TRIGGERS t
         WHERE t.TRIGGER_NAME LIKE 'SyncId_' || s.id || '\_SchedulerId\_%\_AdditionalSchedulerLoad'
           AND t.TRIGGER_STATE NOT IN ('PAUSED', 'PAUSED_BLOCKED')) AS nextFullStartLong,
       s.enabled, s.lastLog_id,
       (EXTRACT(DAY FROM (l.endDate - l.startDate)) * 86400000 + EXTRACT(HOUR FROM (l.endDate - l.startDate)) * 3600000
        + EXTRACT(MINUTE FROM (l.endDate - l.startDate)) * 60000 + ROUND(EXTRACT(SECOND FROM (l.endDate - l.startDate)) * 1000)) AS lastDuration,
       s.mirrorTableName, s.deletetype, s.includeInheritedColumns, s.autoSchemaUpdate,
       s.created, s.createdBy, s.updated, s.updatedBy,
       l.startDate AS lastStartDate, l.status AS lastStatus,
       CAST(l.insertedCount AS INTEGER) AS lastInsertedCount, CAST(l.updatedCount AS INTEGER) AS lastUpdatedCount,
       CAST(l.deletedCount AS INTEGER) AS lastDeletedCount, COALESCE(l.serviceNowCount, l.mirrorDbCount) AS lastTotal,
       s.referenceFieldType, o.type AS snowtableType, o.userQuery AS snowtableUserquery,
       i.schedulerDefinitionType AS incSchedulerDefinitionType, s.schedulerPriority,
       s.mirror_db_id, s.mirror_fs_id, s.workflow, s.snowTable_id
FROM synchronization s
LEFT JOIN activityLog l ON l.id = s.lastLog_id
LEFT JOIN snowTable o ON o.id = s.snowTable_id
LEFT JOIN scheduler i ON i.id = s.inc_scheduler_id;

-- Permissions (dao/identity/PermissionEnum without the ROLE_ prefix that LordeTiaDatabaseUserDetailsService adds)
INSERT INTO permission (id, permission_name) VALUES (1, 'PERMISSION_SYNCHRONIZATION_READ');
INSERT INTO permission (id, permission_name) VALUES (2, 'PERMISSION_SYNCHRONIZATION_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (3, 'PERMISSION_CACHE_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (4, 'PERMISSION_REPAIR_SCHEDULER');
INSERT INTO permission (id, permission_name) VALUES (5, 'PERMISSION_USER_READ');
INSERT INTO permission (id, permission_name) VALUES (6, 'PERMISSION_USER_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (7, 'PERMISSION_USER_CHANGE_OWN_PASSWORD');
INSERT INTO permission (id, permission_name) VALUES (8, 'PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC');
INSERT INTO permission (id, permission_name) VALUES (9, 'PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL');
INSERT INTO permission (id, permission_name) VALUES (10, 'PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF');
INSERT INTO permission (id, permission_name) VALUES (11, 'PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM');
INSERT INTO permission (id, permission_name) VALUES (12, 'PERMISSION_SYNCHRONIZATION_NOTIFICATION');
INSERT INTO permission (id, permission_name) VALUES (13, 'PERMISSION_SYNCHRONIZATIONS_IMPORT');
INSERT INTO permission (id, permission_name) VALUES (14, 'PERMISSION_SYNCHRONIZATIONS_EXPORT');
INSERT INTO permission (id, permission_name) VALUES (15, 'PERMISSION_SMTP_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (16, 'PERMISSION_DATABASE_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (17, 'PERMISSION_LICENSE_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (18, 'PERMISSION_SERVICE_NOW_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (19, 'PERMISSION_ABOUT_CONFIG');
INSERT INTO permission (id, permission_name) VALUES (20, 'PERMISSION_THEME_MANAGE');
INSERT INTO permission (id, permission_name) VALUES (21, 'PERMISSION_LOGS_READ');
INSERT INTO permission (id, permission_name) VALUES (22, 'PERMISSION_LOG_THREAD_DUMP');
INSERT INTO permission (id, permission_name) VALUES (23, 'PERMISSION_STATS_READ');
INSERT INTO permission (id, permission_name) VALUES (24, 'PERMISSION_DATA_VIEWER');
INSERT INTO permission (id, permission_name) VALUES (25, 'PERMISSION_DATA_VIEWER_MANAGE');

-- SUPER_ADMINISTRATOR is the role the wizard gives its first user (service/identity/UserServiceImpl)
INSERT INTO role (id, role_name) VALUES (1, 'SUPER_ADMINISTRATOR');
INSERT INTO role (id, role_name) VALUES (2, 'ADMINISTRATOR');
INSERT INTO role (id, role_name) VALUES (3, 'USER');
INSERT INTO role_permission (role_id, permission_id) SELECT 1, id FROM permission;
INSERT INTO role_permission (role_id, permission_id) SELECT 2, id FROM permission
    WHERE permission_name NOT IN ('PERMISSION_USER_MANAGE', 'PERMISSION_LICENSE_MANAGE', 'PERMISSION_ABOUT_CONFIG');
INSERT INTO role_permission (role_id, permission_id) SELECT 3, id FROM permission
    WHERE permission_name IN ('PERMISSION_SYNCHRONIZATION_READ', 'PERMISSION_USER_CHANGE_OWN_PASSWORD', 'PERMISSION_DATA_VIEWER');
-- The table generators of permission and role start after the rows above.
INSERT INTO SEQUENCE_TABLE_GENERATOR (SEQ_TABLE_NAME, SEQ_NEXT_VALUE) VALUES ('PERMISSION', 100);
INSERT INTO SEQUENCE_TABLE_GENERATOR (SEQ_TABLE_NAME, SEQ_NEXT_VALUE) VALUES ('ROLE', 100);
