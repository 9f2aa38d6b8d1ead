<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="breadcrumb.synchronization.edit.scheduler"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><c:out value="${synchronizationName}"/></p>
<form:form modelAttribute="schedulersForm"><c:if test="${not empty schedulersForm.syncIds}"><form:hidden path="syncIds"/></c:if>
<c:if test="${not empty schedulerTypeItems}">
<h2><spring:message code="application.sync.incrementalScheduler"/></h2><c:set var="p" value="incrementalSchedulerForm."/><c:set var="execTypes" value="${incSchedulerExecutionTypes}"/>
<%@ include file="/WEB-INF/jsp/include/schedulerFields.jspf" %>
<c:set var="execTypes" value="${schedulerExecutionTypes}"/>
<%-- one blank additional schedule to fill in; the bulk create drops no blank ones, so it gets none --%><c:set var="lastExtra" value="${fn:length(additionalSchedulerForms) - (isBulk ? 1 : 0)}"/><c:if test="${lastExtra ge 0}"><c:forEach begin="0" end="${lastExtra}" var="i"><h2><spring:message code="application.sync.additionalScheduler"/>${' '}${i + 1}</h2><c:set var="p" value="additionalSchedulerForms[${i}]."/><c:set var="extra" value="${true}"/><form:hidden path="${p}id"/>
<%@ include file="/WEB-INF/jsp/include/schedulerFields.jspf" %></c:forEach></c:if>
<ui:field path="priority" label="application.sync.priority" type="select" items="${priorities}"/>
<c:if test="${not isEdit}"><ui:field path="runImmediately" label="application.sync.runImmediately" type="checkbox"/></c:if>
</c:if>
<form:errors cssClass="error"/>
<p><a href="${base}${backUrl}"><spring:message code="application.button.back"/></a> <button name="action" value="save"><spring:message code="application.sync.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
