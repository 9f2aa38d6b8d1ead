<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="wizardPage" value="${true}"/><c:set var="titleKey" value="application.wizard.migration.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %><%@ include file="/WEB-INF/jsp/include/wizardSteps.jspf" %>
<form:form modelAttribute="h2MigrationForm">
<ui:field path="h2DatabaseFilePath" label="application.wizard.migration.h2DatabaseFilePath" state="${fieldsState}"/>
<ui:field path="h2InstallationIdFilePath" label="application.wizard.migration.h2InstallationIdFilePath" state="${fieldsState}"/>
<c:if test="${fieldsState ne 'disabled'}"><p><button name="action" value="migrate"><spring:message code="application.wizard.migration.migrate"/></button></p></c:if>
</form:form>
<pre id="migrationEvents"></pre>
<script>lt.events(document.getElementById('migrationEvents'), 'H2_MIGRATION');</script>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
