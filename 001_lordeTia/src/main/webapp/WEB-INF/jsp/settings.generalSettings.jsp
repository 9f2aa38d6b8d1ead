<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.generalSettings.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="generalSettingsForm"><c:set var="L" value="application.generalSettingsForm."/>
<ui:field path="activityLogsCleanerEnabled" label="${L}activityLogsCleanerEnabled" type="select" items="${enabledDisabledOptions}"/>
<ui:field path="activityLogsCleanerCleanupDb" label="${L}activityLogsCleanerCleanupDb" type="select" items="${yesNoOptions}"/>
<ui:field path="activityLogsCleanerCleanupAfterInDays" label="${L}activityLogsCleanerCleanupAfterInDays"/>
<ui:field path="consistencyCheckEnabled" label="${L}consistencyCheckEnabled" type="select" items="${enabledDisabledOptions}" state="${state}"/>
<ui:field path="consistencyCheckIssueWarnings" label="${L}consistencyCheckIssueWarnings" type="select" items="${yesNoOptions}" state="${state}"/>
<ui:field path="skipFailingRecordsEnabled" label="${L}skipFailingRecordsEnabled" type="select" items="${enabledDisabledOptions}"/>
<ui:field path="skipFailingRecordsLimit" label="${L}skipFailingRecordsLimit"/>
<ui:field path="dataTruncation" label="${L}dataTruncation" type="select" items="${enabledDisabledOptions}" state="${fieldsState}"/>
<ui:field path="warnOnMissingColumns" label="${L}warnOnMissingColumns" type="select" items="${enabledDisabledOptions}"/>
<ui:field path="cleanAndSyncToTmpTable" label="${L}cleanAndSyncToTmpTable" type="select" items="${useTmpTablesOptions}" state="${fieldsState}"/>
<ui:field path="archivingSupport" label="${L}archivingSupport" type="select" items="${enabledDisabledOptions}"/>
<ui:field path="deleteType" label="${L}deleteType" type="select" items="${deleteTypes}"/>
<ui:field path="synchronizeIndexes" label="${L}synchronizeIndexes" type="select" items="${yesNoOptions}" state="${synchronizeIndexesState}"/>
<ui:field path="diffCheckUpdates" label="${L}diffCheckUpdates" type="select" items="${yesNoOptions}"/>
<ui:field path="databaseCheckUpdates" label="${L}databaseCheckUpdates" type="select" items="${yesNoOptions}" state="${fieldsState}"/>
<ui:field path="mirrorDataTimezone" label="${L}mirrorDataTimezone" type="select" items="${availableTimezonesLabels}" state="${fieldsState}"/>
<ui:field path="dataTypesWithTimezone" label="${L}dataTypesWithTimezone" type="select" items="${yesNoOptions}" state="${fieldsState}"/>
<ui:field path="autoSchemaUpdateFillInDefaultValue" label="${L}autoSchemaUpdateFillInDefaultValue" type="select" items="${yesNoOptions}" state="${fieldsState}"/>
<ui:field path="autoSchemaUpdateKeepDeletedColumns" label="${L}autoSchemaUpdateKeepDeletedColumns" type="select" items="${yesNoOptions}" state="${fieldsState}"/>
<ui:field path="auditErrorsAndWarnings" label="${L}auditErrorsAndWarnings" type="select" items="${enabledDisabledOptions}"/>
<ui:field path="attachmentsDir" label="${L}attachmentsDir"/>
<ui:field path="backupsDir" label="${L}backupsDir"/>
<ui:field path="activityLogsDir" label="${L}activityLogsDir"/>
<ui:field path="clusterNodeType" label="${L}clusterNodeType" type="select" items="${allTypes}" state="${clusterNodeState}"/>
<ui:field path="clusterNodeName" label="${L}clusterNodeName" state="${clusterNodeState}"/>
<p><a href="${base}/settings"><spring:message code="application.button.back"/></a> <button name="action" value="clearCaches"><spring:message code="application.button.clearCaches"/></button> <button name="action" value="repairSchedulers"><spring:message code="application.button.repairSchedulers"/></button> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
