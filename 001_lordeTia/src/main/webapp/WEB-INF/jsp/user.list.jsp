<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.user.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="${base}/settings/user/create"><spring:message code="application.button.createUser"/></a> <a href="${base}/settings/user/securityRealm"><spring:message code="application.user.securityRealm.title"/></a></p>
<table><tr><th><spring:message code="application.user.form.username"/></th><th><spring:message code="application.user.form.roles"/></th><th><spring:message code="application.user.form.active"/></th></tr>
<c:forEach items="${users.items}" var="u"><tr><td><a href="${base}/settings/user/${u.id}"><c:out value="${u.username}"/></a></td><td><c:out value="${roles[u.id]}"/></td><td>${u.active}</td></tr></c:forEach></table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
