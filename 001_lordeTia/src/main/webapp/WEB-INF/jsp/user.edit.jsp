<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.user.edit.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="userForm">
<ui:field path="username" label="application.user.form.username" state="${usernameState}"/>
<ui:field path="timezone" label="application.user.form.timezone" type="select" items="${availableTimezonesLabels}"/>
<c:if test="${addedRolesState ne 'hidden'}"><div class="field"><label><spring:message code="application.user.form.roles"/></label><c:forEach items="${allRoles}" var="role"><spring:message code="role.name.${role.roleName}" text="${role.roleName}" var="roleLabel"/><span><form:checkbox path="addedRoles" value="${role.id}" label="${roleLabel}"/></span></c:forEach><form:errors path="addedRoles" cssClass="error"/></div></c:if>
<c:if test="${showRoles and addedRolesState eq 'hidden'}"><p><spring:message code="application.user.form.roles"/>: <c:out value="${roles}${not empty roles and not empty rolesLdap ? ', ' : ''}${rolesLdap}"/></p></c:if>
<p><a href="${base}/settings/user/${userId}"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
