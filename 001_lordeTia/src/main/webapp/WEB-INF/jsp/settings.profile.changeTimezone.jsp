<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.profile.changeTimezone.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="timezoneForm">
<ui:field path="timezone" label="application.user.form.timezone" type="select" items="${availableTimezonesLabels}"/>
<form:hidden path="backUrl"/>
<p><a href="${base}${empty backUrl ? '/settings/profile' : backUrl}"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
