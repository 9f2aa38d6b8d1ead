<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.dashboard.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<fmt:setLocale value="${pageContext.response.locale}"/><spring:message code="common.dateTimeFormat" var="dtf" text="yyyy-MM-dd HH:mm"/>
<p><spring:message code="application.dashboard.totalCount" arguments="${synchronizationsInfo.totalCount}"/>
<c:if test="${lastEndAvailable == 1}"> - <spring:message code="application.dashboard.lastRun"/>${' '}<fmt:formatDate value="${synchronizationsInfo.lastRunDate}" pattern="${dtf}"/></c:if></p>
<c:if test="${param.threadDumpSuccessfullyLogged ne null}"><div class="msg success"><spring:message code="application.dashboard.threadDumpLogged"/></div></c:if>
<h2><spring:message code="application.dashboard.running"/> (${totalRunning})</h2>
<ul><c:forEach items="${runningSyncs}" var="s"><li><a href="${base}/synchronization/${s.entityId}"><c:out value="${s.name}"/></a> <fmt:formatDate value="${s.lastStart}" pattern="${dtf}"/></li></c:forEach></ul>
<ul id="progress" data-ids="<c:forEach items="${runningSyncs}" var="s">${s.entityId},</c:forEach>"></ul>
<script>lt.progress(document.getElementById('progress'));</script>
<h2><spring:message code="application.dashboard.failed"/> (${totalFailed})</h2>
<ul><c:forEach items="${fails}" var="s"><li><a href="${base}/synchronization/${s.entityId}"><c:out value="${s.name}"/></a> <fmt:formatDate value="${s.lastLogEndDate}" pattern="${dtf}"/></li></c:forEach></ul>
<h2><spring:message code="application.dashboard.chart"/></h2>
<lt:chart id="dailySynchronizedCounts" name="dailySynchronizedCounts" json="${dailySynchronizedCounts}"/>
<p class="tabs">
<a href="${base}/dashboard/pastTab" class="${pastTabState}"><spring:message code="application.dashboard.pastTab"/></a>
<a href="${base}/dashboard/failedTab" class="${failedTabState}"><spring:message code="application.dashboard.failedTab"/></a>
<a href="${base}/dashboard/upcomingTab" class="${upcomingTabState}"><spring:message code="application.dashboard.upcomingTab"/></a>
</p>
<table>
<c:choose><c:when test="${showUpcomingSynchronizationsTab}">
<tr><th><spring:message code="application.dashboard.name"/></th><th><spring:message code="application.dashboard.nextStart"/></th><th><spring:message code="application.dashboard.lastStatus"/></th></tr>
<c:forEach items="${synchronizations.items}" var="s"><tr><td><a href="${base}/synchronization/${s.entityId}"><c:out value="${s.name}"/></a></td><td><fmt:formatDate value="${s.nextStart}" pattern="${dtf}"/></td><td>${s.lastSyncStatus}</td></tr></c:forEach>
</c:when><c:otherwise>
<tr><th><spring:message code="application.dashboard.name"/></th><th><spring:message code="application.dashboard.status"/></th><th><spring:message code="application.dashboard.start"/></th><th><spring:message code="application.dashboard.end"/></th><th><spring:message code="application.dashboard.duration"/></th><th><spring:message code="application.dashboard.counts"/></th></tr>
<c:forEach items="${synchronizations.items}" var="a"><tr><td><a href="${base}/synchronization/${a.synchronization.id}/history/${a.id}"><c:out value="${a.synchronization.name}"/></a></td><td>${a.status}</td>
<td><fmt:formatDate value="${a.startDate}" pattern="${dtf}"/></td><td><fmt:formatDate value="${a.endDate}" pattern="${dtf}"/></td><td>${ltf:duration(a.startDate, a.endDate)}</td>
<td>+${a.insertedCount} ~${a.updatedCount} -${a.deletedCount}</td></tr></c:forEach>
</c:otherwise></c:choose>
</table>
<c:if test="${synchronizations.totalItems > 0}"><p><c:forEach begin="${synchronizations.firstPageNumber}" end="${synchronizations.lastPageNumber}" var="n"><a href="?pageInfo.pageNumber=${n}" class="${n == synchronizations.pageNumber ? 'disabled' : ''}">${n}</a> </c:forEach></p></c:if>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
