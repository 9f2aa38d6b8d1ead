<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ page import="com.lordeTia.web.wizard.form.SmtpSecurityChoice" %><c:set var="wizardPage" value="${true}"/><c:set var="titleKey" value="application.wizard.notification.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %><%@ include file="/WEB-INF/jsp/include/wizardSteps.jspf" %>
<form:form modelAttribute="notificationForm">
<ui:field path="choice" label="application.wizard.notificationForm.choice" type="radio" items="${notificationForm.choices}"/>
<ui:field path="smtpHost" label="application.wizard.notificationForm.smtpHost"/>
<ui:field path="port" label="application.wizard.notificationForm.port"/>
<ui:field path="securityOption" label="application.wizard.notificationForm.securityOption" type="select" items="${SmtpSecurityChoice.values()}"/>
<ui:field path="username" label="application.wizard.notificationForm.username"/>
<ui:field path="password" label="application.wizard.notificationForm.password" type="password"/>
<div class="field"><label for="email"><spring:message code="application.wizard.notificationForm.testEmail"/></label><input id="email" name="email">
<button type="button" onclick="lt.test(this, 'notification/test')"><spring:message code="application.button.testConnection"/></button><span class="test-result"></span></div>
<p><c:if test="${not empty backLinkUrl}"><a href="${base}${backLinkUrl}"><spring:message code="application.button.back"/></a> </c:if><button name="action" value="next"><spring:message code="application.button.next"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
