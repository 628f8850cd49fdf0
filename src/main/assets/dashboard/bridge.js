// The page's half of the bridge: each reply reaches POS.receive with its request's id.
(function () {
  var pending = {};
  var next = 0;
  window.POS = {
    send: function (action, payload) {
      var id = 'm' + (++next);
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        WelreNorNative.postMessage(JSON.stringify({ id: id, action: action, payload: payload || {} }));
      });
    },
    receive: function (reply) {
      var waiter = pending[reply.id];
      if (!waiter) return;
      delete pending[reply.id];
      if (reply.ok) waiter.resolve(reply.data); else waiter.reject(new Error(reply.error));
    }
  };
  var history = [];
  window.Dashboard = {
    navigate: function (name) {
      var screen = document.getElementById('screen');
      if (screen.textContent !== name) history.push(screen.textContent);
      screen.textContent = name;
    },
    back: function () {
      if (!history.length) return false;
      document.getElementById('screen').textContent = history.pop();
      return true;
    }
  };
  function show(id, action, payload) {
    POS.send(action, payload).then(function (data) {
      document.getElementById(id).textContent = JSON.stringify(data, null, 2);
    }, function (error) {
      document.getElementById(id).textContent = error.message;
    });
  }
  function refresh() {
    show('status', 'local.status');
    show('dashboard', 'dashboard.load', { date: new Date().toISOString().slice(0, 10), days: 7 });
  }
  window.addEventListener('welrenor:resume', refresh);
  refresh();
})();
