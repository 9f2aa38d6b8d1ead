<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1><c:out value="${syncName}"/>: <spring:message code="application.sync.action.runExceptionally"/></h1>
<form:form modelAttribute="runExceptionallyForm" action="${base}/synchronization/${syncId}/runExceptionally">
<ui:field path="actionType" label="application.sync.actionType" type="select" items="${actions}" onchange="lt.update(this)"/>
<ui:field path="syncFromType" label="application.sync.syncFromType" type="select" items="${syncFromTypes}" state="${syncFromTypeState}" onchange="lt.update(this)"/>
<ui:field path="syncFromDateTime" label="application.sync.syncFromDateTime" state="${syncFromDateTimeState}"/>
<ui:field path="diffSyncMode" label="application.sync.diffSyncMode" type="select" items="${diffSyncModes}" state="${diffSyncModeState}"/>
<ui:field path="diffCheckUpdate" label="application.sync.diffCheckUpdate" type="select" items="${diffCheckUpdatesTypes}" state="${diffCheckUpdatesTypesState}"/>
<ui:field path="databaseUpdate" label="application.sync.databaseUpdate" type="select" items="${databaseUpdates}" state="${databaseUpdateState}"/>
<ui:field path="cleanAndSyncToTmpTable" label="application.sync.cleanAndSyncToTmpTable" type="select" items="${cleanAndSyncToTmpTableTypes}" state="${cleanAndSyncToTmpTableState}"/>
<ui:field path="sncEncodedQuery" label="application.sync.sncEncodedQuery" state="${sncEncodedQueryEnabled ? '' : 'readonly'}"/>
<ui:field path="thread" label="application.sync.thread" type="select" items="${threads}"/>
<ui:field path="schedulerPriority" label="application.sync.priority" type="select" items="${priorities}"/>
<c:if test="${advancedSettingsState ne 'removed'}"><h2><spring:message code="breadcrumb.synchronization.edit.advancedSettings"/></h2>
<ui:field path="advancedSettingsSubForm.autoSchemaUpdate" label="application.sync.autoSchemaUpdate" type="select" items="${autoSchemaUpdateOptions}" state="${empty autoSchemaUpdateOptions ? 'removed' : autoSchemaUpdateState}"/>
<ui:field path="advancedSettingsSubForm.deleteType" label="application.sync.deleteType" type="select" items="${deleteTypes}" state="${deleteTypeState}"/>
<ui:field path="advancedSettingsSubForm.consistencyCheck" label="application.sync.consistencyCheck" type="select" items="${consistencyCheckTypes}" state="${consistencyCheckState}"/>
<ui:field path="advancedSettingsSubForm.downloadAllUpdated" label="application.sync.downloadAllUpdated" type="select" items="${downloadAllUpdatedTypes}" state="${downloadAllUpdatedState}"/></c:if>
<form:errors cssClass="error"/>
<p><a href="${base}/synchronization/${syncId}"><spring:message code="application.button.back"/></a> <button name="action" value="execute"${doubleConfirmDelete ? ' onclick="return confirm(this.textContent + \'?\')"' : ''}><spring:message code="application.sync.execute"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
