<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" description="A labelled form field bound to path of the enclosing form:form, with its errors. state (model attribute *State): enabled, disabled, readonly, hidden, removed." %>
<%@ attribute name="path" required="true" %>
<%@ attribute name="label" required="true" %>
<%@ attribute name="type" %>
<%@ attribute name="state" %>
<%@ attribute name="items" type="java.lang.Object" %>
<%@ attribute name="itemValue" %>
<%@ attribute name="itemLabel" %>
<%@ attribute name="onchange" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:if test="${pageScope.state ne 'removed'}"><c:set var="off" value="${pageScope.state eq 'disabled'}"/><c:set var="ro" value="${pageScope.state eq 'readonly'}"/>
<div class="field"<c:if test="${pageScope.state eq 'hidden'}"> style="display:none"</c:if>><label><spring:message code="${label}"/></label>
<c:choose>
<c:when test="${pageScope.type eq 'password'}"><form:password path="${path}" showPassword="true" disabled="${off}" readonly="${ro}"/></c:when>
<c:when test="${pageScope.type eq 'textarea'}"><form:textarea path="${path}" rows="4" cols="60" disabled="${off}" readonly="${ro}"/></c:when>
<c:when test="${pageScope.type eq 'checkbox'}"><form:checkbox path="${path}" disabled="${off or ro}" onchange="${onchange}"/></c:when>
<c:when test="${pageScope.type eq 'select' and empty itemValue}"><form:select path="${path}" disabled="${off or ro}" onchange="${onchange}"><c:forEach items="${items}" var="o"><%@ include file="/WEB-INF/tags/option.tagf" %><form:option value="${v}"><spring:message code="${k}" text="${t}"/></form:option></c:forEach></form:select></c:when>
<c:when test="${pageScope.type eq 'select' and itemLabel eq itemValue}"><form:select path="${path}" disabled="${off or ro}" onchange="${onchange}"><c:forEach items="${items}" var="i"><c:set var="o" value="${i[itemValue]}"/><%@ include file="/WEB-INF/tags/option.tagf" %><form:option value="${v}"><spring:message code="${k}" text="${t}"/></form:option></c:forEach></form:select></c:when>
<c:when test="${pageScope.type eq 'select'}"><form:select path="${path}" disabled="${off or ro}" onchange="${onchange}"><form:options items="${items}" itemValue="${itemValue}" itemLabel="${itemLabel}"/></form:select></c:when>
<c:when test="${pageScope.type eq 'radio'}"><c:forEach items="${items}" var="o"><%@ include file="/WEB-INF/tags/option.tagf" %><form:radiobutton path="${path}" value="${v}" disabled="${off or ro}" onchange="${onchange}"><jsp:attribute name="label"><spring:message code="${k}" text="${t}"/></jsp:attribute></form:radiobutton></c:forEach></c:when>
<c:otherwise><form:input path="${path}" size="40" disabled="${off}" readonly="${ro}"/></c:otherwise>
</c:choose>
<form:errors path="${path}" cssClass="error"/></div></c:if>
