-- Local stand-in for the app's Supabase back end (not the real project): the tables and the five
-- functions that the app calls, written from its calls. Loading this file starts from empty tables.
DROP TABLE IF EXISTS devices, playlist_items, app_logs CASCADE;

CREATE TABLE devices (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    created_at timestamptz NOT NULL DEFAULT now(),
    device_id text NOT NULL UNIQUE,
    name text,
    pairing_code text,
    is_paired boolean NOT NULL DEFAULT false,
    last_seen timestamptz,
    registration_code text,
    client_id uuid,
    playlist_id uuid,
    app_version text,
    ip_address text
);

CREATE TABLE playlist_items (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    created_at timestamptz NOT NULL DEFAULT now(),
    playlist_id uuid NOT NULL,
    url text NOT NULL,
    media_type text NOT NULL,
    duration integer,
    display_order integer,
    is_active boolean NOT NULL DEFAULT true,
    name text,
    updated_at timestamptz,
    checksum_md5 text
);

CREATE TABLE app_logs (
    id bigserial PRIMARY KEY,
    device_id text NOT NULL,
    level integer NOT NULL,
    tag text,
    message text NOT NULL,
    stack_trace text,
    "timestamp" timestamptz NOT NULL,
    app_version text,
    received_at timestamptz NOT NULL DEFAULT now()
);

-- A six-character code for the screen.
CREATE OR REPLACE FUNCTION new_code() RETURNS text LANGUAGE sql AS
$$ SELECT upper(substr(md5(random()::text), 1, 6)) $$;

-- Creates the device on its first call, with a registration code; later calls return it.
CREATE OR REPLACE FUNCTION register_player_device(
    p_device_id text, p_app_version text DEFAULT NULL, p_ip_address text DEFAULT NULL
) RETURNS SETOF devices LANGUAGE sql AS $$
    INSERT INTO devices (device_id, registration_code, app_version, ip_address)
    VALUES (p_device_id, new_code(), p_app_version, p_ip_address)
    ON CONFLICT (device_id) DO UPDATE SET
        app_version = coalesce(excluded.app_version, devices.app_version),
        ip_address = coalesce(excluded.ip_address, devices.ip_address)
    RETURNING *
$$;

-- A new pairing code for a device not yet paired; nothing for a paired one.
CREATE OR REPLACE FUNCTION regenerate_device_otp(p_device_id text) RETURNS SETOF devices LANGUAGE sql AS $$
    UPDATE devices SET pairing_code = new_code()
    WHERE device_id = p_device_id AND NOT is_paired
    RETURNING *
$$;

CREATE OR REPLACE FUNCTION update_device_heartbeat(p_device_id text) RETURNS SETOF devices LANGUAGE sql AS $$
    UPDATE devices SET last_seen = now() WHERE device_id = p_device_id RETURNING *
$$;

-- The items of a paired device's playlist, inactive ones included: the app keeps the active ones.
CREATE OR REPLACE FUNCTION get_device_playlist_android(p_device_id text) RETURNS SETOF playlist_items LANGUAGE sql AS $$
    SELECT i.* FROM playlist_items i JOIN devices d ON d.playlist_id = i.playlist_id
    WHERE d.device_id = p_device_id AND d.is_paired
    ORDER BY i.display_order
$$;

CREATE OR REPLACE FUNCTION insert_app_logs(logs json) RETURNS SETOF app_logs LANGUAGE sql AS $$
    INSERT INTO app_logs (device_id, level, tag, message, stack_trace, "timestamp", app_version)
    SELECT device_id, level, tag, message, stack_trace, "timestamp", app_version
    FROM json_to_recordset(logs) AS l(device_id text, level integer, tag text, message text,
                                      stack_trace text, "timestamp" timestamptz, app_version text)
    RETURNING *
$$;
