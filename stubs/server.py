# A replacement for the app's web API (DatabaseApi) and a stand-in for the video-details API
# (YoutubeApi, GET youtube/v3/videos), written from the app's calls. Python 3 standard library only.
# Usage: python3 stubs/server.py PORT   (binds 127.0.0.1:PORT; PORT 0 picks a free one)
# Each start makes a fresh store from schema.sql and seed.sql beside this file; uploaded photos go
# to a temporary folder and are served at /up/anak|orangtua|nakes/<foto>.
import json
import os
import shutil
import signal
import sqlite3
import struct
import sys
import tempfile
import threading
import zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))

# GET path: (table, column the path id matches, order, fixed filters); answers {status, message, data}
SELECT = {
    'json-list-orangtua-nakes': ('orangtua', 'id_nk', 'id_ot', {}),
    'json-list-anak-nakes': ('anak', 'id_nk', 'id_an', {}),
    'json-list-anak-orangtua': ('anak', 'id_ot', 'id_an', {}),
    'json-list-pertumbuhan-anak': ('pertumbuhan', 'id_an', 'tgl, id_pt', {}),
    'json-list-skrining-anak': ('skrining', 'id_an', 'tgl, id_sk', {}),
    'json-list-imunisasi-anak': ('imunisasi', 'id_an', 'id_im', {}),
    'json-list-notifikasi-anak': ('jadwal', 'id_an', 'tgl, id_jw', {}),
    'json-list-notifikasi-imunisasi-anak': ('jadwal', 'id_an', 'tgl, id_jw', {'jenis': 'imunisasi'}),
    'json-list-notifikasi-skrining-anak': ('jadwal', 'id_an', 'tgl, id_jw', {'jenis': 'skrining'}),
    'json-view-nakes': ('nakes', 'id_nk', 'id_nk', {}),
    'json-view-orangtua': ('orangtua', 'id_ot', 'id_ot', {}),
    'json-view-anak': ('anak', 'id_an', 'id_an', {}),
    'json-view-pra': ('pra', 'id_an', 'id_pr', {}),
    'json-view-phbs': ('phbs', 'id_an', 'id_ph', {}),
    'json-view-mtbs': ('mtbs', 'id_an', 'id_mt', {}),
}
# GET path: (table, column the path id matches)
DELETE = {
    'json-delete-anak': ('anak', 'id_an'),
    'json-delete-orangtua': ('orangtua', 'id_ot'),
    'json-delete-pertumbuhan': ('pertumbuhan', 'id_pt'),
    'json-delete-skrining': ('skrining', 'id_sk'),
    'json-delete-imunisasi': ('imunisasi', 'id_im'),
    'json-delete-pra': ('pra', 'id_an'),
    'json-delete-phbs': ('phbs', 'id_an'),
    'json-delete-mtbs': ('mtbs', 'id_an'),
}
# POST path: table; the posted parts that name a column are stored ("pass" goes to pword)
INSERT = {
    'json-insert-anak': 'anak',
    'json-insert-orangtua': 'orangtua',
    'json-insert-pertumbuhan': 'pertumbuhan',
    'json-insert-skrining': 'skrining',
    'json-insert-imunisasi': 'imunisasi',
    'json-insert-pra': 'pra',
    'json-insert-phbs': 'phbs',
    'json-insert-mtbs': 'mtbs',
}
# POST path/{id}: (table, id column)
UPDATE = {
    'json-update-anak': ('anak', 'id_an'),
    'json-update-orangtua': ('orangtua', 'id_ot'),
    'json-update-nakes': ('nakes', 'id_nk'),
}
# POST path/{id} with a part named image: (table, id column, photo folder)
FOTO = {
    'json-update-foto-anak': ('anak', 'id_an', 'anak'),
    'json-update-foto-orangtua': ('orangtua', 'id_ot', 'orangtua'),
    'json-update-foto-nakes': ('nakes', 'id_nk', 'nakes'),
}
# POST path: (table, columns of detail[0]); parts imel and pword
LOGIN = {
    'json-login-nakes': ('nakes', 'id_nk, status'),
    'json-login-orangtua': ('orangtua', 'id_ot, id_nk, status'),
}

db = sqlite3.connect(':memory:', check_same_thread=False)
db.row_factory = sqlite3.Row
lock = threading.Lock()
uploads = tempfile.mkdtemp(prefix='gentop-stub-')


def columns(table):
    return [r['name'] for r in db.execute(f'PRAGMA table_info({table})')]


def item(row):
    # Every value as a string, as the app's models read them; passwords are not sent back.
    return {k: '' if v is None else str(v) for k, v in dict(row).items() if k != 'pword'}


def answer(ok, message, **extra):
    return {'status': ok, 'message': message, **extra}


def png(width, height, rgb):
    # A plain one-colour image, served as every video's thumbnail.
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\x00' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


THUMBNAIL = png(320, 180, (0x4d, 0x8f, 0xc4))


