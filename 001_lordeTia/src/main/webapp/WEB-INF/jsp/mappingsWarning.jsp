<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="breadcrumb.synchronization.edit.mappings"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><spring:message code="application.sync.mappingsWarning"/></p>
<form method="post" action="${base}/synchronization/${syncId}/mappings"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<a href="${base}/synchronization/${syncId}"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.continue"/></button></form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
