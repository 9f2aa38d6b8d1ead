<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="wizardPage" value="${true}"/><c:set var="titleKey" value="application.wizard.user.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %><%@ include file="/WEB-INF/jsp/include/wizardSteps.jspf" %>
<form:form modelAttribute="userForm">
<ui:field path="securityRealm" label="application.wizard.userForm.securityRealm" type="select" items="${allAuthTypes}" onchange="lt.update(this)"/>
<ui:field path="username" label="application.wizard.userForm.username" state="${usernameState}"/>
<ui:field path="password" label="application.wizard.userForm.password" type="password" state="${passwordState}"/>
<ui:field path="checkPassword" label="application.wizard.userForm.checkPassword" type="password" state="${checkPasswordState}"/>
<ui:field path="timezone" label="application.wizard.userForm.timezone" type="select" items="${availableTimezonesLabels}" state="${timezoneState}"/>
<c:forEach items="ldapServer,managerDn,managerPassword,baseDn,userDn,userSearchFilter,groupDn,groupRoleAttribute,groupSearchFilter" var="n">
<ui:field path="${n}" label="application.wizard.userForm.${n}" type="${n eq 'managerPassword' ? 'password' : 'text'}" state="${requestScope[n.concat('State')]}"/></c:forEach>
<c:if test="${testConnectionButtonState ne 'hidden'}"><div class="field"><label for="testUsername"><spring:message code="application.securityRealmForm.testUsername"/></label><input id="testUsername" name="testUsername"></div>
<div class="field"><label for="testPassword"><spring:message code="application.securityRealmForm.testPassword"/></label><input id="testPassword" name="testPassword" type="password"></div>
<p><button type="button" onclick="lt.test(this, 'ldap/test')"><spring:message code="application.button.testConnection"/></button><span class="test-result"></span></p></c:if>
<p><c:if test="${not empty backLinkUrl}"><a href="${base}${backLinkUrl}"><spring:message code="application.button.back"/></a> </c:if><button name="action" value="next"><spring:message code="application.button.next"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
