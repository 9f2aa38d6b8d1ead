<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.nodeDiscovery.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="bulkDiscoveryForm" action="${base}/settings/performance?bulkDiscovery">
<ui:field path="instances" label="application.nodeDiscoveryForm.instances" type="textarea"/>
<p><button type="button" onclick="lt.test(this, 'performance/discoverNodes')"><spring:message code="application.button.discoverNodes"/></button><span class="test-result"></span></p>
<pre><c:out value="${bulkDiscoveryForm.result}"/></pre>
<pre><c:out value="${bulkDiscoveryForm.resultDetailed}"/></pre>
<p><a href="${base}/settings/performance"><spring:message code="application.button.back"/></a> <button name="action" value="clear"><spring:message code="application.button.clear"/></button> <button name="action" value="refresh"><spring:message code="application.button.refresh"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
