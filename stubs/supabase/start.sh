#!/usr/bin/env bash
# Starts the local stand-in of the app's Supabase back end (not the real service): Debian's
# PostgreSQL with schema.sql loaded afresh, the REST front (front.py) on localhost:54321 and a
# static HTTP server for the media files in media/ on localhost:54380. Run it as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main start 2>/dev/null || pg_ctlcluster "$version" main status >/dev/null
runuser -u postgres -- psql -q -c "DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'signage') THEN
    CREATE ROLE signage LOGIN PASSWORD 'signage';
  END IF; END \$\$"
runuser -u postgres -- createdb -O signage signage 2>/dev/null || true
PGPASSWORD=signage psql -q -h localhost -U signage -d signage -v ON_ERROR_STOP=1 -f "$here/schema.sql"

pkill -f "supabase/front.py" || true
pkill -f "http.server 54380" || true
nohup /usr/bin/python3 "$here/front.py" > /tmp/signage-front.log 2>&1 &
nohup python3 -m http.server 54380 --bind 127.0.0.1 --directory "$here/media" > /tmp/signage-media.log 2>&1 &
for port in 54321 54380; do
  for _ in $(seq 100); do (echo > "/dev/tcp/localhost/$port") 2>/dev/null && break; sleep 0.1; done
done
echo "Stand-in ready: REST on localhost:54321, media on localhost:54380"
