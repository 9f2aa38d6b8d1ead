<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.serviceNow.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="serviceNowForm">
<%-- protocol and port as the wizard set them: save stores neither (ServiceNowController.save); the connection test sends them --%>
<ui:field path="protocol" label="application.wizard.serviceNowForm.protocol" state="readonly"/>
<ui:field path="instance" label="application.wizard.serviceNowForm.instance"/>
<ui:field path="port" label="application.wizard.serviceNowForm.port" state="readonly"/>
<ui:field path="apiType" label="application.wizard.serviceNowForm.apiType" type="select" items="${apiTypes}" onchange="lt.update(this)"/>
<ui:field path="authType" label="application.wizard.serviceNowForm.authType" type="select" items="${authTypes}" onchange="lt.update(this)"/>
<ui:field path="username" label="application.wizard.serviceNowForm.username"/>
<ui:field path="password" label="application.wizard.serviceNowForm.password" type="password"/>
<ui:field path="oauth2Flow" label="application.wizard.serviceNowForm.oauth2Flow" type="select" items="${flows}" state="${oauth2FieldsState}"/>
<ui:field path="oauth2ClientId" label="application.wizard.serviceNowForm.oauth2ClientId" state="${oauth2FieldsState}"/>
<ui:field path="oauth2ClientSecret" label="application.wizard.serviceNowForm.oauth2ClientSecret" type="password" state="${oauth2FieldsState}"/>
<ui:field path="oauth2Scope" label="application.wizard.serviceNowForm.oauth2Scope" state="${oauth2FieldsState}"/>
<ui:field path="oauth2TokenProvider" label="application.wizard.serviceNowForm.oauth2TokenProvider" state="${oauth2FieldsState}"/>
<ui:field path="proxyEnabled" label="application.wizard.serviceNowForm.proxyEnabled" type="checkbox" onchange="lt.update(this)"/>
<ui:field path="proxyHost" label="application.wizard.serviceNowForm.proxyHost" state="${proxyHostState}"/>
<ui:field path="proxyPort" label="application.wizard.serviceNowForm.proxyPort" state="${proxyPortState}"/>
<ui:field path="proxyUsername" label="application.wizard.serviceNowForm.proxyUsername" state="${proxyUsernameState}"/>
<ui:field path="proxyPassword" label="application.wizard.serviceNowForm.proxyPassword" type="password" state="${proxyPasswordState}"/>
<ui:field path="readReplicaState" label="application.settings.serviceNowForm.readReplicaState" type="select" items="${enabledDisabledOptions}"/>
<ui:field path="readReplicaName" label="application.settings.serviceNowForm.readReplicaName"/>
<p><button type="button" onclick="lt.test(this, 'servicenow/test', {proxyUsername: 'proxyUser', oauth2Scope: 'oauth2Scopes', oauth2TokenProvider: 'oauth2TokenProviderUri'})"><spring:message code="application.button.testConnection"/></button><span class="test-result"></span></p>
<p><a href="${base}/settings"><spring:message code="application.button.back"/></a> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
