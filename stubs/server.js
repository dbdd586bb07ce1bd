// Stand-in for the SDK's three servers, which can't be had here: the REST API (countries,
// settings), the connection manager (socket.io namespace /conn) and the tunnel relay (namespace
// /tun). It listens on 127.0.0.1 only and relays TCP only to 127.0.0.1.
//
//   STUB_PORT    the port (default 18080)
//   STUB_RELAYS  the relay list, JSON [{"country": "DE"}, ...] (default relays.json beside this)
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const net = require('net');
const path = require('path');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const port = Number(process.env.STUB_PORT || 18080);
const relays = JSON.parse(fs.readFileSync(process.env.STUB_RELAYS || path.join(__dirname, 'relays.json'), 'utf8'));
const issued = new Set(); // "username:password:hash" of every credential handed out

const log = (line) => console.log(`[stub] ${line}`);
const hashOf = (username, password) => crypto.createHash('sha256').update(`${username}:${password}`).digest('hex');
const hasRelay = (country) => relays.some((relay) => relay.country === country);

function countries() {
  const counts = new Map();
  for (const relay of relays) counts.set(relay.country, (counts.get(relay.country) || 0) + 1);
  return [...counts].map(([country, servers]) => ({ servers, country }));
}

function settings(clientId) {
  const username = `client-${clientId}`;
  const password = crypto.randomBytes(12).toString('hex');
  const hash = hashOf(username, password);
  issued.add(`${username}:${password}:${hash}`);
  const base = `http://${HOST}:${port}`;
  return { hash, tun: `${base}/tun`, conn: `${base}/conn`, password, username };
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, `http://${HOST}`);
  const match = url.pathname.match(/\/([^/]+)\/([^/]+)\/(countries|settings)$/);
  log(`${req.method} ${url.pathname}`);
  if (req.method !== 'GET' || !match) {
    res.writeHead(404).end();
    return;
  }
  const clientId = decodeURIComponent(match[2]);
  const body = match[3] === 'countries' ? countries() : settings(clientId);
  res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(body));
});

const io = new Server(server);

function checkCredentials(socket, next) {
  const { username, password, hash } = socket.handshake.query;
  const known = hash === hashOf(username, password) && issued.has(`${username}:${password}:${hash}`);
  log(`${socket.nsp.name}: connection from ${username} ${known ? 'accepted' : 'refused'}`);
  next(known ? undefined : new Error('invalid credentials'));
}

io.of('/conn').use(checkCredentials).on('connection', (socket) => {
  socket.on('tunneling_request', ({ country } = {}) => {
    log(`/conn: tunneling_request ${country}`);
    if (!hasRelay(country)) {
      socket.emit('connect_to_room_failed');
      return;
    }
    socket.emit('tunneling_ready');
    socket.emit('tunnel_ready_for_send_data');
  });
  socket.on('disconnect', (reason) => log(`/conn: disconnected (${reason})`));
});

// One socket.io connection per TCP connection of the app.
io.of('/tun').use(checkCredentials).on('connection', (socket) => {
  let remote = null;
  const send = (event, extra) => socket.emit('tcp_data', { event, ...extra });

  socket.on('tcp_data', (message = {}) => {
    log(`/tun ${socket.id}: ${message.event}`);
    switch (message.event) {
      case 'new_connection': {
        if (remote) return; // the first chunk opens the connection; repeats are ignored
        const { host, port: remotePort } = message.data || {};
        if (host !== HOST) {
          send('close');
          return;
        }
        remote = net.connect(remotePort, host, () => {
          send('connect');
          send('ready');
        });
        remote.on('data', (pakg) => {
          log(`/tun ${socket.id}: ${pakg.length} bytes from ${host}:${remotePort}`);
          send('data', { pakg });
        });
        remote.on('close', () => send('close'));
        remote.on('error', (e) => log(`/tun ${socket.id}: ${e.message}`));
        break;
      }
      case 'data':
        if (remote && Buffer.isBuffer(message.pakg)) remote.write(message.pakg, () => send('drain'));
        break;
      case 'pause':
        if (remote) remote.pause();
        break;
      case 'drain':
        if (remote) remote.resume();
        break;
      case 'close':
        if (remote) remote.end();
        break;
    }
  });
  socket.on('disconnect', () => remote && remote.destroy());
});

server.listen(port, HOST, () => log(`listening on ${HOST}:${server.address().port}`));
