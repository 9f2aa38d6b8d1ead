<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.stats.requestCounts.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form method="get"><input name="minutesToShow" value="${fn:escapeXml(param.minutesToShow)}"> <button><spring:message code="application.button.refresh"/></button></form>
<table><c:forEach items="${requestCounts}" var="e"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
