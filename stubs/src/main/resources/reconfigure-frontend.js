// Stand-in for the admin page's frontend, which is not in this repository: it shows the title of the frontend
// definition, the stored configuration as editable JSON, and validates and saves it through the add-on's /reconfigure
// REST for the page's uiPath. reconfigure-admin.vm requires it as the web resource reconfigure-frontend.
(function () {
    function meta(name) {
        var tag = document.querySelector('meta[name="' + name + '"]');
        return tag ? tag.getAttribute('content') : null;
    }

    // the errors and warnings of a validation result and of its map and list entries, with their paths
    function messages(result, path, lines) {
        var where = path ? ' at ' + path : '';
        (result.errors || []).forEach(function (m) { lines.push('Error' + where + ': ' + m.message); });
        (result.warnings || []).forEach(function (m) { lines.push('Warning' + where + ': ' + m.message); });
        Object.keys(result.map || {}).forEach(function (key) { messages(result.map[key], path ? path + '.' + key : key, lines); });
        (result.list || []).forEach(function (entry, i) { messages(entry, path + '[' + i + ']', lines); });
        return lines;
    }

    function start() {
        var root = document.getElementById('reconfigure-root');
        var definition = JSON.parse(meta('reconfigureFrontendDefinition'));
        var rest = JSON.parse(meta('applicationInformation')).applicationContextPath + '/rest/samlsso-admin/1.0/reconfigure/';
        root.innerHTML = '<h1></h1><textarea rows="30" cols="120"></textarea>'
            + '<p><button type="button">Validate</button> <button type="button">Save</button></p><pre></pre>';
        var title = root.querySelector('h1'), text = root.querySelector('textarea'), output = root.querySelector('pre');
        var buttons = root.querySelectorAll('button');
        title.textContent = definition.title;

        function call(method, path, body, done) {
            var request = new XMLHttpRequest();
            request.open(method, rest + path + '/' + definition.uiPath + '?atl_token=' + encodeURIComponent(meta('xsrfToken')));
            request.setRequestHeader('Content-Type', 'application/json');
            request.setRequestHeader('X-Atlassian-Token', 'no-check');
            request.onload = function () {
                var answer;
                try {
                    answer = JSON.parse(request.responseText);
                } catch (e) {
                    answer = request.responseText;
                }
                done(request.status, answer);
            };
            request.send(body);
        }

        function show(lines) {
            output.textContent = lines.join('\n');
        }

        function failed(what, status, answer) {
            show([what + ' failed (' + status + '): ' + (answer && answer.message ? answer.message : JSON.stringify(answer))]);
        }

        call('GET', 'config', null, function (status, answer) {
            if (status === 200) {
                text.value = JSON.stringify(answer, null, 2);
            } else {
                failed('Loading', status, answer);
            }
        });
        buttons[0].onclick = function () {
            call('POST', 'validate', text.value, function (status, answer) {
                if (status === 200) {
                    show([answer.valid ? 'The configuration is valid.' : 'The configuration is not valid.'].concat(messages(answer, '', [])));
                } else {
                    failed('Validating', status, answer);
                }
            });
        };
        buttons[1].onclick = function () {
            call('PUT', 'config', text.value, function (status, answer) {
                if (status === 200) {
                    text.value = JSON.stringify(answer.config, null, 2);
                    show(['Saved.'].concat(messages(answer.validationResult, '', [])));
                } else if (status === 409) {
                    show(['Not saved, the configuration is not valid.'].concat(messages(answer, '', [])));
                } else {
                    failed('Saving', status, answer);
                }
            });
        };
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', start);
    } else {
        start();
    }
})();
