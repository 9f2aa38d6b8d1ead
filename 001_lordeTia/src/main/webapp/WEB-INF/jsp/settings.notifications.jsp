<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.notifications.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="${base}/settings/notifications/smtp"><spring:message code="application.settings.smtp.title"/></a></p>
<form:form modelAttribute="notificationForm">
<table><tr><th></th><th><spring:message code="application.notificationForm.receiver"/></th><th><spring:message code="application.notificationForm.synchronizationId"/></th><th><spring:message code="application.notificationForm.notificationEvent"/></th></tr>
<c:forEach items="${notifications.items}" var="n"><tr><td><form:checkbox path="notificationIds" value="${n.entityId}"/></td><td><c:out value="${n.receiver}"/></td><td><c:out value="${n.synchronization}"/></td><td><c:out value="${n.notificationEvent}"/></td></tr></c:forEach></table>
<p><button name="action" value="delete"><spring:message code="application.button.delete"/></button></p>
<ui:field path="receiver" label="application.notificationForm.receiver"/>
<ui:field path="synchronizationId" label="application.notificationForm.synchronizationId" type="select" items="${synchronizations}" itemValue="id" itemLabel="name"/>
<ui:field path="notificationEvent" label="application.notificationForm.notificationEvent" type="select" items="${notificationEvents}"/>
<p><button name="action" value="add"><spring:message code="application.button.add"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
