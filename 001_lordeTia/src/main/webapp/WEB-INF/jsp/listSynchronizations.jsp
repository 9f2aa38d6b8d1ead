<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.listSynchronizations.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<spring:message code="common.dateTimeFormat" var="dtf"/>
<p><a href="${base}/synchronization/create"><spring:message code="application.sync.create"/></a> <a href="${base}/synchronization/create/bulk"><spring:message code="application.sync.createBulk"/></a> <a href="${base}/synchronization/history"><spring:message code="application.sync.fullHistory"/></a></p>
<c:set var="filterGroup" value="SYNCHRONIZATION"/><%@ include file="/WEB-INF/jsp/include/filter.jspf" %>
<form:form modelAttribute="listSynchronizationsForm" action="${base}/synchronization"><input type="hidden" name="filter" value="${fn:escapeXml(param.filter)}">
<table>
<tr><th></th><th><spring:message code="application.sync.name"/></th><th><spring:message code="application.sync.type"/></th><th><spring:message code="application.sync.mirrorTableName"/></th><th><spring:message code="application.sync.enabled"/></th><th><spring:message code="application.sync.lastStatus"/></th><th><spring:message code="application.sync.lastStart"/></th><th><spring:message code="application.sync.nextStart"/></th><c:if test="${showTags}"><th><spring:message code="application.sync.tags"/></th></c:if></tr>
<c:forEach items="${synchronizations.items}" var="s"><tr><td><input type="checkbox" name="entityId" value="${s.entityId}"></td><td><a href="${base}/synchronization/${s.entityId}"><c:out value="${s.name}"/></a></td><td><spring:message code="${s.type.key}"/></td><td><c:out value="${s.mirrorTableName}"/></td><td>${s.enabled}</td>
<td>${isRunningMap[s.entityId] ? 'RUNNING' : (isWaitingMap[s.entityId] ? 'WAITING' : s.lastSyncStatus)}</td><td><fmt:formatDate value="${s.lastStart}" pattern="${dtf}"/></td><td><fmt:formatDate value="${s.nextStart}" pattern="${dtf}"/></td>
<c:if test="${showTags}"><td><c:forEach items="${s.tags}" var="t"><span style="background:${fn:escapeXml(t.color)}"><c:out value="${t.name}"/></span> </c:forEach></td></c:if></tr></c:forEach>
</table>
<c:if test="${hasSomeRights}"><p><label><input type="checkbox" name="allRecords" value="true"> <spring:message code="application.sync.allRecords"/></label>
<select name="bulkAction"><c:forEach items="${groupedBulkActions}" var="g"><spring:message code="${g.key}" var="gl"/><optgroup label="${fn:escapeXml(gl)}"><c:forEach items="${g.value}" var="a"><option value="${a.key}"><c:out value="${a.value}"/></option></c:forEach></optgroup></c:forEach></select>
<label><input type="checkbox" name="deleteTables" value="true"> <spring:message code="application.sync.deleteTables"/></label>
<input type="datetime-local" onchange="this.form.syncFromLong.value = new Date(this.value).getTime()"><input type="hidden" name="syncFromLong">
<button name="action" value="bulk"><spring:message code="application.sync.apply"/></button> <button name="action" value="sync"><spring:message code="application.sync.synchronizeNow"/></button></p></c:if>
</form:form>
<c:set var="pager" value="${synchronizations}"/><%@ include file="/WEB-INF/jsp/include/pager.jspf" %>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
