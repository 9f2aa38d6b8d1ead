<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.user.securityRealm.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="securityRealmForm">
<ui:field path="securityRealm" label="application.wizard.userForm.securityRealm" type="select" items="${allAuthTypes}" onchange="lt.update(this)"/>
<c:forEach items="ldapServer,managerDn,managerPassword,baseDn,userDn,userSearchFilter,groupDn,groupRoleAttribute,groupSearchFilter" var="n">
<ui:field path="${n}" label="application.wizard.userForm.${n}" type="${n eq 'managerPassword' ? 'password' : 'text'}" state="${requestScope[n.concat('State')]}"/></c:forEach>
<ui:field path="sso.entityId" label="application.securityRealmForm.sso.entityId" state="${entityIdState}"/>
<ui:field path="sso.idpMetadata" label="application.securityRealmForm.sso.idpMetadata" type="textarea" state="${idpMetadataState}"/>
<ui:field path="sso.signingKey" label="application.securityRealmForm.sso.signingKey" type="select" items="${signingKeyValues}" state="${signingKeyState}"/>
<ui:field path="sso.encryptionKey" label="application.securityRealmForm.sso.encryptionKey" type="select" items="${encryptionKeyValues}" state="${encryptionKeyState}"/>
<ui:field path="sso.internalDbRealm" label="application.securityRealmForm.sso.internalDbRealm" type="select" items="${internalDbRealmValues}" state="${internalDbRealmState}"/>
<ui:field path="sso.rolesSource" label="application.securityRealmForm.sso.rolesSource" type="select" items="${rolesSourceValues}" state="${rolesSourceState}"/>
<ui:field path="sso.roleAttributeName" label="application.securityRealmForm.sso.roleAttributeName" state="${roleAttributeNameState}"/>
<c:if test="${testConnectionButtonState ne 'hidden'}"><div class="field"><label for="testUsername"><spring:message code="application.securityRealmForm.testUsername"/></label><input id="testUsername" name="testUsername"></div>
<div class="field"><label for="testPassword"><spring:message code="application.securityRealmForm.testPassword"/></label><input id="testPassword" name="testPassword" type="password"></div>
<p><button type="button" onclick="lt.test(this, 'ldap/test')"><spring:message code="application.button.testConnection"/></button><span class="test-result"></span></p></c:if>
<p><a href="${base}/settings/user"><spring:message code="application.button.back"/></a> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