class Handler(BaseHTTPRequestHandler):

    def send(self, body, content_type='application/json; charset=utf-8', code=200):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self):
        url = urlsplit(self.path)
        name, _, arg = url.path.lstrip('/').partition('/')
        return url, name, unquote(arg)

    def form(self):
        # multipart/form-data body: text parts by name, and files as (file name, bytes)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        fields, files = {}, {}
        for part in BytesParser(policy=policy.compat32).parsebytes(head + body).get_payload():
            if isinstance(part, str):
                continue
            name = part.get_param('name', header='content-disposition')
            data = part.get_payload(decode=True) or b''
            if part.get_content_maintype() == 'multipart' and data.endswith(b'\n'):
                # The app labels its text parts multipart/form-data; the parser then keeps the
                # line break that ends the part.
                data = data[:-2] if data.endswith(b'\r\n') else data[:-1]
            if part.get_filename() is not None:
                files[name] = (part.get_filename(), data)
            else:
                fields['pword' if name == 'pass' else name] = data.decode()
        return fields, files

    def do_GET(self):
        url, name, arg = self.route()
        if name in SELECT:
            table, key, order, fixed = SELECT[name]
            where = {key: arg, **fixed}
            sql = f"SELECT * FROM {table} WHERE {' AND '.join(c + ' = ?' for c in where)} ORDER BY {order}"
            with lock:
                rows = [item(r) for r in db.execute(sql, list(where.values()))]
            self.send(answer(True, 'Data ditemukan', data=rows) if rows else answer(False, 'Data tidak ditemukan'))
        elif name in DELETE:
            table, key = DELETE[name]
            with lock, db:
                count = db.execute(f'DELETE FROM {table} WHERE {key} = ?', (arg,)).rowcount
            self.send(answer(True, 'Data berhasil dihapus') if count else answer(False, 'Data tidak ditemukan'))
        elif name == 'json-youtube':
            with lock:
                ids = [r['id'] for r in db.execute('SELECT id FROM video ORDER BY rowid')]
            self.send(answer(True, 'Data ditemukan', data=ids) if ids else answer(False, 'Belum ada video'))
        elif url.path == '/youtube/v3/videos':
            self.send({'items': self.videos(parse_qs(url.query).get('id', [''])[0].split(','))})
        elif name == 'up' and arg.partition('/')[0] in ('anak', 'orangtua', 'nakes'):
            folder, _, fname = arg.partition('/')
            path = os.path.join(uploads, folder, os.path.basename(fname))
            if fname and os.path.isfile(path):
                with open(path, 'rb') as f:
                    self.send(f.read(), 'image/png' if path.lower().endswith('.png') else 'image/jpeg')
            else:
                self.send(b'', 'text/plain', 404)
        elif name == 'thumb':
            self.send(THUMBNAIL, 'image/png')
        else:
            self.send(answer(False, 'Endpoint tidak dikenal'), code=404)

    def videos(self, ids):
        base = f"http://{self.headers.get('Host', '127.0.0.1')}/"
        items = []
        with lock:
            for vid in ids:
                r = db.execute('SELECT * FROM video WHERE id = ?', (vid,)).fetchone()
                if r:
                    items.append({
                        'id': r['id'],
                        'snippet': {'title': r['title'], 'description': r['description'],
                                    'channelTitle': r['channelTitle'],
                                    'thumbnails': {'medium': {'url': base + r['thumbnail']}}},
                        'statistics': {'viewCount': r['viewCount']},
                    })
        return items

    def do_POST(self):
        _, name, arg = self.route()
        fields, files = self.form()
        try:
            if name in INSERT:
                table = INSERT[name]
                cols = [c for c in columns(table)[1:] if c in fields]
                with lock, db:
                    db.execute(f"INSERT OR REPLACE INTO {table} ({', '.join(cols)}) VALUES ({', '.join('?' * len(cols))})",
                               [fields[c] for c in cols])
                self.send(answer(True, 'Data berhasil disimpan'))
            elif name in UPDATE:
                table, key = UPDATE[name]
                cols = [c for c in columns(table)[1:] if c in fields]
                with lock, db:
                    count = db.execute(f"UPDATE {table} SET {', '.join(c + ' = ?' for c in cols)} WHERE {key} = ?",
                                       [fields[c] for c in cols] + [arg]).rowcount
                self.send(answer(True, 'Data berhasil diubah') if count else answer(False, 'Data tidak ditemukan'))
            elif name in FOTO:
                table, key, folder = FOTO[name]
                if 'image' not in files:
                    return self.send(answer(False, 'Foto belum dipilih'))
                with lock, db:
                    row = db.execute(f'SELECT {key} FROM {table} WHERE {key} = ?', (arg,)).fetchone()
                    if row is None:
                        return self.send(answer(False, 'Data tidak ditemukan'))
                    fname = f'{row[0]}_{os.path.basename(files["image"][0]) or "foto.jpg"}'
                    os.makedirs(os.path.join(uploads, folder), exist_ok=True)
                    with open(os.path.join(uploads, folder, fname), 'wb') as f:
                        f.write(files['image'][1])
                    db.execute(f'UPDATE {table} SET foto = ?, cfoto = ? WHERE {key} = ?', (fname, fname, row[0]))
                self.send(answer(True, 'Foto berhasil diunggah'))
            elif name in LOGIN:
                table, cols = LOGIN[name]
                with lock:
                    row = db.execute(f'SELECT {cols} FROM {table} WHERE imel = ? AND pword = ?',
                                     (fields.get('imel', ''), fields.get('pword', ''))).fetchone()
                self.send(answer(True, 'Login berhasil', detail=[item(row)]) if row
                          else answer(False, 'Email atau password salah'))
            else:
                self.send(answer(False, 'Endpoint tidak dikenal'), code=404)
        except sqlite3.Error as e:
            self.log_message('%s', e)
            self.send(answer(False, 'Data gagal disimpan'))


def main():
    with lock:
        db.execute('PRAGMA foreign_keys = ON')
        for script in ('schema.sql', 'seed.sql'):
            with open(os.path.join(HERE, script), encoding='utf-8') as f:
                db.executescript(f.read())
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f'stub listening on 127.0.0.1:{server.server_address[1]}', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(uploads, ignore_errors=True)


if __name__ == '__main__':
    main()
