<%@ page pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<div class="warning-page">
<c:if test="${not empty titleKey}"><h2><spring:message code="${titleKey}"/></h2></c:if>
<div class="msg warn"><spring:message code="${messageKey}"/></div>
<form method="post"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<c:if test="${not empty commandName}"><input type="hidden" name="commandName" value="<c:out value="${commandName}"/>"></c:if>
<button name="action" value="confirm"><spring:message code="application.button.continue"/></button>
<c:if test="${not empty backLink}"><a href="${pageContext.request.contextPath}<c:out value="${backLink}"/>"><spring:message code="application.button.back"/></a></c:if>
</form>
</div>
