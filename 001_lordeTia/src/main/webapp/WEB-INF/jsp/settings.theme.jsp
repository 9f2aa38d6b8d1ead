<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.theme.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="themeForm">
<ui:field path="themeColor" label="application.themeForm.themeColor"/>
<ui:field path="afterLogoText" label="application.themeForm.afterLogoText"/>
<p><a href="${base}/settings"><spring:message code="application.button.back"/></a> <button name="action" value="resetToDefault"><spring:message code="application.button.resetToDefault"/></button> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
