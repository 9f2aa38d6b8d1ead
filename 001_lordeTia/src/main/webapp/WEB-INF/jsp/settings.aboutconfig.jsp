<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.aboutconfig.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<table><tr><th><spring:message code="application.configForm.key"/></th><th><spring:message code="application.configForm.value"/></th></tr>
<c:forEach items="${properties}" var="p"><tr><td><a href="${base}/settings/aboutconfig/${p.id}"><c:out value="${p.key}"/></a></td><td><c:out value="${p.value}"/></td></tr></c:forEach></table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
