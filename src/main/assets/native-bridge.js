// Evaluated by MainActivity after every trusted page finishes. It keeps the port that the app
// posts as "AAJDNLTD_NATIVE_PORT_V1", sends window.print() to the app as the page's HTML, and
// gives the page window.AAJDNLTDNative.download(blob, name). A second run changes nothing.
(function () {
  if (window.AAJDNLTDNative) return;
  var port = null;
  var waiting = [];
  var CHUNK = 30000;

  function post(message) {
    if (port) port.postMessage(JSON.stringify(message));
  }

  window.addEventListener("message", function (event) {
    if (event.source || event.data !== "AAJDNLTD_NATIVE_PORT_V1" || event.ports.length !== 1) return;
    port = event.ports[0];
    port.onmessage = function (reply) {
      if (reply.data !== "download-finished") return;
      var done = waiting;
      waiting = [];
      done.forEach(function (resolve) { resolve(); });
    };
  });

  window.print = function () {
    post({ type: "print", html: "<!DOCTYPE html>" + document.documentElement.outerHTML });
  };

  window.AAJDNLTDNative = {
    download: function (blob, name) {
      return new Promise(function (resolve) {
        waiting.push(resolve);
        var reader = new FileReader();
        reader.onerror = function () { post({ type: "download-cancel" }); };
        reader.onload = function () {
          var bytes = new Uint8Array(reader.result);
          post({ type: "download-begin", name: name, mime: blob.type, size: blob.size });
          for (var start = 0; start < bytes.length; start += CHUNK) {
            var text = "";
            var end = Math.min(start + CHUNK, bytes.length);
            for (var i = start; i < end; i++) text += String.fromCharCode(bytes[i]);
            post({ type: "download-chunk", data: btoa(text) });
          }
          post({ type: "download-end" });
        };
        reader.readAsArrayBuffer(blob);
      });
    }
  };
})();
