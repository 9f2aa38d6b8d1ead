<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h1><c:out value="${synchronization.name}"/></h1><%@ include file="/WEB-INF/jsp/include/syncTabs.jspf" %>
<c:set var="filterGroup" value="SYNCHRONIZATION_HISTORY"/><%@ include file="/WEB-INF/jsp/include/history.jspf" %>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
