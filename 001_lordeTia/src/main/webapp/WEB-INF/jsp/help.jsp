<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.help.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<ul>
<c:forEach items="UserManual,AdministratorGuide,RestApiGuide,PerformanceApi,DataViewer,LordeTiaMonitorUserManual,ServiceNowUpgrade,ErrorCodes,ReleaseNotes" var="d">
<li><a href="${base}/help/${d}.html"><spring:message code="application.help.${d}"/></a></li></c:forEach>
<li><a href="${base}/help/LordeTiaPerformanceApi.xml"><spring:message code="application.help.LordeTiaPerformanceApi"/></a></li>
</ul>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
