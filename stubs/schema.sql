-- Schema of the stub store: a replacement for the app's web API (DatabaseApi) and a stand-in for
-- the video-details API (YoutubeApi), written from the app's calls. server.py loads it into a fresh
-- store at each start. Column names are the JSON keys the app's models read.

CREATE TABLE nakes (
    id_nk INTEGER PRIMARY KEY AUTOINCREMENT,
    id_us TEXT NOT NULL DEFAULT '',
    nama TEXT NOT NULL DEFAULT '',
    imel TEXT NOT NULL DEFAULT '',
    pword TEXT NOT NULL DEFAULT '',
    telp TEXT NOT NULL DEFAULT '',
    instansi TEXT NOT NULL DEFAULT '',
    kota TEXT NOT NULL DEFAULT '',
    provinsi TEXT NOT NULL DEFAULT '',
    foto TEXT NOT NULL DEFAULT '',
    cfoto TEXT NOT NULL DEFAULT '',
    status TEXT NOT NULL DEFAULT '1',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE orangtua (
    id_ot INTEGER PRIMARY KEY AUTOINCREMENT,
    id_nk INTEGER NOT NULL REFERENCES nakes (id_nk) ON DELETE CASCADE,
    id_us TEXT NOT NULL DEFAULT '',
    nama TEXT NOT NULL DEFAULT '',
    imel TEXT NOT NULL DEFAULT '',
    pword TEXT NOT NULL DEFAULT '',
    telp TEXT NOT NULL DEFAULT '',
    kota TEXT NOT NULL DEFAULT '',
    provinsi TEXT NOT NULL DEFAULT '',
    usia TEXT NOT NULL DEFAULT '',
    pekerjaan TEXT NOT NULL DEFAULT '',
    nama1 TEXT NOT NULL DEFAULT '',
    usia1 TEXT NOT NULL DEFAULT '',
    pekerjaan1 TEXT NOT NULL DEFAULT '',
    alamat TEXT NOT NULL DEFAULT '',
    foto TEXT NOT NULL DEFAULT '',
    cfoto TEXT NOT NULL DEFAULT '',
    status TEXT NOT NULL DEFAULT '1',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE anak (
    id_an INTEGER PRIMARY KEY AUTOINCREMENT,
    id_nk INTEGER NOT NULL REFERENCES nakes (id_nk) ON DELETE CASCADE,
    id_ot INTEGER NOT NULL REFERENCES orangtua (id_ot) ON DELETE CASCADE,
    tgl TEXT NOT NULL DEFAULT '',
    nama TEXT NOT NULL DEFAULT '',
    tgl_lhr TEXT NOT NULL DEFAULT '',
    sex TEXT NOT NULL DEFAULT '',
    kehamilan TEXT NOT NULL DEFAULT '',
    berat TEXT NOT NULL DEFAULT '',
    panjang TEXT NOT NULL DEFAULT '',
    kepala TEXT NOT NULL DEFAULT '',
    puskesmas TEXT NOT NULL DEFAULT '',
    ichc TEXT NOT NULL DEFAULT '',
    ktp TEXT NOT NULL DEFAULT '',
    kohort TEXT NOT NULL DEFAULT '',
    dokter TEXT NOT NULL DEFAULT '',
    nakes1 TEXT NOT NULL DEFAULT '',
    nakes2 TEXT NOT NULL DEFAULT '',
    kader TEXT NOT NULL DEFAULT '',
    foto TEXT NOT NULL DEFAULT '',
    cfoto TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE pertumbuhan (
    id_pt INTEGER PRIMARY KEY AUTOINCREMENT,
    id_an INTEGER NOT NULL REFERENCES anak (id_an) ON DELETE CASCADE,
    tgl TEXT NOT NULL DEFAULT '',
    berat TEXT NOT NULL DEFAULT '',
    panjang TEXT NOT NULL DEFAULT '',
    kepala TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE skrining (
    id_sk INTEGER PRIMARY KEY AUTOINCREMENT,
    id_an INTEGER NOT NULL REFERENCES anak (id_an) ON DELETE CASCADE,
    nama TEXT NOT NULL DEFAULT '',
    hasil TEXT NOT NULL DEFAULT '',
    tgl TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE imunisasi (
    id_im INTEGER PRIMARY KEY AUTOINCREMENT,
    id_an INTEGER NOT NULL REFERENCES anak (id_an) ON DELETE CASCADE,
    nama TEXT NOT NULL DEFAULT '',
    umur TEXT NOT NULL DEFAULT '',
    jumlah TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

-- Pra penilaian, PHBS and MTBS: one record per child (viewed and deleted by id_an); a new insert
-- replaces the child's old one.
CREATE TABLE pra (
    id_pr INTEGER PRIMARY KEY AUTOINCREMENT,
    id_an INTEGER NOT NULL UNIQUE REFERENCES anak (id_an) ON DELETE CASCADE,
    asi TEXT NOT NULL DEFAULT '',
    mpasi TEXT NOT NULL DEFAULT '',
    bulan TEXT NOT NULL DEFAULT '',
    jenis TEXT NOT NULL DEFAULT '',
    bentuk TEXT NOT NULL DEFAULT '',
    vitamin TEXT NOT NULL DEFAULT '',
    nutrisi TEXT NOT NULL DEFAULT '',
    bpjs TEXT NOT NULL DEFAULT '',
    pkh TEXT NOT NULL DEFAULT '',
    pengasuh TEXT NOT NULL DEFAULT '',
    anakke TEXT NOT NULL DEFAULT '',
    kontakibu TEXT NOT NULL DEFAULT '',
    kontakbapak TEXT NOT NULL DEFAULT '',
    kontaklain TEXT NOT NULL DEFAULT '',
    rokokibu TEXT NOT NULL DEFAULT '',
    rokokbapak TEXT NOT NULL DEFAULT '',
    rokoklain TEXT NOT NULL DEFAULT '',
    airbersih TEXT NOT NULL DEFAULT '',
    jamban TEXT NOT NULL DEFAULT '',
    sanitasi TEXT NOT NULL DEFAULT '',
    evaluasi TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE phbs (
    id_ph INTEGER PRIMARY KEY AUTOINCREMENT,
    id_an INTEGER NOT NULL UNIQUE REFERENCES anak (id_an) ON DELETE CASCADE,
    nakes TEXT NOT NULL DEFAULT '',
    asi TEXT NOT NULL DEFAULT '',
    nimbang TEXT NOT NULL DEFAULT '',
    cuci TEXT NOT NULL DEFAULT '',
    air TEXT NOT NULL DEFAULT '',
    jamban TEXT NOT NULL DEFAULT '',
    nyamuk TEXT NOT NULL DEFAULT '',
    buah TEXT NOT NULL DEFAULT '',
    fisik TEXT NOT NULL DEFAULT '',
    rokok TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

CREATE TABLE mtbs (
    id_mt INTEGER PRIMARY KEY AUTOINCREMENT,
    id_an INTEGER NOT NULL UNIQUE REFERENCES anak (id_an) ON DELETE CASCADE,
    ditanya TEXT NOT NULL DEFAULT '',
    dilihat TEXT NOT NULL DEFAULT '',
    didengar TEXT NOT NULL DEFAULT '',
    diraba TEXT NOT NULL DEFAULT '',
    pemeriksaan TEXT NOT NULL DEFAULT '',
    pengobatan TEXT NOT NULL DEFAULT '',
    konseling TEXT NOT NULL DEFAULT '',
    dokter TEXT NOT NULL DEFAULT '',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

-- Schedule rows shown as a child's notifications; jenis is "imunisasi" or "skrining".
CREATE TABLE jadwal (
    id_jw INTEGER PRIMARY KEY AUTOINCREMENT,
    id_us TEXT NOT NULL DEFAULT '',
    id_an INTEGER NOT NULL REFERENCES anak (id_an) ON DELETE CASCADE,
    jenis TEXT NOT NULL DEFAULT '',
    tgl TEXT NOT NULL DEFAULT '',
    ket TEXT NOT NULL DEFAULT '',
    status TEXT NOT NULL DEFAULT '1',
    logdate TEXT NOT NULL DEFAULT (datetime('now', 'localtime'))
);

-- The stand-in's own video data: json-youtube lists the ids, youtube/v3/videos gives the details.
-- thumbnail is a path on this server.
CREATE TABLE video (
    id TEXT PRIMARY KEY,
    title TEXT NOT NULL DEFAULT '',
    description TEXT NOT NULL DEFAULT '',
    channelTitle TEXT NOT NULL DEFAULT '',
    thumbnail TEXT NOT NULL DEFAULT '',
    viewCount TEXT NOT NULL DEFAULT '0'
);
