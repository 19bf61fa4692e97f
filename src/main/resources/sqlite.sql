-- Tabele bazy ./sqlite.db (logsdb.LogDAO). Utworzenie w katalogu roboczym programu: sqlite3 sqlite.db < sqlite.sql
create table if not exists posnet_scomm (
    sc_id integer primary key autoincrement,
    sc_text text,
    sc_czas text not null default (datetime('now', 'localtime')),
    sc_fs integer,
    sc_tz integer,
    sc_ts integer,
    sc_hr integer,
    sc_nu text
);
create table if not exists novitus_data (
    id integer primary key autoincrement,
    status text,
    data text,
    date text not null default (datetime('now', 'localtime'))
);
