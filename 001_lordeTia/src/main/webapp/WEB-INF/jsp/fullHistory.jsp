<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.sync.fullHistory"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:set var="filterGroup" value="SYNCHRONIZATION_FULL_HISTORY"/><%@ include file="/WEB-INF/jsp/include/history.jspf" %>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
