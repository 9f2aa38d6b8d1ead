<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.settings.tag.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><a href="${base}/settings/tags/create"><spring:message code="application.tag.create.title"/></a></p>
<table><tr><th><spring:message code="application.tagForm.name"/></th><th><spring:message code="application.tagForm.color"/></th></tr>
<c:forEach items="${tagsForm.tagEntityList}" var="t"><tr><td><a href="${base}/settings/tags/${t.id}"><c:out value="${t.name}"/></a></td><td style="background:${fn:escapeXml(t.color)}"><c:out value="${t.color}"/></td></tr></c:forEach></table>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
