"""Replacement for the city guide's content server, which can't be had here; made for this project.

Sample content of the made-up city of Lakeview.
build.py turns this into the served archives. The city lies within latitudes 45.00..45.08 and
longitudes 10.00..10.12; the old town is around 45.04, 10.06, the lake shore at longitude 10.035.

Explore items are written with I(); derived by build.py: thumbnail <db>_<id>.png, images
<db>_<id>_<n>.png, phone "+1 555 01NN" tagged with the database's phone tag, e-mail
info(at)<slug>.lakeview.example, web https://<slug>.lakeview.example, and for items of a HOTEL_LEAF
level the rating from the level title. Event days are offsets from the day of the build.
"""


def I(id, title, slug, lat, lon, address, hours, heading, text, images=2, days=None, prices=()):
    return dict(id=id, title=title, slug=slug, lat=lat, lon=lon, address=address, hours=hours,
                heading=heading, text=text, images=images, days=days, prices=prices)


# identifier -> top level title, subtitle, phone tag, [(sub-level title, type, [items])]
EXPLORE = {
    "sights": ("Sights", "Museums, churches and parks", "Information", [
        ("Museums", "ITEM_LEAF", [
            I(101, "Lakeview City Museum", "museum", 45.0410, 10.0585, "Harbour Street 4, Lakeview",
              "Tue-Sun 10:00-18:00<br/>Mon closed", "Two thousand years by the lake",
              "<p>From Roman fishing hooks to the <b>steam ferries</b>: the story of Lakeview in "
              "twelve rooms.</p>", images=3),
            I(102, "Museum of Lake Navigation", "navigation", 45.0385, 10.0372,
              "Lake Promenade 20, Lakeview", "Daily 09:00-17:00", "Boats, sails and lighthouses",
              "<p>Historic boats in the old <i>boathouse</i>, with a restored paddle steamer.</p>"),
            I(103, "Modern Art Gallery", "gallery", 45.0455, 10.0650, "Market Street 11, Lakeview",
              "Wed-Sun 11:00-19:00", "Art of today",
              "<p>Changing exhibitions of contemporary painting and sculpture.</p>", images=1),
        ]),
        ("Churches", "ITEM_LEAF", [
            I(104, "St. Mary's Cathedral", "cathedral", 45.0425, 10.0608,
              "Cathedral Lane 1, Lakeview", "Daily 08:00-19:00", "The Gothic heart of the town",
              "<p>Built 1280-1410; climb the <b>north tower</b> for a view over the lake.</p>",
              images=3),
            I(105, "Chapel of St. Nicholas", "chapel", 45.0318, 10.0490,
              "Castle Hill Road 7, Lakeview", "Sat-Sun 10:00-16:00", "The fishermen's chapel",
              "<p>A small Romanesque chapel with painted wooden ceiling.</p>"),
        ]),
        ("Parks", "ITEM_LEAF", [
            I(106, "Lakeside Gardens", "gardens", 45.0355, 10.0345, "Lake Promenade 30, Lakeview",
              "Open all day", "Roses by the water",
              "<p>Formal gardens with a rose walk and a jetty for swimming.</p>"),
            I(107, "Castle Hill Park", "castlehill", 45.0300, 10.0512,
              "Castle Hill Road 20, Lakeview", "06:00-22:00", "Ruins and a lookout",
              "<p>Paths through old oaks lead to the castle ruins and the <b>lookout</b>.</p>",
              images=3),
            I(108, "Willow Island", "willowisland", 45.0470, 10.0285,
              "Ferry pier, Lake Promenade 2, Lakeview", "Ferry hourly 09:00-18:00",
              "A green island in the lake", "<p>Walks, a beach and a small cafe.</p>", images=1),
        ]),
    ]),
    "events": ("Events", "Concerts and markets", "Box office", [
        ("Concerts", "EVENT_LEAF", [
            I(201, "Organ Night at the Cathedral", "organnight", 45.0425, 10.0608,
              "Cathedral Lane 1, Lakeview", "20:00-22:00", "Bach by candlelight",
              "<p>The great organ of St. Mary's with works by Bach and Buxtehude.</p>",
              images=1, days=(3, 3)),
            I(202, "Jazz on the Promenade", "jazz", 45.0420, 10.0350, "Lake Promenade 10, Lakeview",
              "Daily 18:00-23:00", "Four evenings of jazz",
              "<p>Bands from the region play on the open-air stage by the lake.</p>",
              days=(-1, 2)),
            I(203, "Winter Choir Concert", "choir", 45.0445, 10.0690,
              "Bridge Street 8 (Town Theatre), Lakeview", "19:30-21:30", "Songs for winter",
              "<p>The Lakeview Town Choir and guests.</p>", images=1, days=(10, 10)),
            I(204, "Lakeview Chamber Music Week", "chambermusic", 45.0410, 10.0585,
              "Harbour Street 4 (Museum hall), Lakeview", "Daily 19:00", "Seven evenings, seven ensembles",
              "<p>String quartets and piano trios in the museum hall.</p>", days=(14, 20)),
        ]),
        ("Markets", "EVENT_LEAF", [
            I(205, "Farmers' Market", "farmersmarket", 45.0460, 10.0640,
              "Market Square, Lakeview", "07:00-13:00", "Fresh from the lake and the hills",
              "<p>Fish, cheese, vegetables and flowers from local farms.</p>", days=(0, 0)),
            I(206, "Christmas Market", "christmasmarket", 45.0462, 10.0636,
              "Market Square, Lakeview", "11:00-21:00", "Lights on Market Square",
              "<p>Eighty stalls, mulled wine and a skating rink.</p>", images=3, days=(6, 24)),
            I(207, "Antiques Fair", "antiques", 45.0402, 10.0420,
              "Harbour Street 40 (old warehouses), Lakeview", "10:00-18:00", "Treasures in the warehouses",
              "<p>Dealers from across the country in the old harbour warehouses.</p>",
              images=1, days=(17, 18)),
        ]),
    ]),
    "hotels": ("Hotels", "Where to stay", "Reception", [
        ("3", "HOTEL_LEAF", [
            I(301, "Hotel Harbour View", "harbourview", 45.0403, 10.0430,
              "Harbour Street 30, Lakeview", "Check-in from 14:00", "Simple rooms by the harbour",
              "<p>Family-run hotel with a breakfast terrace.</p>", images=1,
              prices=(("Single room", "EUR 79"), ("Double room", "EUR 109"))),
            I(302, "Station Inn", "stationinn", 45.0548, 10.0740, "Station Road 2, Lakeview",
              "Reception 24 h", "Next to the station", "<p>Practical rooms for travellers.</p>",
              prices=(("Single room", "EUR 69"), ("Double room", "EUR 95"))),
        ]),
        ("4", "HOTEL_LEAF", [
            I(303, "Hotel Cathedral", "hotelcathedral", 45.0428, 10.0620,
              "Cathedral Lane 5, Lakeview", "Check-in from 15:00", "In the old town",
              "<p>A restored town house facing the cathedral.</p>",
              prices=(("Single room", "EUR 119"), ("Double room", "EUR 159"), ("Suite", "EUR 220"))),
            I(304, "Lakeside Lodge", "lakesidelodge", 45.0445, 10.0338,
              "Lake Promenade 8, Lakeview", "Check-in from 14:00", "Rooms with a lake view",
              "<p>Wooden lodge with its own jetty and rowing boats.</p>", images=3,
              prices=(("Double room", "EUR 149"), ("Family room", "EUR 189"))),
        ]),
        ("5", "HOTEL_LEAF", [
            I(305, "Grand Hotel Lakeview", "grandhotel", 45.0395, 10.0360,
              "Lake Promenade 24, Lakeview", "Check-in from 15:00", "The grand old lady of the lake",
              "<p>Belle Epoque hotel with spa, garden and <b>lake terrace</b>.</p>", images=3,
              prices=(("Double room", "EUR 260"), ("Junior suite", "EUR 340"),
                      ("Lake suite", "EUR 480"))),
            I(306, "Villa Willow", "villawillow", 45.0312, 10.0520, "Castle Hill Road 15, Lakeview",
              "Check-in from 16:00", "Quiet luxury on Castle Hill",
              "<p>Twelve suites in a villa below the castle ruins.</p>",
              prices=(("Garden suite", "EUR 290"), ("Tower suite", "EUR 390"))),
        ]),
    ]),
}

