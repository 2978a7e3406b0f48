-- Seed data of the stub store: a replacement for the app's web API (DatabaseApi) and a stand-in for
-- the video-details API (YoutubeApi), written from the app's calls. Loaded after schema.sql at each
-- start. Log-ins: nakes@gentop.test / nakes123 (nakes, active), nonaktif@gentop.test / nonaktif123
-- (nakes, deactivated), ortu@gentop.test / ortu123 (parent of the first nakes, one child).

INSERT INTO nakes (id_nk, id_us, nama, imel, pword, telp, instansi, kota, provinsi, status) VALUES
    (1, '1', 'Siti Rahmawati', 'nakes@gentop.test', 'nakes123', '081234567801', 'Puskesmas Sukamaju', 'Bandung', 'Jawa Barat', '1'),
    (2, '2', 'Budi Santoso', 'nonaktif@gentop.test', 'nonaktif123', '081234567802', 'Puskesmas Mekarsari', 'Bogor', 'Jawa Barat', '0');

INSERT INTO orangtua (id_ot, id_nk, id_us, nama, imel, pword, telp, kota, provinsi, usia, pekerjaan, nama1, usia1, pekerjaan1, alamat) VALUES
    (1, 1, '1', 'Dewi Lestari', 'ortu@gentop.test', 'ortu123', '081298765401', 'Bandung', 'Jawa Barat', '29', 'Guru', 'Andi Pratama', '31', 'Wiraswasta', 'Jl. Melati No. 7, Sukamaju');

INSERT INTO anak (id_an, id_nk, id_ot, tgl, nama, tgl_lhr, sex, kehamilan, berat, panjang, kepala, puskesmas, ichc, ktp, kohort, dokter, nakes1, nakes2, kader) VALUES
    (1, 1, 1, '2026-02-20', 'Rafa Pratama', '2026-02-14', '1', '39', '3200', '49', '34', 'Puskesmas Sukamaju', 'ICHC-0001', '3273010101900001', 'K-0001', 'dr. Hendra', 'Siti Rahmawati', 'Rina Marlina', 'Ibu Yuyun');

INSERT INTO pertumbuhan (id_an, tgl, berat, panjang, kepala) VALUES
    (1, '2026-02-14', '3200', '49', '34'),
    (1, '2026-05-14', '5900', '60', '40');

INSERT INTO skrining (id_an, nama, hasil, tgl) VALUES
    (1, 'Skrining Pendengaran', 'Normal', '2026-03-14');

INSERT INTO imunisasi (id_an, nama, umur, jumlah) VALUES
    (1, 'Hepatitis B', '0', '1');

INSERT INTO jadwal (id_us, id_an, jenis, tgl, ket, status) VALUES
    ('1', 1, 'imunisasi', '2026-12-21', 'Imunisasi campak di Puskesmas Sukamaju', '1'),
    ('1', 1, 'skrining', '2026-12-28', 'Skrining perkembangan usia 10 bulan', '1'),
    ('1', 1, 'imunisasi', '2027-01-11', 'Imunisasi lanjutan DPT-HB-Hib', '1');

INSERT INTO video (id, title, description, channelTitle, thumbnail, viewCount) VALUES
    ('gtAsiEks001', 'ASI Eksklusif 6 Bulan', 'Mengapa bayi cukup diberi ASI saja sampai usia 6 bulan.', 'Edukasi Gentop', 'thumb/gtAsiEks001.png', '1520'),
    ('gtMpasi0002', 'Memulai MPASI', 'Tekstur, porsi dan jadwal makan pendamping ASI pertama.', 'Edukasi Gentop', 'thumb/gtMpasi0002.png', '980'),
    ('gtImun00003', 'Jadwal Imunisasi Dasar', 'Imunisasi yang perlu didapat anak sebelum usia satu tahun.', 'Edukasi Gentop', 'thumb/gtImun00003.png', '2310');
