// The app's backend on this machine: parse-server on PostgreSQL, files on disk, the cloud code in
// cloud/, and password-reset mail written to files by the stand-in adapter in stubs/.
const path = require('path');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter');
const FileMailAdapter = require('../stubs/parse-server-mail/FileMailAdapter');

const port = Number(process.env.PARSE_PORT || 1337);
const dataDir = process.env.PARSE_DATA_DIR || path.join(__dirname, 'data');
const serverURL = `http://localhost:${port}/parse`;

process.chdir(dataDir);
ParseServer.startApp({
  // The production keys that Generate passes (Generate.debug is false).
  appId: 'YOUR_PARSE_APP_KEY',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'generate-local-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://generate:generate@localhost:5432/generate',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FileSystemAdapter({ filesSubDirectory: 'files' }),
  appName: 'Generate',
  publicServerURL: serverURL,
  emailAdapter: new FileMailAdapter({ dir: path.join(dataDir, 'mail') }),
  serverURL,
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  // The cloud code's own requests go over HTTP: direct access fails on this parse-server's router.
  directAccess: false,
});