# The ticker: level title and the explore items it shows (copied, with one ticker image each).
TICKER = ("Ticker", [("sights", 101), ("events", 202), ("events", 205), ("hotels", 305)])

# Tours: route points (lat, lon, elevation) in walking order; waypoints with the number of
# pictures and whether there is a spoken (here: a tone) audio file.
TOURS = [
    dict(title="Old Town Walk",
         description="<p>From the station through the old town to the harbour: "
                     "<b>3.5 km</b>, about 1 hour.</p>",
         route=[(45.0552, 10.0748, 214), (45.0535, 10.0725, 213), (45.0515, 10.0700, 212),
                (45.0495, 10.0678, 211), (45.0475, 10.0655, 210), (45.0460, 10.0640, 209),
                (45.0448, 10.0628, 209), (45.0432, 10.0616, 208), (45.0425, 10.0605, 208),
                (45.0415, 10.0592, 206), (45.0410, 10.0575, 205), (45.0405, 10.0520, 203),
                (45.0402, 10.0460, 200), (45.0399, 10.0400, 198)],
         waypoints=[
             dict(title="Station Square", at=(45.0552, 10.0748), images=0, audio=True,
                  text="<p>The station of 1871 brought the first tourists to Lakeview.</p>"),
             dict(title="Market Square", at=(45.0460, 10.0640), images=2, audio=True,
                  text="<p>The arcades around the square date from the 15th century.</p>"),
             dict(title="St. Mary's Cathedral", at=(45.0425, 10.0608), images=3, audio=True,
                  text="<p>Look for the stone fish above the west door.</p>"),
             dict(title="Lakeview City Museum", at=(45.0410, 10.0585), images=1, audio=False,
                  text="<p>The former customs house, a museum since 1902.</p>"),
             dict(title="The Harbour", at=(45.0399, 10.0400), images=2, audio=True,
                  text="<p>Ferries leave here for Willow Island every hour.</p>"),
         ]),
    dict(title="Lakeshore and Castle Hill",
         description="<p>Along the lake shore and up to the castle ruins: <b>2.2 km</b>, "
                     "about 50 minutes, one steep climb.</p>",
         route=[(45.0399, 10.0400, 198), (45.0395, 10.0380, 198), (45.0385, 10.0370, 198),
                (45.0370, 10.0355, 199), (45.0355, 10.0345, 199), (45.0340, 10.0360, 204),
                (45.0330, 10.0400, 215), (45.0322, 10.0450, 231), (45.0318, 10.0490, 244),
                (45.0305, 10.0505, 255), (45.0300, 10.0512, 261)],
         waypoints=[
             dict(title="Museum of Lake Navigation", at=(45.0385, 10.0372), images=1, audio=True,
                  text="<p>The paddle steamer <i>Lakeview</i> rests in the boathouse.</p>"),
             dict(title="Lakeside Gardens", at=(45.0355, 10.0345), images=2, audio=False,
                  text="<p>Three hundred kinds of roses grow along the rose walk.</p>"),
             dict(title="Chapel of St. Nicholas", at=(45.0318, 10.0490), images=1, audio=True,
                  text="<p>Fishermen once prayed here for calm water.</p>"),
             dict(title="Castle Hill Lookout", at=(45.0300, 10.0512), images=3, audio=False,
                  text="<p>On a clear day you can see the whole lake.</p>"),
         ]),
]
