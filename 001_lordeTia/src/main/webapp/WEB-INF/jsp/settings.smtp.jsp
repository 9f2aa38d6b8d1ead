<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ page import="com.lordeTia.web.wizard.form.SmtpSecurityChoice" %><c:set var="titleKey" value="application.settings.smtp.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="smtpForm">
<ui:field path="smtpHost" label="application.wizard.notificationForm.smtpHost"/>
<ui:field path="port" label="application.wizard.notificationForm.port"/>
<ui:field path="securityOption" label="application.wizard.notificationForm.securityOption" type="select" items="${SmtpSecurityChoice.values()}"/>
<ui:field path="username" label="application.wizard.notificationForm.username"/>
<ui:field path="password" label="application.wizard.notificationForm.password" type="password"/>
<div class="field"><label for="email"><spring:message code="application.wizard.notificationForm.testEmail"/></label><input id="email" name="email">
<button type="button" onclick="lt.test(this, 'notification/test')"><spring:message code="application.button.testConnection"/></button><span class="test-result"></span></div>
<p><a href="${base}/settings/notifications"><spring:message code="application.button.back"/></a> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
