<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.dataEndpoints.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:set var="backLinkUrl" value="/settings"/><%@ include file="/WEB-INF/jsp/include/endpoints.jspf" %>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
