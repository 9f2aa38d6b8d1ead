-- Config database, H2: every table and view the JPA entities (domain/**), the remember-me token store
-- (security/rememberme) and Quartz's JDBC job store use. Run by Flyway (service/LordeTiaFlywayConfiguration).

CREATE TABLE activityLog (
    cancelRequested boolean,
    latestDateCoveredFromAggregate boolean,
    recordsCounted boolean,
    activityDataStorage_id bigint unique,
    deletedCount bigint,
    endDate timestamp(6),
    id bigint not null,
    insertedCount bigint,
    keysForDiffDownloaded bigint,
    latestDateCovered timestamp(6),
    mirrorDbCount bigint,
    newestEntryDate timestamp(6),
    resumeDataStorage_id bigint unique,
    scheduledStart timestamp(6),
    scheduler_id bigint,
    serviceNowCount bigint,
    startDate timestamp(6),
    synchronization bigint,
    totalKeysForDiff bigint,
    totalToDelete bigint,
    totalToDeleteFromArchive bigint,
    totalToInsert bigint,
    totalToUpdate bigint,
    updatedCount bigint,
    startedBy varchar(255),
    backupType varchar(255),
    metaDataChange varchar(255),
    migrationStatus varchar(255),
    status varchar(255),
    type varchar(255),
    primary key (id)
);

CREATE TABLE asyncNotification (
    totalCount integer not null,
    totalDone integer not null,
    id bigint not null,
    asyncName varchar(255) not null,
    description varchar(255),
    subName varchar(255),
    status varchar(255),
    primary key (id)
);

CREATE TABLE asyncNotificationMessage (
    createTime timestamp(6),
    id bigint not null,
    notificationId bigint,
    message varchar(1000000) not null,
    type varchar(255),
    primary key (id)
);

CREATE TABLE auditEventLog (
    created timestamp(6),
    id bigint not null,
    data varchar(65535),
    code varchar(255),
    createdBy varchar(255),
    event varchar(255),
    primary key (id)
);

CREATE TABLE choiceValue (
    sequence integer,
    column_id bigint,
    id bigint not null,
    choiceValue varchar(255),
    label varchar(255),
    primary key (id)
);

CREATE TABLE clusterNode (
    checkIn timestamp(6),
    id bigint not null,
    clusterNodeId varchar(255),
    installationName varchar(255),
    quartzId varchar(255),
    schedulerState varchar(255),
    type varchar(255),
    primary key (id)
);

CREATE TABLE columnMapping (
    columnOrder bigint,
    id bigint not null,
    name varchar(255),
    type varchar(255),
    primary key (id)
);

CREATE TABLE config (
    isDefaultValue boolean,
    id bigint not null,
    property_comment varchar(1000000),
    property_key varchar(255),
    property_value varchar(1000000),
    primary key (id)
);

CREATE TABLE dataStorage (
    id bigint not null,
    syncId bigint,
    dataAsString varchar(65535),
    data clob,
    primary key (id)
);

CREATE TABLE formElement (
    maxLength integer,
    position integer,
    createdAt timestamp(6) not null,
    id bigint not null,
    synchronization_id bigint not null,
    type varchar(31) not null,
    columnName varchar(255),
    internalType varchar(255),
    primary key (id),
    unique (synchronization_id, type, columnName)
);

CREATE TABLE index_column (
    column_id bigint not null,
    index_id bigint not null
);

CREATE TABLE license (
    activated timestamp(6),
    id bigint not null,
    license_key varchar(255),
    primary key (id)
);

CREATE TABLE mirror_db (
    isDefaultDatabase boolean,
    id bigint not null,
    name varchar(255) not null unique,
    type varchar(255),
    primary key (id)
);

CREATE TABLE mirrorTable (
    id bigint not null,
    sync_id bigint,
    name varchar(255),
    shardScheduleSysId varchar(255),
    tmpName varchar(255),
    primary key (id)
);

CREATE TABLE notification (
    id bigint not null,
    synchronization_id bigint,
    notificationReceiver varchar(4000),
    notificationEvent varchar(255),
    notificationType varchar(255),
    primary key (id)
);

CREATE TABLE permission (
    id bigint not null,
    permission_name varchar(255),
    primary key (id)
);

CREATE TABLE role (
    id bigint not null,
    role_name varchar(255),
    primary key (id)
);

CREATE TABLE role_permission (
    permission_id bigint not null,
    role_id bigint not null
);

CREATE TABLE scheduler (
    dayOfMonth integer,
    dayOfWeek integer,
    dayOfYear integer,
    daysOfWeek integer,
    "hour" integer,
    "minute" integer,
    period integer,
    "second" integer,
    startDate date,
    syncFromOffset integer,
    id bigint not null,
    sync_id bigint,
    schedulerType varchar(31) not null,
    cronExpression varchar(255),
    executionType varchar(255),
    monthlyRule varchar(255),
    schedulerDefinitionType varchar(255),
    weekOfMonth varchar(255),
    primary key (id)
);

CREATE TABLE SEQUENCE_TABLE_GENERATOR (
    SEQ_NEXT_VALUE bigint,
    SEQ_TABLE_NAME varchar(255) not null,
    primary key (SEQ_TABLE_NAME)
);

CREATE TABLE sncPlugin (
    id bigint not null,
    idToProcess bigint,
    topic varchar(255),
    primary key (id)
);

CREATE TABLE snowColumn (
    choice integer,
    dvIsArrayType boolean,
    dvLength integer,
    isArrayType boolean not null,
    isFormTitleColumn boolean not null,
    isReferenceColumn boolean not null,
    length integer,
    columnMappingDisplayValue_id bigint unique,
    columnMapping_id bigint unique,
    excluded_snowtable_id bigint,
    id bigint not null,
    latest_snowtable_id bigint,
    snowtable_id bigint,
    columnLabel varchar(255),
    dvType varchar(255),
    name varchar(255),
    reference varchar(255),
    sysId varchar(255),
    type varchar(255),
    primary key (id)
);

CREATE TABLE snowIndex (
    id bigint not null,
    primary key (id)
);

CREATE TABLE snowTable (
    orderInView integer,
    retentionPeriod integer,
    id bigint not null,
    snowviewtable_id bigint,
    type varchar(31) not null,
    userQuery varchar(1000),
    localDir varchar(255),
    masterTable varchar(255),
    name varchar(255),
    prefix varchar(255),
    sysId varchar(255),
    dataFormat varchar(255),
    format varchar(255),
    synchronizationType varchar(255),
    primary key (id)
);

CREATE TABLE statsCount (
    count bigint,
    id bigint not null,
    numberOfRecords bigint,
    referenceId bigint,
    subtype varbinary(255),
    type varchar(255),
    primary key (id)
);

CREATE TABLE synchronization (
    checkRecordsMatchingQuery boolean not null,
    enabled boolean not null,
    includeInheritedColumns boolean not null,
    manual boolean not null,
    schedulerPriority integer,
    workflow integer,
    created timestamp(6),
    full_scheduler_id bigint unique,
    id bigint not null,
    inc_scheduler_id bigint unique,
    lastLog_id bigint unique,
    mirror_db_id bigint,
    mirror_fs_id bigint,
    rotationGroup_id bigint unique,
    snowTable_id bigint unique,
    updated timestamp(6),
    cleanAndSyncToTmpTable varchar(255),
    createdBy varchar(255),
    incrementalColumn varchar(255),
    mirrorTableName varchar(255) unique,
    name varchar(255) not null unique,
    updatedBy varchar(255),
    autoSchemaUpdate varchar(255),
    consistencyCheck varchar(255),
    dbCheckUpdates varchar(255),
    deletetype varchar(255),
    diffCheckUpdates varchar(255),
    referenceFieldType varchar(255),
    rotation varchar(255),
    primary key (id)
);

CREATE TABLE synchronization_tag (
    synchronization_id bigint not null,
    tag_id bigint not null,
    primary key (synchronization_id, tag_id)
);

CREATE TABLE syncOption (
    useSystemValue boolean,
    id bigint not null,
    sync_id bigint,
    optionKey varchar(255),
    "value" varchar(255),
    primary key (id)
);

CREATE TABLE tableRotationGroup (
    id bigint not null,
    rotationType varchar(255),
    primary key (id)
);

CREATE TABLE tableRotationSchedule (
    isOffline boolean,
    id bigint not null,
    rotationGroup_id bigint,
    validFrom timestamp(6),
    validTo timestamp(6),
    sysId varchar(255),
    tableName varchar(255),
    primary key (id)
);

CREATE TABLE tag (
    id bigint not null,
    color varchar(255),
    name varchar(255) unique,
    primary key (id)
);

CREATE TABLE user_role (
    roles_id bigint not null,
    users_id bigint not null
);

CREATE TABLE users (
    active boolean not null,
    failedLoginCount bigint,
    id bigint not null,
    password varchar(255),
    timezone varchar(255),
    username varchar(255) unique,
    primary key (id)
);

CREATE TABLE userSecurityRealm (
    user_id bigint not null,
    name varchar(255)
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

-- Quartz JDBC job store (org/quartz/impl/jdbcjobstore/tables_h2.sql of Quartz 2.5, IMAGE as BLOB)
CREATE TABLE QRTZ_CALENDARS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  CALENDAR_NAME VARCHAR (200)  NOT NULL ,
  CALENDAR BLOB NOT NULL
);

CREATE TABLE QRTZ_CRON_TRIGGERS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  TRIGGER_NAME VARCHAR (200)  NOT NULL ,
  TRIGGER_GROUP VARCHAR (200)  NOT NULL ,
  CRON_EXPRESSION VARCHAR (120)  NOT NULL ,
  TIME_ZONE_ID VARCHAR (80) 
);

CREATE TABLE QRTZ_FIRED_TRIGGERS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  ENTRY_ID VARCHAR (95)  NOT NULL ,
  TRIGGER_NAME VARCHAR (200)  NOT NULL ,
  TRIGGER_GROUP VARCHAR (200)  NOT NULL ,
  INSTANCE_NAME VARCHAR (200)  NOT NULL ,
  FIRED_TIME BIGINT NOT NULL ,
  SCHED_TIME BIGINT NOT NULL ,
  PRIORITY INTEGER NOT NULL ,
  STATE VARCHAR (16)  NOT NULL,
  JOB_NAME VARCHAR (200)  NULL ,
  JOB_GROUP VARCHAR (200)  NULL ,
  IS_NONCONCURRENT BOOLEAN  NULL ,
  REQUESTS_RECOVERY BOOLEAN  NULL 
);

CREATE TABLE QRTZ_PAUSED_TRIGGER_GRPS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  TRIGGER_GROUP VARCHAR (200)  NOT NULL 
);

CREATE TABLE QRTZ_SCHEDULER_STATE (
  SCHED_NAME VARCHAR(120) NOT NULL,
  INSTANCE_NAME VARCHAR (200)  NOT NULL ,
  LAST_CHECKIN_TIME BIGINT NOT NULL ,
  CHECKIN_INTERVAL BIGINT NOT NULL
);

CREATE TABLE QRTZ_LOCKS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  LOCK_NAME VARCHAR (40)  NOT NULL 
);

CREATE TABLE QRTZ_JOB_DETAILS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  JOB_NAME VARCHAR (200)  NOT NULL ,
  JOB_GROUP VARCHAR (200)  NOT NULL ,
  DESCRIPTION VARCHAR (250) NULL ,
  JOB_CLASS_NAME VARCHAR (250)  NOT NULL ,
  IS_DURABLE BOOLEAN  NOT NULL ,
  IS_NONCONCURRENT BOOLEAN  NOT NULL ,
  IS_UPDATE_DATA BOOLEAN  NOT NULL ,
  REQUESTS_RECOVERY BOOLEAN  NOT NULL ,
  JOB_DATA BLOB NULL
);

CREATE TABLE QRTZ_SIMPLE_TRIGGERS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  TRIGGER_NAME VARCHAR (200)  NOT NULL ,
  TRIGGER_GROUP VARCHAR (200)  NOT NULL ,
  REPEAT_COUNT BIGINT NOT NULL ,
  REPEAT_INTERVAL BIGINT NOT NULL ,
  TIMES_TRIGGERED BIGINT NOT NULL
);

CREATE TABLE QRTZ_SIMPROP_TRIGGERS (
    SCHED_NAME VARCHAR(120) NOT NULL,
    TRIGGER_NAME VARCHAR(200) NOT NULL,
    TRIGGER_GROUP VARCHAR(200) NOT NULL,
    STR_PROP_1 VARCHAR(512) NULL,
    STR_PROP_2 VARCHAR(512) NULL,
    STR_PROP_3 VARCHAR(512) NULL,
    INT_PROP_1 INTEGER NULL,
    INT_PROP_2 INTEGER NULL,
    LONG_PROP_1 BIGINT NULL,
    LONG_PROP_2 BIGINT NULL,
    DEC_PROP_1 NUMERIC(13,4) NULL,
    DEC_PROP_2 NUMERIC(13,4) NULL,
    BOOL_PROP_1 BOOLEAN NULL,
    BOOL_PROP_2 BOOLEAN NULL
);

CREATE TABLE QRTZ_BLOB_TRIGGERS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  TRIGGER_NAME VARCHAR (200)  NOT NULL ,
  TRIGGER_GROUP VARCHAR (200)  NOT NULL ,
  BLOB_DATA BLOB NULL
);

CREATE TABLE QRTZ_TRIGGERS (
  SCHED_NAME VARCHAR(120) NOT NULL,
  TRIGGER_NAME VARCHAR (200)  NOT NULL ,
  TRIGGER_GROUP VARCHAR (200)  NOT NULL ,
  JOB_NAME VARCHAR (200)  NOT NULL ,
  JOB_GROUP VARCHAR (200)  NOT NULL ,
  DESCRIPTION VARCHAR (250) NULL ,
  NEXT_FIRE_TIME BIGINT NULL ,
  PREV_FIRE_TIME BIGINT NULL ,
  PRIORITY INTEGER NULL ,
  TRIGGER_STATE VARCHAR (16)  NOT NULL ,
  TRIGGER_TYPE VARCHAR (8)  NOT NULL ,
  START_TIME BIGINT NOT NULL ,
  END_TIME BIGINT NULL ,
  CALENDAR_NAME VARCHAR (200)  NULL ,
  MISFIRE_INSTR SMALLINT NULL ,
  JOB_DATA BLOB NULL
);

ALTER TABLE QRTZ_CALENDARS  ADD
  CONSTRAINT PK_QRTZ_CALENDARS PRIMARY KEY  
  (
    SCHED_NAME,
    CALENDAR_NAME
  );

ALTER TABLE QRTZ_CRON_TRIGGERS  ADD
  CONSTRAINT PK_QRTZ_CRON_TRIGGERS PRIMARY KEY  
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  );

ALTER TABLE QRTZ_FIRED_TRIGGERS  ADD
  CONSTRAINT PK_QRTZ_FIRED_TRIGGERS PRIMARY KEY  
  (
    SCHED_NAME,
    ENTRY_ID
  );

ALTER TABLE QRTZ_PAUSED_TRIGGER_GRPS  ADD
  CONSTRAINT PK_QRTZ_PAUSED_TRIGGER_GRPS PRIMARY KEY  
  (
    SCHED_NAME,
    TRIGGER_GROUP
  );

ALTER TABLE QRTZ_SCHEDULER_STATE  ADD
  CONSTRAINT PK_QRTZ_SCHEDULER_STATE PRIMARY KEY  
  (
    SCHED_NAME,
    INSTANCE_NAME
  );

ALTER TABLE QRTZ_LOCKS  ADD
  CONSTRAINT PK_QRTZ_LOCKS PRIMARY KEY  
  (
    SCHED_NAME,
    LOCK_NAME
  );

ALTER TABLE QRTZ_JOB_DETAILS  ADD
  CONSTRAINT PK_QRTZ_JOB_DETAILS PRIMARY KEY  
  (
    SCHED_NAME,
    JOB_NAME,
    JOB_GROUP
  );

ALTER TABLE QRTZ_SIMPLE_TRIGGERS  ADD
  CONSTRAINT PK_QRTZ_SIMPLE_TRIGGERS PRIMARY KEY  
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  );

ALTER TABLE QRTZ_SIMPROP_TRIGGERS  ADD
  CONSTRAINT PK_QRTZ_SIMPROP_TRIGGERS PRIMARY KEY  
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  );

ALTER TABLE QRTZ_TRIGGERS  ADD
  CONSTRAINT PK_QRTZ_TRIGGERS PRIMARY KEY  
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  );

ALTER TABLE QRTZ_CRON_TRIGGERS ADD
  CONSTRAINT FK_QRTZ_CRON_TRIGGERS_QRTZ_TRIGGERS FOREIGN KEY
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  ) REFERENCES QRTZ_TRIGGERS (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  ) ON DELETE CASCADE;


ALTER TABLE QRTZ_SIMPLE_TRIGGERS ADD
  CONSTRAINT FK_QRTZ_SIMPLE_TRIGGERS_QRTZ_TRIGGERS FOREIGN KEY
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  ) REFERENCES QRTZ_TRIGGERS (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  ) ON DELETE CASCADE;

ALTER TABLE QRTZ_SIMPROP_TRIGGERS ADD
  CONSTRAINT FK_QRTZ_SIMPROP_TRIGGERS_QRTZ_TRIGGERS FOREIGN KEY
  (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  ) REFERENCES QRTZ_TRIGGERS (
    SCHED_NAME,
    TRIGGER_NAME,
    TRIGGER_GROUP
  ) ON DELETE CASCADE;


ALTER TABLE QRTZ_TRIGGERS ADD
  CONSTRAINT FK_QRTZ_TRIGGERS_QRTZ_JOB_DETAILS FOREIGN KEY
  (
    SCHED_NAME,
    JOB_NAME,
    JOB_GROUP
  ) REFERENCES QRTZ_JOB_DETAILS (
    SCHED_NAME,
    JOB_NAME,
    JOB_GROUP
  );
  

-- Spring Security remember-me tokens (security/rememberme/SchemaAwareJdbcTokenRepository)
CREATE TABLE persistent_logins (
    username varchar(64) not null,
    series varchar(64) not null,
    token varchar(64) not null,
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
       DATEDIFF('MILLISECOND', a.startDate, a.endDate) AS duration, o.type AS snowtableType, a.recordsCounted,
       a.totalKeysForDiff, a.keysForDiffDownloaded
FROM activityLog a
LEFT JOIN synchronization s ON s.id = a.synchronization
LEFT JOIN snowTable o ON o.id = s.snowTable_id;

-- A synchronization with its Quartz state (job "SyncId_<id>", triggers "SyncId_<id>_IncrementalLoad" and
-- "SyncId_<id>_SchedulerId_<n>_AdditionalSchedulerLoad", service/scheduler/SchedulerServiceImpl) and its last log
-- (domain/synchronization/SynchronizationViewEntity)
CREATE VIEW synchronizationView AS
SELECT s.id, s.name, s.manual,
       (CASE WHEN EXISTS (SELECT 1 FROM QRTZ_TRIGGERS t WHERE t.JOB_NAME = CONCAT('SyncId_', s.id)
                          AND (t.TRIGGER_STATE = 'BLOCKED'
                               OR (t.TRIGGER_STATE = 'WAITING'
                                   AND t.NEXT_FIRE_TIME <= CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT))))
             THEN TRUE ELSE FALSE END) AS waiting,
       (CASE WHEN EXISTS (SELECT 1 FROM QRTZ_FIRED_TRIGGERS f WHERE f.JOB_NAME = CONCAT('SyncId_', s.id)
                          AND f.STATE = 'EXECUTING') THEN TRUE ELSE FALSE END) AS running,
       (SELECT MIN(f.FIRED_TIME) FROM QRTZ_FIRED_TRIGGERS f WHERE f.JOB_NAME = CONCAT('SyncId_', s.id)
                          AND f.STATE = 'EXECUTING') AS runningSinceLong,
       (SELECT m.next_fire_time FROM minFireTimeView m WHERE m.job_name = CONCAT('SyncId_', s.id)) AS nextStartLong,
       (SELECT MIN(t.NEXT_FIRE_TIME) FROM QRTZ_TRIGGERS t
         WHERE t.TRIGGER_NAME = CONCAT('SyncId_', s.id, '_IncrementalLoad')
           AND t.TRIGGER_STATE NOT IN ('PAUSED', 'PAUSED_BLOCKED')) AS nextIncrementalStartLong,
       (SELECT MIN(t.NEXT_FIRE_TIME) FROM QRTZ_TRIGGERS t
         WHERE t.TRIGGER_NAME LIKE CONCAT('SyncId_', s.id, '\_SchedulerId\_%\_AdditionalSchedulerLoad')
           AND t.TRIGGER_STATE NOT IN ('PAUSED', 'PAUSED_BLOCKED')) AS nextFullStartLong,
       s.enabled, s.lastLog_id,
       DATEDIFF('MILLISECOND', l.startDate, l.endDate) AS lastDuration,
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
INSERT INTO permission (id, permission_name) VALUES
    (1, 'PERMISSION_SYNCHRONIZATION_READ'),
    (2, 'PERMISSION_SYNCHRONIZATION_MANAGE'),
    (3, 'PERMISSION_CACHE_MANAGE'),
    (4, 'PERMISSION_REPAIR_SCHEDULER'),
    (5, 'PERMISSION_USER_READ'),
    (6, 'PERMISSION_USER_MANAGE'),
    (7, 'PERMISSION_USER_CHANGE_OWN_PASSWORD'),
    (8, 'PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC'),
    (9, 'PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL'),
    (10, 'PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF'),
    (11, 'PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM'),
    (12, 'PERMISSION_SYNCHRONIZATION_NOTIFICATION'),
    (13, 'PERMISSION_SYNCHRONIZATIONS_IMPORT'),
    (14, 'PERMISSION_SYNCHRONIZATIONS_EXPORT'),
    (15, 'PERMISSION_SMTP_MANAGE'),
    (16, 'PERMISSION_DATABASE_MANAGE'),
    (17, 'PERMISSION_LICENSE_MANAGE'),
    (18, 'PERMISSION_SERVICE_NOW_MANAGE'),
    (19, 'PERMISSION_ABOUT_CONFIG'),
    (20, 'PERMISSION_THEME_MANAGE'),
    (21, 'PERMISSION_LOGS_READ'),
    (22, 'PERMISSION_LOG_THREAD_DUMP'),
    (23, 'PERMISSION_STATS_READ'),
    (24, 'PERMISSION_DATA_VIEWER'),
    (25, 'PERMISSION_DATA_VIEWER_MANAGE');

-- SUPER_ADMINISTRATOR is the role the wizard gives its first user (service/identity/UserServiceImpl)
INSERT INTO role (id, role_name) VALUES (1, 'SUPER_ADMINISTRATOR'), (2, 'ADMINISTRATOR'), (3, 'USER');
INSERT INTO role_permission (role_id, permission_id) SELECT 1, id FROM permission;
INSERT INTO role_permission (role_id, permission_id) SELECT 2, id FROM permission
    WHERE permission_name NOT IN ('PERMISSION_USER_MANAGE', 'PERMISSION_LICENSE_MANAGE', 'PERMISSION_ABOUT_CONFIG');
INSERT INTO role_permission (role_id, permission_id) SELECT 3, id FROM permission
    WHERE permission_name IN ('PERMISSION_SYNCHRONIZATION_READ', 'PERMISSION_USER_CHANGE_OWN_PASSWORD', 'PERMISSION_DATA_VIEWER');
-- The table generators of permission and role start after the rows above.
INSERT INTO SEQUENCE_TABLE_GENERATOR (SEQ_TABLE_NAME, SEQ_NEXT_VALUE) VALUES ('PERMISSION', 100), ('ROLE', 100);
