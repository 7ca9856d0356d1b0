#!/usr/bin/env python3
"""Writes the game's binary resources under src/main/resources:

- /n/*.png, /t/*.png, /cg/*.png and the sprite sheets /s/*.png: placeholder art, each a flat
  one-colour image of the size the code cuts from it;
- /s/*.otr: sprite files (layout in README.md);
- /sound/*.mid: silent MIDI tracks;
- /bin/event0.bin, /bin/dialog0.bin, /bin/missionMAP.bin: the scripts, dialogs and mission-map
  markers of the world, in the layouts MissionScreen reads.

The text tables /bin/text.txt are plain text and written by hand. Run from the project root:
python3 tools/gen_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(width, height, rgb):
    """A flat one-colour RGB PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def colour(n):
    return ((n * 97) % 140 + 30, (n * 57) % 140 + 30, (n * 151) % 140 + 60)


# --- interface images /n/{id}.png: (width, height) of what the code cuts ---
ICONS = [(8, 8), (63, 144), (8, 8), (14, 28), (26, 112), (40, 12), (165, 33), (154, 49), (19, 12),
         (102, 17), (448, 16), (42, 14), (9, 11), (10, 10), (71, 13), (4, 13), (60, 9), (110, 122),
         (112, 28), (60, 9), (40, 42), (12, 14), (4, 9), (11, 11), (120, 45), (304, 19)]
for i, (w, h) in enumerate(ICONS):
    write("n/%d.png" % i, png(w, h, colour(i + 1)))
write("t/0.png", png(16, 16, (70, 120, 60)))
write("t/1.png", png(16, 16, (90, 80, 70)))
write("t/2.png", png(32, 32, (30, 80, 40)))
write("cg/0.png", png(160, 100, (60, 60, 110)))


# --- sprites: /s/{id}.otr and its sheet ---
def sprite(sid, anims, sheet):
    """anims: list of animations, each a list of frames, each a list of (sx, sy, w, h, x, y)."""
    data = struct.pack(">h", len(anims))
    for frames in anims:
        data += struct.pack(">h", len(frames))
        for rects in frames:
            data += struct.pack(">h", len(rects))
            for r in rects:
                data += struct.pack(">6h", *r)
    write("s/%d.otr" % sid, data)
    write("s/%d.png" % sid, png(sheet[0], sheet[1], colour(sid)))


def simple(sid, anims, frames, w, h, x, y):
    sprite(sid, [[[(0, 0, w, h, x, y)]] * frames] * anims, (w, h))


for sid in [100, 101] + list(range(110, 120)):
    simple(sid, 16, 2, 16, 24, -8, -24)  # pose * 8 + action * 4 + direction
for sid in (200, 201, 210, 211):
    simple(sid, 1, 4, 32, 32, -16, -32)
simple(212, 1, 4, 48, 48, -24, -48)
simple(300, 1, 4, 16, 16, -8, -16)
for sid in (302, 303, 304):
    simple(sid, 2, 1, 110, 130, 0, 0)
simple(395, 9, 4, 96, 96, -48, -48)  # 0 and 1 turn the ring, 2 + k idles on entry k
sprite(396, [[[(0, 0, 60, 60, -70, -30), (0, 0, 60, 60, 10, -30), (0, 0, 16, 16, 40, -8)]]], (60, 60))
simple(397, 1, 4, 240, 16, 0, 304)
simple(399, 8, 2, 12, 12, -6, -12)  # 0-5 emotions, 6-7 markers

