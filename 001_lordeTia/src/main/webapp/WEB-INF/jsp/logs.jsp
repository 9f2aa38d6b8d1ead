<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.logs.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="${base}/settings/logs/download"><spring:message code="application.button.downloadAll"/></a></p>
<table><tr><th><a href="?orderBy=name"><spring:message code="application.logs.name"/></a></th><th><a href="?orderBy=updatedOn"><spring:message code="application.logs.updatedOn"/></a></th></tr>
<c:forEach items="${logs}" var="l"><tr><td><a href="${base}/settings/logs/download/${fn:escapeXml(l.name)}"><c:out value="${l.name}"/></a></td><td><fmt:formatDate value="${l.updatedOn}" pattern="yyyy-MM-dd HH:mm:ss"/></td></tr></c:forEach></table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
