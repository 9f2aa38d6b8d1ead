<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.tag.create.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="tagForm">
<ui:field path="name" label="application.tagForm.name"/>
<ui:field path="color" label="application.tagForm.color"/>
<p><a href="${base}/settings/tags"><spring:message code="application.button.back"/></a> <button><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
