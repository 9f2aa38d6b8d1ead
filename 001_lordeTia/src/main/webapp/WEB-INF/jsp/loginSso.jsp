<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.login.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="<c:out value="${ssoLoginUrl}"/>"><spring:message code="application.login.sso"/></a></p>
<c:if test="${selectDatabaseLinkState ne 'removed'}"><p><a href="${base}/sideDoor"><spring:message code="application.login.database"/></a></p></c:if>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
