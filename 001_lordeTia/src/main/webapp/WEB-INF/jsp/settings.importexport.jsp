<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.importexport.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="importForm" enctype="multipart/form-data">
<div class="field"><label><spring:message code="application.importForm.file"/></label><input type="file" name="file" accept=".xml"></div>
<p><button name="action" value="import"><spring:message code="application.button.import"/></button> <button name="action" value="export"><spring:message code="application.button.export"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
