#!/usr/bin/env bash
# Starts PostgreSQL and the local Parse server on localhost:1337, and waits until it answers.
# Safe to run again: what already exists or runs is left as it is.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here"
url=http://localhost:${PARSE_PORT:-1337}/parse

v=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$v main" || pg_createcluster "$v" main >/dev/null
pg_ctlcluster "$v" main status >/dev/null 2>&1 || pg_ctlcluster "$v" main start
until pg_isready -q -h localhost; do sleep 1; done
sql() { runuser -u postgres -- psql -qtAc "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'generate'")" = 1 ] || sql "CREATE ROLE generate LOGIN PASSWORD 'generate'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'generate'")" = 1 ] || runuser -u postgres -- createdb -O generate generate

[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p data
if ! curl -sf "$url/health" >/dev/null; then
  nohup node index.js >>data/server.log 2>&1 &
  for i in $(seq 1 60); do curl -sf "$url/health" >/dev/null && break; sleep 1; done
fi
curl -sf "$url/health" >/dev/null || { tail -n 30 data/server.log; exit 1; }
# The classes that the app queries, with the fields it queries: PostgreSQL refuses a query on a
# missing column. A class that exists already is left as it is.
schema() {
  curl -s -o /dev/null -X POST -H "X-Parse-Application-Id: YOUR_PARSE_APP_KEY" -H "Content-Type: application/json" \
    -H "X-Parse-Master-Key: ${PARSE_MASTER_KEY:-generate-local-master-key}" -d "{\"className\": \"$1\", \"fields\": {$2}}" "$url/schemas/$1"
}
schema Post '"imageFile": {"type": "File"}, "thumbnail": {"type": "File"}, "imageCaption": {"type": "String"},
  "userName": {"type": "String"}, "extension": {"type": "String"}, "platform": {"type": "String"}, "forCurated": {"type": "String"}'
schema Product '"product_id": {"type": "String"}, "title": {"type": "String"}, "category": {"type": "String"},
  "description": {"type": "String"}, "thumbnail": {"type": "File"}, "price": {"type": "String"},
  "active": {"type": "String"}, "priority": {"type": "Number"}'
schema PublicUser '"purchases": {"type": "Array"}'
echo "Parse server answers at $url"
