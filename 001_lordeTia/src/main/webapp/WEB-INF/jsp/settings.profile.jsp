<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.profile.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<table>
<tr><th><spring:message code="application.user.form.username"/></th><td><c:out value="${user.username}"/></td></tr>
<tr><th><spring:message code="application.user.form.timezone"/></th><td><c:out value="${user.timezone.ID}"/></td></tr>
<tr><th><spring:message code="application.user.form.roles"/></th><td><c:out value="${roles}${not empty roles and not empty rolesLdap ? ', ' : ''}${rolesLdap}"/></td></tr>
<tr><th><spring:message code="application.user.form.permissions"/></th><td><c:out value="${permissions}"/></td></tr>
</table>
<p><c:if test="${changePasswordButtonState eq 'enabled'}"><a href="${base}/settings/profile/credentials"><spring:message code="application.button.changePassword"/></a> </c:if><a href="${base}/settings/profile/timezone"><spring:message code="application.button.changeTimezone"/></a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
