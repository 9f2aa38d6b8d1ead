<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="breadcrumb.synchronization.edit.mappings"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="mapping">
<p><strong><c:out value="${mapping.columnName}"/></strong> (<c:out value="${mapping.serviceNowType}"/>) <spring:message code="application.sync.defaultType"/>: <c:out value="${mapping.defaultType}"/></p>
<ui:field path="columnNameMapping" label="application.sync.columnNameMapping" state="${mappingState}"/>
<ui:field path="typeMapping" label="application.sync.typeMapping" state="${mappingState}"/>
<p><a href="${base}/synchronization/${syncId}/mappingsList"><spring:message code="application.button.back"/></a> <c:if test="${mappingState ne 'readonly'}"><button><spring:message code="application.sync.save"/></button></c:if></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
