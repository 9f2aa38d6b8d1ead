<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.dataViewer.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="dataViewerForm">
<ui:field path="useOfflineMode" label="application.dataViewerForm.useOfflineMode" type="checkbox"/>
<p><spring:message code="application.dataViewerForm.newestCreatedAt"/>: <c:out value="${newestCreatedAt}"/></p>
<p><a href="${base}/settings"><spring:message code="application.button.back"/></a> <button name="action" value="updateMetadata"><spring:message code="application.button.updateMetadata"/></button> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
