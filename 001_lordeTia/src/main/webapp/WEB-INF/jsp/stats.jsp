<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.stats.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="${base}/settings/stats/download"><spring:message code="application.button.download"/></a> <a href="${base}/settings/stats?minutesToShow=60"><spring:message code="application.stats.requestCounts.title"/></a></p>
<table><c:forEach items="httpConnectionPoolLeased,httpConnectionPoolAvailable,httpConnectionPoolMax,httpConnectionPoolPending,threadPoolActiveCount,threadPoolPoolSize,threadPoolCorePoolSize,threadPoolMaxPoolSize,threadPendingTasksCount,threadsMonitor,sessionSelection,lordeTiaMonitor,lordeTiaJvm" var="k">
<tr><th><spring:message code="application.stats.${k}"/></th><td><c:out value="${requestScope[k]}"/></td></tr></c:forEach></table>
<h2><spring:message code="application.stats.targets"/></h2>
<table><c:forEach items="${targetName}" var="t" varStatus="i"><tr><th><c:out value="${t}"/> (${targetType[i.index]})</th><td>
<c:forEach items="dataProcessingThreadPoolActiveCount,dataProcessingThreadPoolPoolSize,dataProcessingThreadPoolMaxPoolSize,dataProcessingThreadPendingTasksCount,dbPoolMonitorPooledConnectionsCount,dbPoolMonitorIdleConnectionsCount,dbPoolMonitorBusyConnectionsCount,dbPoolMonitorPendingConnectionsCount,dbPoolMonitorMaxPoolSize" var="k"><spring:message code="application.stats.${k}"/>: <c:out value="${requestScope[k][i.index]}"/><br></c:forEach></td></tr></c:forEach></table>
<h2><spring:message code="application.stats.httpClientMetrics"/></h2>
<table><c:forEach items="${httpClientMetricsPerMinutePerTypeNames}" var="n" varStatus="i"><tr><th><c:out value="${n}"/></th><td><pre><c:out value="${httpClientMetricsPerMinute[i.index]}"/></pre></td></tr></c:forEach></table>
<h2><spring:message code="application.stats.clusterNodes"/></h2>
<ul><c:forEach items="${haClusterNodes}" var="n"><li><c:out value="${n}"/></li></c:forEach></ul>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
