<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.license.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:if test="${not empty license}"><table>
<tr><th><spring:message code="application.license.activeFrom"/></th><td><fmt:formatDate value="${licenseActiveFromDate}" pattern="yyyy-MM-dd"/></td></tr>
<tr><th class="${expiryClass}"><spring:message code="application.license.activeTo"/></th><td><fmt:formatDate value="${licenseActiveToDate}" pattern="yyyy-MM-dd"/></td></tr>
<c:forEach items="productsIncluded,productsNotIncluded,featuresIncluded,featuresNotIncluded,tableSizeLimit,maxNodeCount,maxMirrorDatabaseCount,maxFileSystemCount" var="k"><c:if test="${not empty requestScope[k]}"><tr><th><spring:message code="application.license.${k}"/></th><td><c:out value="${requestScope[k]}"/></td></tr></c:if></c:forEach>
</table></c:if>
<c:if test="${empty license}"><p><spring:message code="application.license.none"/></p></c:if>
<p><a href="${base}/settings/license/activation"><spring:message code="application.license.activate"/></a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
