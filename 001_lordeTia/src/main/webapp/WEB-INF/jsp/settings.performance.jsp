<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.performance.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="${base}/settings/performance?bulkDiscovery"><spring:message code="application.settings.nodeDiscovery.title"/></a></p>
<form:form modelAttribute="applicationSettingsPerformanceForm"><c:set var="L" value="application.performanceForm."/>
<ui:field path="nodeCount" label="${L}nodeCount"/>
<ui:field path="advancedSettings" label="${L}advancedSettings" type="checkbox" onchange="lt.update(this)"/>
<c:forEach items="sessionsPerNodeCount,syncCount,workerThreadsCount,httpConnectionsCount,keysBatchSize,recordsBatchSize,dpThreadsCount" var="n"><ui:field path="${n}" label="${L}${n}" state="${requestScope[n.concat('State')]}"/></c:forEach>
<c:forEach items="${mirrorDbPerformanceForms}" var="m" varStatus="i"><fieldset><legend><c:out value="${m.mirrorDb.name}"/></legend><c:set var="mp" value="mirrorDbPerformanceForms[${i.index}].mirrorDb."/><form:hidden path="${mp}id"/><form:hidden path="${mp}name"/><form:hidden path="${mp}isDefaultDatabase"/>
<ui:field path="mirrorDbPerformanceForms[${i.index}].dbBatchSize" label="${L}dbBatchSize" state="${dbBatchSizeState}"/>
<ui:field path="mirrorDbPerformanceForms[${i.index}].dbReadBatchSize" label="${L}dbReadBatchSize" state="${dbBatchSizeState}"/>
<ui:field path="mirrorDbPerformanceForms[${i.index}].dbConnectionMaxPoolSize" label="${L}dbConnectionMaxPoolSize" state="${dbConnectionMaxPoolSizeState}"/></fieldset></c:forEach>
<p><a href="${base}/settings"><spring:message code="application.button.back"/></a> <button name="action" value="reset"><spring:message code="application.button.resetToDefault"/></button> <button name="action" value="save"><spring:message code="application.button.save"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
