<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.exception.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><spring:message code="application.exception.text"/></p>
<c:if test="${not empty exception}"><p class="error"><c:out value="${exception.message}"/></p></c:if>
<p><a href="${base}/"><spring:message code="application.button.home"/></a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
