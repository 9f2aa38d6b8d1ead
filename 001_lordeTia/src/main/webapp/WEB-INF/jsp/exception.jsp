<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.exception.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<p><spring:message code="application.exception.text"/></p>
<c:choose><c:when test="${not empty localizedMessage}"><p class="error"><c:out value="${localizedMessage}"/></p></c:when>
<c:when test="${not empty exceptionMessage}"><p class="error">${exceptionMessage}</p></c:when></c:choose>
<c:if test="${not empty systemInfo}"><pre><c:forEach items="${systemInfo}" var="line"><c:out value="${line}"/>
</c:forEach></pre></c:if>
<p><a href="${base}/"><spring:message code="application.button.home"/></a></p>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
