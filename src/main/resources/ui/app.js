// The installer page: every /api call carries the session key this page was opened with.
(function () {
  'use strict';
  var key = new URLSearchParams(window.location.search).get('key') || '';
  var assessed = null;

  function $(id) { return document.getElementById(id); }

  function show(id, status, text) {
    var out = $(id);
    var shown = text;
    try { shown = JSON.stringify(JSON.parse(text), null, 2); } catch (ignored) { }
    out.textContent = 'HTTP ' + status + '\n' + shown;
    out.className = status >= 400 ? 'error' : '';
  }

  // GET when fields is absent, otherwise a url-encoded POST.
  function api(path, fields) {
    var options = { method: 'GET', headers: { 'X-PMI-Session': key }, cache: 'no-store' };
    if (fields) {
      options.method = 'POST';
      options.headers['Content-Type'] = 'application/x-www-form-urlencoded';
      options.body = new URLSearchParams(fields).toString();
    }
    return fetch(path, options).then(function (response) {
      return response.text().then(function (text) { return { status: response.status, text: text }; });
    });
  }

  function call(out, path, fields) {
    $(out).textContent = 'Working…';
    $(out).className = '';
    return api(path, fields).then(function (answer) {
      show(out, answer.status, answer.text);
      return answer;
    }, function (failure) {
      show(out, 0, 'The local helper did not answer: ' + failure);
      return null;
    });
  }

  function fields(form) {
    var values = {};
    new FormData(form).forEach(function (value, name) { values[name] = value; });
    return values;
  }

  function onSubmit(id, handler) {
    $(id).addEventListener('submit', function (event) {
      event.preventDefault();
      handler(fields(event.target));
    });
  }

  function onClick(id, handler) { $(id).addEventListener('click', handler); }

  onClick('status-button', function () { call('status-out', '/api/status'); });
  onClick('readiness-button', function () { call('status-out', '/api/install-readiness'); });
  onClick('admission-button', function () { call('admission-out', '/api/target-admission'); });

  onSubmit('ssh-form', function (values) { call('ssh-out', '/api/ssh-service', values); });

  onSubmit('assess-form', function (values) {
    assessed = null;
    $('install-target').textContent = 'none assessed yet';
    $('assess-summary').textContent = '';
    call('assess-out', '/api/native-discovery', values).then(function (answer) {
      if (!answer) return;
      var result;
      try { result = JSON.parse(answer.text); } catch (ignored) { return; }
      $('assess-summary').textContent = 'Status: ' + result.status + ', reason: ' + result.reason
          + (result.version ? ', installed version: ' + result.version : '');
      if (result.status === 'ASSESSED_READ_ONLY') {
        assessed = { host: values.host, port: values.port, user: values.user };
        $('install-target').textContent = values.user + '@' + values.host + ':' + values.port;
      }
    });
  });

  onSubmit('install-form', function (values) {
    // The helper installs only on the host it last assessed; without one it says so.
    var target = assessed || fields($('assess-form'));
    values.host = target.host;
    values.port = target.port;
    values.user = target.user;
    call('install-out', '/api/install', values);
  });

  onSubmit('preview-form', function (values) { call('preview-out', '/api/preview', values); });

  onClick('exit-button', function () {
    call('exit-out', '/api/exit', {}).then(function (answer) {
      if (answer && answer.status === 200) $('session').textContent = 'The local helper has closed. You can close this page.';
    });
  });

  if (!key) {
    $('session').textContent = 'This page needs the address the helper printed (RENRONOR_LOCAL_UI=…?key=…).';
    $('session').className = 'error';
  } else {
    $('session').textContent = 'Connected to the local helper.';
    call('status-out', '/api/status');
  }
}());
