<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="breadcrumb.synchronization.createBulk"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="bulkCreateForm" action="${base}/synchronization/create/bulk">
<%@ include file="/WEB-INF/jsp/include/createFields.jspf" %>
<div class="field"><label><spring:message code="application.sync.${objectKey}s"/></label><form:select path="selectedObjects" multiple="true" size="12"><form:options items="${entityItems}"/></form:select><form:errors path="selectedObjects" cssClass="error"/>
 <small><spring:message code="application.sync.loadedAt"/>${' '}<c:out value="${loadedAt}"/></small> <button name="action" value="refresh"><spring:message code="application.sync.refresh"/></button></div>
<p><a href="${base}/synchronization/create"><spring:message code="application.button.back"/></a> <button name="action" value="save"><spring:message code="application.button.next"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
