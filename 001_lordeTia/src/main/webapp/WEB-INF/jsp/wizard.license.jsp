<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="wizardPage" value="${true}"/><c:set var="titleKey" value="application.wizard.license.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %><%@ include file="/WEB-INF/jsp/include/wizardSteps.jspf" %>
<form:form modelAttribute="licenseForm">
<ui:field path="licenseKey" label="application.wizard.licenseForm.licenseKey" type="textarea"/>
<p><button type="button" onclick="lt.test(this, 'license/info')"><spring:message code="application.button.verify"/></button><span class="test-result"></span></p>
<p><c:if test="${not empty backLinkUrl}"><a href="${base}${backLinkUrl}"><spring:message code="application.button.back"/></a> </c:if><button name="action" value="next"><spring:message code="application.button.next"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
