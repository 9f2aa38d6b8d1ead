<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.httpSessionRequiredException.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><spring:message code="application.httpSessionRequiredException.text"/></p>
<p><a href="${base}/"><spring:message code="application.button.home"/></a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
