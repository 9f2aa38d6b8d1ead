<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %><%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<spring:message code="common.dateTimeFormat" var="dtf"/><c:set var="u" value="${base}/synchronization/${syncId}/history/${logId}"/>
<h1><c:out value="${synchronization.name}"/>: <spring:message code="breadcrumb.synchronization.activity"/></h1><%@ include file="/WEB-INF/jsp/include/syncTabs.jspf" %>
<c:if test="${not empty log}"><table>
<tr><th><spring:message code="application.sync.activityType"/></th><td>${log.type}</td></tr>
<tr><th><spring:message code="application.dashboard.status"/></th><td>${log.status}</td></tr>
<tr><th><spring:message code="application.dashboard.start"/></th><td><fmt:formatDate value="${log.startDate}" pattern="${dtf}"/></td></tr>
<tr><th><spring:message code="application.dashboard.end"/></th><td><fmt:formatDate value="${log.endDate}" pattern="${dtf}"/></td></tr>
<tr><th><spring:message code="application.dashboard.counts"/></th><td>+${log.insertedCount} ~${log.updatedCount} -${log.deletedCount}</td></tr>
</table>
<p><a id="prev" href="#">&lt;</a> <a href="${u}/log"><spring:message code="application.sync.log"/></a> <a id="next" href="#">&gt;</a></p>
<pre id="phases"></pre>
<script>lt.get('/synchronization/${syncId}/history/${logId}/phases', function (r) {
    document.getElementById('prev').href = r.activityNavigation.previousLogUrl;
    document.getElementById('next').href = r.activityNavigation.nextLogUrl;
    var t = JSON.parse(r.activityTranslationsJson), lines = [];
    JSON.parse(r.activityJson).phases.forEach(function (p) {
        lines.push(t.phaseTitles[p.name] + ': ' + t.phaseSubtitles[p.name]);
        p.steps.forEach(function (s) {
            lines.push('  [' + s.status + '] ' + t.stepTitles[p.name][s.name]);
            [t.stepError[p.name][s.name]].concat(t.stepErrorSolutions[p.name][s.name], t.stepWarnings[p.name][s.name]).forEach(function (e) { if (e) { lines.push('    ' + e); } });
        });
    });
    // the texts' own links (<a href="http...">...</a>) become links; everything else stays text
    var pre = document.getElementById('phases'), a;
    lines.join('\n').split(/<a href="(https?:[^"<>]*)">([^<]*)<\/a>/).forEach(function (part, i) {
        if (i % 3 === 1) { a = pre.appendChild(document.createElement('a')); a.href = part; } else if (i % 3 === 2) { a.textContent = part; } else { pre.appendChild(document.createTextNode(part)); }
    });
});</script></c:if>
<c:if test="${logStatus eq 'RUNNING'}"><script>setTimeout(function () { location.reload(); }, 10000);</script></c:if>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
