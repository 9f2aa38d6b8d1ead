<%@ include file="/WEB-INF/jsp/include/syncSettings.jspf" %>