# --- silent MIDI tracks ---
for track in range(3):
    write("sound/%d.mid" % track, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")


# --- event scripts: type, withNext, payload ---
def ev(kind, fmt="", *values, nxt=False):
    return struct.pack(">h?", kind, nxt) + struct.pack(">" + fmt, *values)

UNIT, NPC = 0, 1
def animate(kind, tid, direction, anim, loops, nxt=False):
    return ev(0, "bhbbbhbbb", kind, tid, direction, 0, anim, loops, 0, 0, 0, nxt=nxt)
def walk(kind, tid, x, y, direction):
    return ev(1, "bhhhbb", kind, tid, x, y, direction, 0)
def show(kind, tid, x, y, anim, loops, persistent):
    return ev(2, "bhhhbhbb?", kind, tid, x, y, anim, loops, 0, 0, persistent)
def bring(unit): return ev(3, "h", unit)
def hide(kind, tid, persistent): return ev(4, "bh?", kind, tid, persistent)
def control(unit): return ev(5, "h", unit)
def join(unit): return ev(6, "h", unit)
def leave(unit): return ev(7, "h", unit)
def marker(unit, kind): return ev(8, "hb", unit, kind)
def dialog(did): return ev(9, "hb", did, 0)
def cutscene(did, image, fade, pause): return ev(10, "hbb??", did, image, 0, fade, pause)
def talk(did): return ev(11, "hb", did, 0)
def scroll(direction, speed, distance): return ev(12, "bbh", direction, speed, distance)
def battle(*monsters):
    ids = list(monsters) + [-1] * (3 - len(monsters))
    return ev(13, "b3hh", len(monsters), *ids, 0)
def travel(map_id, x, y, direction, fade, pause): return ev(14, "hhhhb??", map_id, 0, x, y, direction, fade, pause)
def shake(strong, level, loops): return ev(15, "?bh", strong, level, loops)
def mapsprite(x, y, sid, loops, overlay=False, nxt=False):
    return ev(25 if overlay else 16, "hhhbhb", x, y, sid, 0, loops, 0, nxt=nxt)
def shop(kind, sid): return ev(17, "bb", kind, sid)
def items(op, item, amount): return ev(18, "bhi", op, item, amount)
def gold(op, amount): return ev(19, "bi", op, amount)
def restore(): return ev(20)
def credits(): return ev(21)
def emotion(kind, tid, icon, loops, nxt=False): return ev(22, "bhbh", kind, tid, icon, loops, nxt=nxt)
def stat(op, unit, code, amount): return ev(23, "bhhi", op, unit, code, amount)
def group(enable): return ev(24, "?", enable)
def masks(npc, *values): return ev(26, "h3h", npc, *values)
def pan(x, y, speed): return ev(27, "hhb", x, y, speed)
def letterbox(op, steps): return ev(28, "bbb", op, 1, steps)
def flag(index, value): return ev(29, "b?", index, value)

SCRIPTS = {
    0: [shop(0, 0)],
    1: [dialog(1), shop(1, 1)],
    2: [dialog(2)],
    3: [letterbox(0, 8), scroll(2, 4, 10), pan(9, 20, 6), shake(True, 1, 20), cutscene(3, 0, True, True),
        letterbox(1, 8), pan(15, 3, 6), talk(4), animate(NPC, 3, 2, 8, 2), emotion(NPC, 3, 2, 2, nxt=True),
        walk(NPC, 3, 17, 5, 2), walk(NPC, 3, 15, 3, 2)],
    4: [dialog(5), restore(), items(1, 13, 2), items(0, 15, 1), gold(1, 200), gold(0, 50), stat(1, 0, 7, 1), stat(1, 0, 2, 10), stat(1, 0, 3, 5),
        flag(0, True), marker(0, 0), masks(4, 1, 2, 3)],
    5: [dialog(6), hide(NPC, 5, False), bring(1), join(1), hide(UNIT, 1, False)],
    6: [travel(1, 9, 1, 2, True, False)],
    7: [dialog(7), battle(2), dialog(8), hide(NPC, 7, False)],
    8: [travel(0, 9, 22, 0, False, True)],
    9: [dialog(9), control(1), emotion(UNIT, 1, 1, 2), control(0), group(True),
        mapsprite(10, 13, 300, 2), mapsprite(6, 8, 300, 2, overlay=True, nxt=True), show(NPC, 9, 10, 15, 8, 1, True)],
    10: [dialog(10)],
    11: [dialog(11)],
    12: [dialog(12)],
    13: [dialog(13)],
    14: [dialog(14), items(1, 24, 1)],
    15: [dialog(15)],
    16: [dialog(16)],
    17: [dialog(17), credits()],
    18: [dialog(19)],
    19: [emotion(NPC, 10, 3, 2)],
    20: [dialog(18), leave(1)],
    21: [travel(2, 7, 18, 0, False, False)],
    22: [travel(1, 18, 10, 3, False, False)],
}

# --- dialogs: pages of (speaker row, lines) ---
NONE = (0, 0, 0, 0, 0, -1, 0)
ELDER, HERO, MAGE = (0, 1, 0, 0, 1, 2, 1), (0, 2, 1, 1, 0, 0, 2), (0, 3, 0, 1, 1, 5, 3)
DIALOGS = {
    1: [(NONE, ["Welcome to the guild."])],
    2: [(ELDER, ["Good day."])],
    3: [(NONE, ["Long ago the village", "stood alone."]), (NONE, ["Then the forest grew."])],
    4: [(NONE, ["Storyteller:", "The hermit lives", "in the forest."])],
    5: [(NONE, ["Rest now.", "Take these with you."])],
    6: [(MAGE, ["Let me join you."])],
    7: [(NONE, ["Prove yourself!"])],
    8: [(NONE, ["Well fought."])],
    9: [(NONE, ["The forest is quiet."])],
    10: [((0, 1, 0, 0, 1, 2, 5), ["Will you help us?"]), (HERO, ["What is it?"])],
    11: [(ELDER, ["Find the clearing", "in the forest."])],
    12: [(ELDER, ["Good luck."])],
    13: [(HERO, ["This is the clearing.", "Back to the elder."])],
    14: [(ELDER, ["Take this shard", "to the hermit."])],
    15: [(ELDER, ["Thank you."])],
    16: [(NONE, ["You are not ready."])],
    17: [(NONE, ["The rite is done."])],
    18: [(NONE, ["The mage must go."])],
    19: [(NONE, ["Welcome to the village.", "The Elder is looking for you."])],
}


def archive_events(scripts):
    ids = sorted(scripts)
    index = b""
    body = b""
    for n, sid in enumerate(ids):
        data = b"".join(scripts[sid])
        # the offset is skipped from the end of this index entry
        offset = 10 * (len(ids) - 1 - n) + len(body)
        index += struct.pack(">hii", sid, len(data), offset)
        body += data
    return struct.pack(">h", len(ids)) + index + body


def archive_dialogs(dialogs):
    ids = sorted(dialogs)
    body = b""
    ends = []
    for did in ids:
        pages = dialogs[did]
        entry = struct.pack(">h", len(pages)) + struct.pack(">%di" % len(pages), *([0] * len(pages)))
        for speaker, lines in pages:
            entry += struct.pack(">7h", *speaker) + struct.pack(">h", len(lines))
            for line in lines:
                glyphs = line.encode("utf-16-be")
                entry += struct.pack(">h", 0) + struct.pack(">h", len(glyphs)) + glyphs
        body += entry
        ends.append(len(body))
    return (struct.pack(">h", len(ids)) + struct.pack(">%dh" % len(ids), *ids)
            + struct.pack(">%di" % len(ids), *ends) + body)


write("bin/event0.bin", archive_events(SCRIPTS))
write("bin/dialog0.bin", archive_dialogs(DIALOGS))
# one marker per trigger id: a rectangle of sprite 396 frame 0
write("bin/missionMAP.bin", struct.pack(">hh5h", 5, 0, 0, 1, 0, 2, -1))
