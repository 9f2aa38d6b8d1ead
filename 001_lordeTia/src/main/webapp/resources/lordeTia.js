/* Screens: "test connection" buttons post their form's fields as JSON to /ajax/tester/<what> and list the result;
   the synchronization filter builder. */
var lt = {
    base: function () { return document.querySelector('meta[name=base]').content; },
    post: function (url, body, done) {
        var r = new XMLHttpRequest(), h = document.querySelector('meta[name=_csrf_header]');
        r.open('POST', lt.base() + url);
        r.setRequestHeader('Content-Type', 'application/json');
        if (h) { r.setRequestHeader(h.content, document.querySelector('meta[name=_csrf]').content); }
        r.onload = function () {
            var res = null;
            try { res = JSON.parse(r.responseText); } catch (e) { res = null; }
            done(r.status, res);
        };
        r.send(body === null ? null : JSON.stringify(body));
    },
    /* fields of the button's form (names after the last '.', renamed by map), without action and the token;
       with a prefix (a list entry such as "endpointFormList[1].") only that entry's fields */
    fields: function (form, map, prefix) {
        var o = {};
        Array.prototype.forEach.call(form.elements, function (e) {
            if (!e.name || e.name === 'action' || e.name.charAt(0) === '_' || e.disabled) { return; }
            if (prefix && e.name.indexOf(prefix) !== 0) { return; }
            var n = e.name.substring(e.name.lastIndexOf('.') + 1);
            n = (map && map[n]) || n;
            if (e.type === 'checkbox') { o[n] = e.checked; } else if (e.type !== 'radio' || e.checked) { o[n] = e.value; }
        });
        return o;
    },
    /* re-renders the page with the entered values (handlers mapped to action=updateForm) */
    update: function (e) {
        var a = document.createElement('input');
        a.type = 'hidden'; a.name = 'action'; a.value = 'updateForm';
        e.form.appendChild(a);
        e.form.submit();
    },
    test: function (button, what, map) {
        var out = button.parentNode.querySelector('.test-result');
        out.textContent = '...';
        lt.post('/ajax/tester/' + what, lt.fields(button.form, map, button.getAttribute('data-prefix')), function (status, res) {
            var lines = [];
            if (res && res.steps) {
                res.steps.forEach(function (s) {
                    /* as the command-line tester (database/cmd/DatabaseTester): "text (result message) [OK]" */
                    var r = s.result || {}, mark = {SUCCESS: 'OK', WARNING: 'WARNING', ERROR: 'FAILED'}[r.type] || (r.type || !s.tested ? 'NOT TESTED' : '');
                    lines.push((s.message || s.name || '') + (r.message ? ' (' + r.message + ')' : '') + (mark ? ' [' + mark + ']' : ''));
                });
            } else if (res) {
                ['errorMessages', 'warningMessages', 'successMessages'].forEach(function (k) {
                    (res[k] || []).forEach(function (m) { lines.push(m); });
                });
            }
            /* message arguments come HTML-escaped (web/message/WebMessageAccessor): decoded once, shown as text */
            var text = document.createElement('textarea');
            text.innerHTML = lines.join('\n');
            out.textContent = lines.length ? text.value : 'HTTP ' + status;
        });
    },
    /* dashboard: progress of the running synchronizations (list.dataset.ids) from /ajax/synchronization/progress-list */
    progress: function (list) {
        var ids = list.getAttribute('data-ids').split(',').filter(function (i) { return i; });
        if (!ids.length) { return; }
        lt.get('/ajax/synchronization/progress-list?id=' + ids.join('&id='), function (items) {
            list.textContent = '';
            items.forEach(function (p) {
                var li = document.createElement('li');
                li.textContent = '#' + p.synchronizationId + ' ' + (p.status || '') + ' ' + (p.processedPercentage || 0) + '% (+'
                    + p.insertedCount + ' ~' + p.updatedCount + ' -' + p.deletedCount + ')';
                list.appendChild(li);
            });
        });
        setTimeout(function () { lt.progress(list); }, 10000);
    },
    /* filter builder: fields from /ajax/synchronization/conditionEntries, each condition appended to the encoded query */
    filter: function (form) {
        lt.post('/ajax/synchronization/conditionEntries', {conditionEntryGroup: form.getAttribute('data-group'), syncId: form.getAttribute('data-sync') || null}, function (status, res) {
            (res || []).forEach(function (e) {
                var o = document.createElement('option');
                o.value = e.enumName; o.textContent = e.displayValue || e.enumName;
                form.querySelector('.f-entry').appendChild(o);
            });
        });
    },
    /* the filter parameter is the JSON condition tree the list controllers read ({"and": [{"or": [condition]}]}) */
    addCondition: function (form) {
        var q = form.elements.filter, tree = q.value ? JSON.parse(q.value) : {and: []};
        tree.and.push({or: [{entry: form.querySelector('.f-entry').value, operator: form.querySelector('.f-op').value, value: form.querySelector('.f-value').value}]});
        q.value = JSON.stringify(tree);
    },
    /* the state and messages of the background processes of a type from /ajax/async/events (the migration page's
       outcome), again every 5 seconds */
    events: function (out, type) {
        lt.get('/ajax/async/events', function (events) {
            var lines = [];
            events.filter(function (e) { return e.type === type; }).forEach(function (e) {
                lines.push(e.status + ' ' + e.totalDone + '/' + e.totalCount);
                (e.messages || []).forEach(function (m) { lines.push(m.type + ': ' + m.message); });
            });
            out.textContent = lines.join('\n');
            setTimeout(function () { lt.events(out, type); }, 5000);
        });
    },
    get: function (url, done) {
        var r = new XMLHttpRequest();
        r.open('GET', lt.base() + url);
        r.onload = function () {
            try { done(JSON.parse(r.responseText)); } catch (e) { /* not JSON: nothing to show */ }
        };
        r.send();
    }
};
