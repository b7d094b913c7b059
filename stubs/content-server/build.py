#!/usr/bin/env python3
"""Replacement for the city guide's content server, which can't be had here; made for this project.

Builds the served tree of the Lakeview sample content into OUTDIR.
Usage: build.py OUTDIR [--today YYYY-MM-DD]
Writes languageMaster.xml, en/serverMaster.xml and en/<id>.zip for sights, events, hotels, ticker
and tours. Each archive holds <id>/images, <id>/thumbnails, maybe <id>/audio, and <id>/<id>.sqlite.
The output depends only on content.py and the day (event dates and availabledate), so two builds
on the same day are byte-identical. Python 3 standard library only.
"""
import colorsys, datetime, io, math, os, sqlite3, struct, sys, tempfile, wave, zipfile, zlib

sys.dont_write_bytecode = True  # keep the source folder free of __pycache__
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from content import EXPLORE, TICKER, TOURS  # noqa: E402

REF = "references items(`id`) on update cascade on delete cascade"
SCHEMA = {  # the tables as ORMLite creates them from the app's entities
    "levels": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `parent_id` integer references levels (`id`) "
              "on update cascade on delete cascade , `sort_order` INTEGER , `title` VARCHAR , "
              "`subTitle` VARCHAR , `image` VARCHAR , `type` VARCHAR )",
    "items": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `id_datasource` INTEGER , `parent_id` integer "
             "references levels(`id`) on update cascade on delete cascade , `title` VARCHAR , "
             "`thumbnail_name` VARCHAR , `address` VARCHAR , `opening_hours` VARCHAR , "
             "`duration_from` VARCHAR , `duration_to` VARCHAR , `rating` INTEGER , `location_lat` "
             "VARCHAR , `location_lon` VARCHAR , `content_heading` VARCHAR , `content_text` VARCHAR )",
    "images": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `image` VARCHAR , `item_id` integer %s )" % REF,
    "email_addresses": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `address` VARCHAR , `item_id` integer %s )" % REF,
    "fax_numbers": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `number` VARCHAR , `item_id` integer %s )" % REF,
    "internet_addresses": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `address` VARCHAR , `item_id` integer %s )" % REF,
    "phone_numbers": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `tag` VARCHAR , `number` VARCHAR , "
                     "`item_id` integer %s )" % REF,
    "booking_addresses": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `address` VARCHAR , `item_id` integer %s )" % REF,
    "prices": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `key` VARCHAR , `value` VARCHAR , `item_id` integer %s )" % REF,
    "tours": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `title` VARCHAR , `description` VARCHAR , `image` VARCHAR )",
    "routepoints": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `tour_id` integer references tours(`id`) on update "
                   "cascade on delete cascade , `latitude` DOUBLE PRECISION , `longitude` DOUBLE PRECISION , "
                   "`elevation` DOUBLE PRECISION , `sort_order` INTEGER )",
    "waypoints": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `tour_id` integer references tours(`id`) on update "
                 "cascade on delete cascade , `title` VARCHAR , `latitude` DOUBLE PRECISION , `longitude` DOUBLE "
                 "PRECISION , `description` VARCHAR , `audio` VARCHAR , `sort_order` INTEGER )",
    "waypoint_images": "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `waypoint_id` integer references waypoints(`id`) "
                       "on update cascade on delete cascade , `filename` VARCHAR )",
}
INDEXES = {"levels": "CREATE INDEX `levels_parent_idx` ON `levels` ( `parent_id` );\n",
           "items": "CREATE INDEX `items_title_idx` ON `items` ( `title` );\n"}
ITEM_TABLES = ["levels", "items", "images", "email_addresses", "fax_numbers", "internet_addresses",
               "phone_numbers", "booking_addresses", "prices"]
TOUR_TABLES = ["tours", "routepoints", "waypoints", "waypoint_images"]
TITLES = {"sights": "Sights", "events": "Events", "hotels": "Hotels", "ticker": "Ticker", "tours": "Tours"}
DATE = "%Y-%m-%d %H:%M:%S.000000"  # ORMLite DATE_STRING


HUES = {}  # picture key (one per item, tour or waypoint) -> index in order of first use


