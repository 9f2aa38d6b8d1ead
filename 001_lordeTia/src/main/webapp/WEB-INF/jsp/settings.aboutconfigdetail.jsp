<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.aboutconfigdetail.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="configForm">
<ui:field path="key" label="application.configForm.key" state="readonly"/>
<ui:field path="value" label="application.configForm.value" type="${isPassword ? 'password' : 'textarea'}" state="${formState}"/>
<p><a href="${base}/settings/aboutconfig/list"><spring:message code="application.button.back"/></a><c:if test="${formState ne 'disabled'}"> <button name="action" value="save"><spring:message code="application.button.save"/></button></c:if></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
