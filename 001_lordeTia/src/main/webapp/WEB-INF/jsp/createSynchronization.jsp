<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="breadcrumb.synchronization.create"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="createSynchronizationForm" action="${base}/synchronization/create">
<%@ include file="/WEB-INF/jsp/include/createFields.jspf" %>
<div class="field"><label><spring:message code="application.sync.${objectKey}"/></label><form:select path="selectedObject"><form:option value=""/><form:options items="${entityItems}"/></form:select><form:errors path="selectedObject" cssClass="error"/>
 <small><spring:message code="application.sync.loadedAt"/>${' '}<c:out value="${loadedAt}"/></small> <button name="action" value="refresh"><spring:message code="application.sync.refresh"/></button></div>
<form:errors path="workflow" cssClass="error"/>
<p><button name="action" value="save"><spring:message code="application.button.next"/></button> <button name="action" value="bulkCreate"><spring:message code="application.sync.createBulk"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
