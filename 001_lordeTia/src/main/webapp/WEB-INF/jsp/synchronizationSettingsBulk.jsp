<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.sync.settings"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><c:out value="${objectNames}"/></p><c:set var="backup" value="${fn:contains(requestScope['jakarta.servlet.forward.request_uri'], 'Backup')}"/>
<form:form modelAttribute="bulkSynchronizationSettingsForm">
<ui:field path="duplicationResolutionType" label="application.sync.duplicationResolutionType" type="select" items="${availableResolutionTypes}" state="${hasDuplicateNames ? '' : 'removed'}"/>
<ui:field path="synchronizationType" label="application.sync.synchronizationType" type="select" items="${viewSynchronizationTypes}" state="${synchronizationTypeState}"/>
<ui:field path="format" label="application.sync.format" type="select" items="${formats}" state="${backup ? formatState : 'removed'}" onchange="lt.update(this)"/>
<ui:field path="localDir" label="application.sync.localDir" state="${backup ? formatState : 'removed'}"/>
<ui:field path="retentionPeriod" label="application.sync.retentionPeriod" state="${retentionPeriodState}"/>
<ui:field path="sncEncodedQuery" label="application.sync.sncEncodedQuery"/>
<ui:field path="deleteType" label="application.sync.deleteType" type="select" items="${deleteTypeItems}" state="${empty deleteTypeItems ? 'removed' : deleteTypeState}"/>
<ui:field path="autoSchemaUpdate" label="application.sync.autoSchemaUpdate" type="select" items="${autoSchemaUpdateOptions}" state="${empty autoSchemaUpdateOptions ? 'removed' : autoSchemaUpdateState}"/>
<ui:field path="referenceFieldType" label="application.sync.referenceFieldType" type="select" items="${referenceFieldTypes}" state="${empty referenceFieldTypes ? 'removed' : referenceFieldTypeState}"/>
<ui:field path="rotation" label="application.sync.rotation" type="select" items="${rotations}" state="${empty rotations ? 'removed' : ''}"/>
<ui:field path="includeInheritedColumns" label="application.sync.includeInheritedColumns" type="checkbox" state="${inheritedColumnsCheckboxState}"/>
<c:if test="${not empty tags}"><div class="field"><label><spring:message code="application.sync.tags"/></label><c:forEach items="${tags}" var="t"><label><input type="checkbox" name="tags" value="<c:out value="${t.color}:${t.name}"/>"> <c:out value="${t.name}"/></label></c:forEach></div></c:if>
<form:errors cssClass="error"/>
<p><a href="${base}${backUrl}"><spring:message code="application.button.back"/></a> <button name="action" value="save"><spring:message code="application.button.next"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
