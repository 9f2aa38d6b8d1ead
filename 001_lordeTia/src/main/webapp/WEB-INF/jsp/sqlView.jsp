<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.sync.generateSqlView"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<ul><c:forEach items="${tablesInvolved}" var="t"><li><c:out value="${t.name}"/>: ${t.exists}</li></c:forEach></ul>
<pre><c:out value="${sql}"/></pre>
<p><a href="${base}/synchronization/createView/settings"><spring:message code="application.button.back"/></a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
