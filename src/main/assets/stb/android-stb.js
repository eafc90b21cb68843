// The set-top-box API for pages written for one: every gSTB method goes to the app's _stb.call and
// returns the value of its reply.
var gSTB = new Proxy({}, {
  get: function (target, name) {
    return function () {
      return JSON.parse(_stb.call(String(name), JSON.stringify(Array.prototype.slice.call(arguments)))).v;
    };
  }
});
