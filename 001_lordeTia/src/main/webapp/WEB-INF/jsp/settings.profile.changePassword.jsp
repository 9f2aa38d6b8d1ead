<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.profile.changePassword.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="credentialChangeForm">
<ui:field path="password" label="application.user.form.password" type="password"/>
<ui:field path="checkPassword" label="application.user.form.checkPassword" type="password"/>
<p><a href="${base}/settings/profile"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
