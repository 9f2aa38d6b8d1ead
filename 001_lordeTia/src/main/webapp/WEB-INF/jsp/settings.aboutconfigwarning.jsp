<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.aboutconfigwarning.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><spring:message code="application.settings.aboutconfigwarning.text"/></p>
<form method="post" action="${base}/settings/aboutconfig"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<a href="${base}/settings"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.continue"/></button></form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
