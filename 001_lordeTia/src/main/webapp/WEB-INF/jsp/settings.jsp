<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<ul><c:forEach items="${pages}" var="p"><c:if test="${p.visible}"><li><a href="${base}/settings/${p.name}"><spring:message code="application.settings.${p.name}.title"/></a></li></c:if></c:forEach></ul>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
