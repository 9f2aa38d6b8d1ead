<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><c:set var="wizardPage" value="${true}"/><c:set var="titleKey" value="application.wizard.dataEndpoints.title"/><%@ include file="/WEB-INF/jsp/include/header.jspf" %><%@ include file="/WEB-INF/jsp/include/wizardSteps.jspf" %>
<%@ include file="/WEB-INF/jsp/include/endpoints.jspf" %>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