def png(key, n, w, h):
    """A flat picture: background and one solid shape; colours follow the key, the shape n."""
    index = HUES.setdefault(key, len(HUES))
    hue = index * 0.618034 % 1
    bg = bytes(int(c * 255) for c in colorsys.hsv_to_rgb(hue, 0.35, 0.95))
    fg = bytes(int(c * 255) for c in colorsys.hsv_to_rgb((hue + 0.5) % 1, 0.75, 0.6))
    shape, cx, cy, r = (index + n) % 3, w / 2, h / 2, h * 0.35
    rows = []
    for y in range(h):
        dy = y + 0.5 - cy
        if abs(dy) >= r:
            half = -1
        elif shape == 0:  # circle
            half = math.sqrt(r * r - dy * dy)
        elif shape == 1:  # rectangle
            half = r * 1.5
        else:  # triangle
            half = (dy + r) * 0.6
        a = max(0, int(cx - half)) if half >= 0 else w
        b = min(w, int(cx + half)) if half >= 0 else w
        rows.append(b"\0" + bg * a + fg * (b - a) + bg * (w - b))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def wav(freq, seconds=2.5, rate=16000):
    """A mono 16-bit tone that fades in and out."""
    n = int(seconds * rate)
    fade = rate // 10
    samples = (int(12000 * min(1, i / fade, (n - i) / fade) * math.sin(2 * math.pi * freq * i / rate))
               for i in range(n))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", s) for s in samples))
    return buf.getvalue()


def sqlite_bytes(tables, fill):
    """Creates the tables in a fresh database, lets fill(db) insert the rows, returns the file."""
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, "db.sqlite")
        db = sqlite3.connect(path)
        db.executescript("".join("CREATE TABLE `%s` %s ;\n%s" % (t, SCHEMA[t], INDEXES.get(t, ""))
                                for t in tables))
        fill(db)
        db.commit()
        db.close()
        with open(path, "rb") as f:
            return f.read()


def insert(db, table, **row):
    cur = db.execute("INSERT INTO `%s` (%s) VALUES (%s)" % (
        table, ", ".join("`%s`" % k for k in row), ", ".join("?" * len(row))), list(row.values()))
    return cur.lastrowid


