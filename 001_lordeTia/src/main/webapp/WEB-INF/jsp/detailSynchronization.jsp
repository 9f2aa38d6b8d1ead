<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<spring:message code="common.dateTimeFormat" var="dtf"/><c:set var="s" value="${synchronization}"/>
<h1><c:out value="${syncName}"/></h1><%@ include file="/WEB-INF/jsp/include/syncTabs.jspf" %>
<form method="post" action="${base}/synchronization/${syncId}"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<p><c:if test="${runVisibility}"><c:set var="st" value="${runState}"/><c:set var="act" value="synchronizeNow"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${diffState}"/><c:set var="act" value="differentialSynchronization"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${cleanState}"/><c:set var="act" value="deleteAndSynchronize"/><c:set var="confirm" value="${true}"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${fullBackupState}"/><c:set var="act" value="deleteAndSynchronize"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${syncDisplayValuesState}"/><c:set var="act" value="syncDisplayValues"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${runState}"/><c:set var="act" value="consistencyCheck"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${resumeLastSyncState}"/><c:set var="act" value="resumeLastSync"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %>
<c:set var="st" value="${runExceptionallyState}"/><c:set var="act" value="runExceptionally"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %></c:if>
<c:if test="${cancelVisibility}"><c:set var="st" value="${cancelState}"/><c:set var="act" value="cancelSynchronization"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %></c:if>
<c:if test="${activateVisibility}"><c:set var="st" value="enabled"/><c:set var="act" value="activateSynchronization"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %></c:if>
<c:if test="${deactivateVisibility}"><c:set var="st" value="${deactivateState}"/><c:set var="act" value="deactivateSynchronization"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %></c:if></p>
<c:if test="${runVisibility and syncFromState ne 'hidden' and syncFromState ne 'removed'}"><p><input type="datetime-local" onchange="this.form.syncFromLong.value = new Date(this.value).getTime()"><input type="hidden" name="syncFromLong"> <c:out value="${syncFromDefault}"/>
<c:set var="st" value="${syncFromState}"/><c:set var="act" value="syncFrom"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %></p></c:if>
<p><select name="deleteTables"><option value="false"><spring:message code="application.sync.keepTables"/></option><option value="true"><spring:message code="application.sync.deleteTables"/></option></select>
<c:set var="st" value="${deleteState}"/><c:set var="act" value="deleteSynchronization"/><c:set var="confirm" value="${true}"/><%@ include file="/WEB-INF/jsp/include/button.jspf" %></p>
</form>
<p><c:if test="${settingsButtonState ne 'disabled'}"><a href="${base}/synchronization/${syncId}/${settingsPageName}"><spring:message code="application.sync.settings"/></a> <a href="${base}/synchronization/${syncId}/advancedSettings"><spring:message code="breadcrumb.synchronization.edit.advancedSettings"/></a> </c:if>
<c:if test="${settingsButtonEditMappingsState eq 'enabled'}"><a href="${base}/synchronization/${syncId}/mappings"><spring:message code="breadcrumb.synchronization.edit.mappings"/></a> </c:if>
<a href="${base}/synchronization/${syncId}/scheduler"><spring:message code="breadcrumb.synchronization.edit.scheduler"/></a></p>
<table>
<tr><th><spring:message code="application.sync.type"/></th><td><spring:message code="${s.snowObject.type.key}"/> (<c:out value="${s.snowObject.name}"/>)</td></tr>
<tr><th><spring:message code="application.sync.enabled"/></th><td>${s.enabled}</td></tr>
<tr><th><spring:message code="application.sync.mirrorTableName"/></th><td><c:out value="${synchronizationMirrorTableNames}"/></td></tr>
<c:if test="${usesLocalDir}"><tr><th><spring:message code="application.sync.localDir"/></th><td><c:out value="${localDirAbsolute}"/></td></tr></c:if>
<tr><th><spring:message code="application.sync.deleteType"/></th><td><c:out value="${deleteStrategy}"/></td></tr>
<tr><th><spring:message code="application.sync.sncEncodedQuery"/></th><td><c:out value="${formattedEncodedQuery}"/></td></tr>
<tr><th><spring:message code="application.sync.lastStatus"/></th><td><c:if test="${not empty lastLogId}"><a href="${base}/synchronization/${syncId}/history/${lastLogId}">${lastSyncStatus}</a> <c:out value="${duration}"/></c:if></td></tr>
<tr><th><spring:message code="application.sync.nextStart"/></th><td><fmt:formatDate value="${nextStart}" pattern="${dtf}"/></td></tr>
<c:forEach items="${schedulers}" var="x"><tr><th><spring:message code="${x.left}"/></th><td><c:out value="${x.right}"/></td></tr></c:forEach>
</table>
<h2><spring:message code="application.sync.columns"/></h2>
<p><c:forEach items="${columns}" var="col" varStatus="i"><c:if test="${not i.first}">, </c:if><c:out value="${col.name}"/></c:forEach></p>
<h2><spring:message code="application.dashboard.chart"/></h2>
<lt:chart id="synchronizedCounts" name="synchronizedCounts" json="${synchronizedCounts}"/>
<lt:chart id="synchronizationDurations" name="synchronizationDurations" json="${synchronizationDurations}"/>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
