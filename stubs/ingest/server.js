// Ingest stand-in for PRISAVIO's relay and YouTube's RTMPS ingest: the npm package
// node-media-server, listening on this machine. What it receives reads back as HTTP-FLV at
// http://localhost:HTTP_PORT/APP/KEY.flv. Usage: node server.js RTMPS_PORT HTTP_PORT
const path = require("path");
const NodeMediaServer = require("node-media-server");

const [rtmpsPort, httpPort] = process.argv.slice(2).map(Number);
const run = path.join(__dirname, "run");
new NodeMediaServer({
  bind: "127.0.0.1",
  rtmps: { port: rtmpsPort, key: path.join(run, "key.pem"), cert: path.join(run, "cert.pem") },
  http: { port: httpPort },
  webadmin: { enable: false },
  store: { path: path.join(run, "data-" + rtmpsPort) },
}).run();
