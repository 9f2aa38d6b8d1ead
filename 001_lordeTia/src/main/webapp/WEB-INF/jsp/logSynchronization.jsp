<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1><c:out value="${synchronization.name}"/>: <spring:message code="application.sync.log"/></h1><%@ include file="/WEB-INF/jsp/include/syncTabs.jspf" %>
<c:set var="u" value="${base}/synchronization/${syncId}/history/${logId}"/>
<p><a href="${u}">${log.type}${' '}${log.status}</a> <a href="${u}/log/download"><spring:message code="application.sync.download"/></a> <a href="${u}/log/downloadLogs"><spring:message code="application.sync.downloadLogs"/></a>
<c:if test="${dryRunResultFileExists}"> <a href="${u}/log/downloadDryRun"><spring:message code="application.sync.downloadDryRun"/></a></c:if></p>
<p><spring:message code="${logContent.status.code}"/></p>
<%-- the log reader gives HTML lines with the text escaped --%><div class="log">${logContent.content}</div>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
