<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="titleKey" value="application.login.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:if test="${showSnippet}"><p class="snippet"><c:out value="${eventName}"/>${' '}<c:out value="${eventLocation}"/>${' '}<c:out value="${licenseValidUntil}"/></p></c:if>
<form method="post" action="${base}/login">
<c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
<input type="hidden" name="securityRealm" value="<c:out value="${securityRealm}"/>">
<div class="field"><label for="username"><spring:message code="application.login.username"/></label><input id="username" name="username" autofocus value="<c:if test="${prepopulateCredentials}"><c:out value="${username}"/></c:if>"></div>
<div class="field"><label for="password"><spring:message code="application.login.password"/></label><input id="password" name="password" type="password" value="<c:if test="${prepopulateCredentials}"><c:out value="${password}"/></c:if>"></div>
<c:if test="${rememberMeEnabled}"><div class="field"><label for="remember-me"><spring:message code="application.login.rememberMe"/></label><input id="remember-me" name="remember-me" type="checkbox"></div></c:if>
<button><spring:message code="application.login.submit"/></button>
</form>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
