<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.user.create.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="userForm">
<ui:field path="username" label="application.user.form.username"/>
<ui:field path="setPassword" label="application.user.form.setPassword" type="checkbox" state="${setPasswordState}"/>
<ui:field path="password" label="application.user.form.password" type="password"/>
<ui:field path="checkPassword" label="application.user.form.checkPassword" type="password"/>
<div class="field"><label><spring:message code="application.user.form.securityRealm"/></label><c:forEach items="DATABASE,LDAP,SSO" var="r"><label><form:checkbox path="securityRealm" value="${r}"/> <spring:message code="application.security.securityRealm.${fn:toLowerCase(r)}"/></label> </c:forEach><form:errors path="securityRealm" cssClass="error"/></div>
<ui:field path="timezone" label="application.user.form.timezone" type="select" items="${availableTimezonesLabels}"/>
<div class="field"><label><spring:message code="application.user.form.roles"/></label><c:forEach items="${roles}" var="role"><spring:message code="role.name.${role.roleName}" text="${role.roleName}" var="roleLabel"/><span><form:checkbox path="addedRoles" value="${role.id}" label="${roleLabel}"/></span></c:forEach><form:errors path="addedRoles" cssClass="error"/></div>
<p><a href="${base}/settings/user"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