def add_item(db, files, ident, level_id, it, today, rating=0, tag="", images=None):
    """Inserts one explore item with its images, contacts and prices; adds its pictures to files."""
    stem = "%s_%d" % (ident, it["id"])
    days = it["days"] and [(today + datetime.timedelta(d)).strftime(DATE) for d in it["days"]]
    item = insert(db, "items", id_datasource=it["id"], parent_id=level_id, title=it["title"],
                  thumbnail_name=stem + ".png", address=it["address"], opening_hours=it["hours"],
                  duration_from=days and days[0], duration_to=days and days[1], rating=rating,
                  location_lat="%.4f" % it["lat"], location_lon="%.4f" % it["lon"],
                  content_heading=it["heading"], content_text=it["text"])
    files["thumbnails/%s.png" % stem] = png(stem, 0, 160, 120)
    for n in range(1, (images or it["images"]) + 1):
        files["images/%s_%d.png" % (stem, n)] = png(stem, n, 640, 360)
        insert(db, "images", image="%s_%d.png" % (stem, n), item_id=item)
    nn = (it["id"] // 100 - 1) * 30 + it["id"] % 100
    insert(db, "phone_numbers", tag=tag, number="+1 555 01%02d" % nn, item_id=item)
    insert(db, "email_addresses", address="info(at)%s.lakeview.example" % it["slug"], item_id=item)
    insert(db, "internet_addresses", address="https://%s.lakeview.example" % it["slug"], item_id=item)
    for key, value in it["prices"]:
        insert(db, "prices", key=key, value=value, item_id=item)


def explore(ident, today):
    title, subtitle, tag, subs = EXPLORE[ident]
    files = {}

    def fill(db):
        top = insert(db, "levels", id=1, parent_id=None, sort_order=0, title=title,
                     subTitle=subtitle, type="NODE")
        for order, (sub, kind, items) in enumerate(subs):
            level = insert(db, "levels", id=order + 2, parent_id=top, sort_order=order, title=sub,
                           type=kind)
            for it in items:
                add_item(db, files, ident, level, it, today, tag=tag,
                         rating=int(sub) if kind == "HOTEL_LEAF" else 0)
    return files, sqlite_bytes(ITEM_TABLES, fill)


def ticker(today):
    title, picks = TICKER
    files = {}

    def fill(db):
        level = insert(db, "levels", id=1, parent_id=None, sort_order=0, title=title, type="ITEM_LEAF")
        for ident, id_datasource in picks:
            _, _, tag, subs = EXPLORE[ident]
            for sub, kind, items in subs:
                for it in items:
                    if it["id"] == id_datasource:
                        add_item(db, files, "ticker", level, it, today, tag=tag, images=1,
                                 rating=int(sub) if kind == "HOTEL_LEAF" else 0)
    return files, sqlite_bytes(ITEM_TABLES, fill)


def tours():
    files = {}

    def fill(db):
        wp_no = 0
        for t_no, tour in enumerate(TOURS, 1):
            thumb = "tours_%d.png" % t_no
            files["thumbnails/" + thumb] = png(thumb, 0, 160, 120)
            tid = insert(db, "tours", title=tour["title"], description=tour["description"], image=thumb)
            for order, (lat, lon, ele) in enumerate(tour["route"]):
                insert(db, "routepoints", tour_id=tid, latitude=lat, longitude=lon, elevation=ele,
                       sort_order=order)
            for order, wp in enumerate(tour["waypoints"]):
                wp_no += 1
                audio = "tours_w%d.wav" % wp_no if wp["audio"] else None
                if audio:
                    files["audio/" + audio] = wav(330 + 55 * wp_no)
                wid = insert(db, "waypoints", tour_id=tid, title=wp["title"], latitude=wp["at"][0],
                             longitude=wp["at"][1], description=wp["text"], audio=audio, sort_order=order)
                for n in range(1, wp["images"] + 1):
                    name = "tours_w%d_%d" % (wp_no, n)
                    files["images/%s.png" % name] = png("tours_w%d" % wp_no, n, 640, 360)
                    insert(db, "waypoint_images", waypoint_id=wid, filename=name + ".png")
    return files, sqlite_bytes(TOUR_TABLES, fill)


def write_zip(path, ident, files, db):
    entries = dict(("%s/%s" % (ident, k), v) for k, v in files.items())
    entries["%s/%s.sqlite" % (ident, ident)] = db
    dirs = sorted({ident + "/"} | {n.rsplit("/", 1)[0] + "/" for n in entries})
    with zipfile.ZipFile(path, "w") as z:
        for name in dirs + sorted(entries):
            info = zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0))
            info.external_attr = (0o40755 << 16 | 0x10) if name.endswith("/") else 0o644 << 16
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, entries.get(name, b""))


def main(argv):
    if len(argv) not in (2, 4) or len(argv) == 4 and argv[2] != "--today":
        sys.exit(__doc__)
    out = argv[1]
    today = datetime.date.fromisoformat(argv[3]) if len(argv) == 4 else datetime.date.today()
    today = datetime.datetime.combine(today, datetime.time())
    os.makedirs(os.path.join(out, "en"), exist_ok=True)
    builders = [(i, lambda i=i: explore(i, today)) for i in EXPLORE]
    builders += [("ticker", lambda: ticker(today)), ("tours", tours)]
    cats = []
    for ident, build in builders:
        path = os.path.join(out, "en", ident + ".zip")
        write_zip(path, ident, *build())
        cats.append("  <category identifier=\"%s\">\n    <humanreadable>%s</humanreadable>\n"
                    "    <availabledate>%sT00:00:00+0000</availabledate>\n"
                    "    <zipfile>en/%s.zip</zipfile>\n    <filesize>%d</filesize>\n  </category>\n"
                    % (ident, TITLES[ident], today.date().isoformat(), ident, os.path.getsize(path)))
        print("%-8s %8d bytes  %s" % (ident, os.path.getsize(path), path))
    head = '<?xml version="1.0" encoding="UTF-8"?>\n'
    with open(os.path.join(out, "en", "serverMaster.xml"), "w") as f:
        f.write(head + "<servermaster>\n" + "".join(cats) + "</servermaster>\n")
    with open(os.path.join(out, "languageMaster.xml"), "w") as f:
        f.write(head + '<languages>\n  <language id="en" serverMaster="en/serverMaster.xml"/>\n</languages>\n')


if __name__ == "__main__":
    main(sys.argv)
