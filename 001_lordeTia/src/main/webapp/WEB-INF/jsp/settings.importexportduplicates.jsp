<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.importexportduplicates.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<form:form modelAttribute="importDuplicatesForm" action="${base}/settings/importexport">
<div class="field"><label><spring:message code="application.importForm.duplicationResolutionType"/></label>
<c:forEach items="${availableResolutionTypes}" var="t"><label><form:radiobutton path="duplicationResolutionType" value="${t}"/> <spring:message code="${t.labelKey}" text="${t}"/></label> </c:forEach>
<form:errors path="duplicationResolutionType" cssClass="error"/></div>
<p><a href="${base}/settings/importexport"><spring:message code="application.button.back"/></a> <button name="action" value="importResolvingDuplicates"><spring:message code="application.button.import"/></button></p>
</form:form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
