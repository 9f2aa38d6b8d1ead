<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.user.detail.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<table>
<tr><th><spring:message code="application.user.form.username"/></th><td><c:out value="${user.username}"/></td></tr>
<tr><th><spring:message code="application.user.form.securityRealm"/></th><td><c:forEach items="${userSecurityRealmsKeys}" var="k"><spring:message code="${k}" text="${k}"/>${' '}</c:forEach></td></tr>
<tr><th><spring:message code="application.user.form.timezone"/></th><td><c:out value="${timezoneId}"/></td></tr>
<tr><th><spring:message code="application.user.form.active"/></th><td>${user.active}</td></tr>
<tr><th><spring:message code="application.user.form.roles"/></th><td><c:out value="${roles}${not empty roles and not empty rolesLdap ? ', ' : ''}${rolesLdap}"/></td></tr>
<tr><th><spring:message code="application.user.form.permissions"/></th><td><c:out value="${permissions}"/></td></tr>
</table>
<form method="post"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<a href="${base}/settings/user/${userId}/edit"><spring:message code="application.button.edit"/></a>
<c:if test="${changePasswordButtonState eq 'enabled'}"><a href="${base}/settings/user/${userId}/password"><spring:message code="application.button.changePassword"/></a></c:if>
<c:choose><c:when test="${user.active}"><button name="action" value="deactivateUser"<c:if test="${deactivateUserButtonState eq 'disabled'}"> disabled</c:if>><spring:message code="application.button.deactivate"/></button></c:when>
<c:otherwise><button name="action" value="activateUser"><spring:message code="application.button.activate"/></button></c:otherwise></c:choose>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
