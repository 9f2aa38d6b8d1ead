<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="wizardPage" value="${true}"/><c:set var="titleKey" value="application.wizard.review.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %><%@ include file="/WEB-INF/jsp/include/wizardSteps.jspf" %>
<c:set var="states" value="${{'dataEndpointInfo': showDataEndpointsReview ? 'readonly' : 'removed', 'dataEndpointCredentials': dataEndpointCredentialsFieldState, 'fileEndpointCredentials': fileEndpointCredentialsFieldState, 'notificationsCredentials': notificationFieldsState, 'userInfo': userInfoState, 'ldapServer': ldapServerState}}"/>
<table>
<c:forEach items="licenseInfo,serviceNowInstance,serviceNowUsername,serviceNowApiType,serviceNowAuthType,proxyInfo,dataEndpointInfo,dataEndpointCredentials,fileEndpointInfo,fileEndpointCredentials,notificationsInfo,notificationsCredentials,securityRealm,userInfo,ldapServer" var="n">
<c:if test="${states[n] ne 'removed' and states[n] ne 'hidden'}"><tr><th><spring:message code="application.wizard.reviewForm.${n}"/></th><td><c:out value="${reviewForm[n]}"/></td></tr></c:if></c:forEach>
</table>
<form method="post"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<p><a href="${base}/wizard/user"><spring:message code="application.button.back"/></a> <button name="action" value="finish"><spring:message code="application.button.finish"/></button></p>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
