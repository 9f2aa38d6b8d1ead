<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.dataViewer.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<h2><c:out value="${viewListTitle}"/>: <c:out value="${detailTitle}"/></h2>
<form:form modelAttribute="viewMirrorDataDetailForm">
<form:select path="selectedView" items="${availableViews}"/> <button name="action" value="updateForm"><spring:message code="application.button.show"/></button> <button name="action" value="back"><spring:message code="application.button.back"/></button>
</form:form>
<form method="post" action="<c:out value="${exportXmlUrl}"/>"><c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if><input type="hidden" name="filterConditions" value="<c:out value="${filterConditions}"/>"><button><spring:message code="application.button.exportXml"/></button></form>
${detailForm}
${journalFields}
<c:if test="${not empty attachments}"><h3><spring:message code="application.dataViewer.attachments"/></h3><ul><c:forEach items="${attachments}" var="a"><li><a href="${base}/dataViewer/attachment/${attachmentSyncId}/download/${a.sysId}"><c:out value="${a.fileName}"/></a></li></c:forEach></ul></c:if>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
