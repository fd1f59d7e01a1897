#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: uidata_ns60.bin (the sprite pieces and
screen layouts that MenuScreen.loadFrameData reads), uires.bin (the UI pictures that
MenuScreen.loadImages reads) and fenmian.png (the title picture). The pictures are plain
placeholders. Run from the project's root: python3 tools/make_resources.py"""
import os
import struct
import zlib

OUT = "src/main/resources"


def png(w, h, colour):
    """A w x h RGBA picture; colour(x, y) gives (r, g, b, a)."""
    rows = b"".join(b"\0" + b"".join(struct.pack("4B", *colour(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


CLEAR = (0, 0, 0, 0)


def arrows(x, y):
    # an up arrow in the left half, a down arrow in the right half
    cx, row = x % 8, (y if x < 8 else 7 - y)
    return (255, 230, 0, 255) if abs(cx - 3.5) <= row / 2.0 else CLEAR


def tile(size, count, hue):
    def colour(x, y):
        i, x = divmod(x, size)
        if x in (0, size - 1) or y in (0, size - 1):
            return (40, 24, 8, 255)
        r, g, b = hue(i)
        return (r, g, b, 255)
    return colour


UNIT_ICON, ITEM_ICON = 24, 12
PICTURES = [
    png(16, 8, arrows),
    png(UNIT_ICON * 3, UNIT_ICON, tile(UNIT_ICON, 3, lambda i: [(60, 110, 220), (60, 170, 90), (200, 50, 40)][i])),
    png(ITEM_ICON * 21, ITEM_ICON, tile(ITEM_ICON, 21, lambda i: ((i * 70) % 200 + 55, (i * 130) % 200 + 55, (i * 40) % 200 + 55))),
]

# sprite rows: {picture, sx, sy, w, h}; rect rows {-1, 0, 0, 0, w, h} follow
sprites = [[0, 0, 0, 8, 8], [0, 8, 0, 8, 8]]
sprites += [[1, i * UNIT_ICON, 0, UNIT_ICON, UNIT_ICON] for i in range(3)]
sprites += [[2, i * ITEM_ICON, 0, ITEM_ICON, ITEM_ICON] for i in range(21)]
rect_rows = {}


def rects(*boxes):
    """A frame of rects, each given as (x, y, w, h) on the 128 x 128 menu area."""
    frame = []
    for x, y, w, h in boxes:
        if (w, h) not in rect_rows:
            rect_rows[(w, h)] = len(sprites) + len(rect_rows)
        frame += [rect_rows[(w, h)], x + (w >> 1) - 64, y + (h >> 1) - 64]
    return frame


def card(x, y):
    # a unit card: the card, its icon, the arrow over the acting hero
    return rects((x, y, 40, 40), (x + 8, y, 24, 24), (x + 19, y - 6, 2, 2))


FILLER = rects((0, 0, 1, 1))
TYPES = [
    # type 0: pictures; state 0 the arrows, 1 the unit icons, 2 the item icons
    [[[0, 0, 0], [1, 0, 0]], [[2 + i, 0, 0] for i in range(3)], [[5 + i, 0, 0] for i in range(21)]],
    # type 1: the menus 1/state/0
    [
        [rects((4, 4, 120, 120), (8, 6, 50, 16), (8, 6, 50, 16), (64, 6, 56, 16),
               (8, 26, 30, 13), (40, 26, 76, 13), (8, 40, 30, 13), (40, 40, 76, 13),
               (8, 54, 30, 13), (40, 54, 76, 13), (8, 82, 24, 13), (32, 82, 28, 13),
               (8, 68, 30, 13), (40, 68, 76, 13), (64, 82, 24, 13), (88, 82, 28, 13),
               (8, 96, 24, 13), (32, 96, 28, 13), (64, 96, 24, 13), (88, 96, 28, 13),
               (8, 110, 24, 13), (32, 110, 28, 13))],
        [rects((0, 0, 128, 128), (4, 2, 50, 14), (4, 2, 50, 14), (64, 2, 60, 14),
               (4, 18, 120, 48), (8, 22, 30, 18), (8, 45, 30, 18), (42, 22, 78, 18),
               (42, 45, 78, 18), (4, 70, 120, 54), (6, 72, 116, 50), (2, 26, 3, 10))],
        [rects((0, 0, 128, 128), (4, 2, 40, 16), (46, 2, 40, 16), (86, 2, 40, 16),
               (4, 20, 120, 54), (8, 24, 70, 20), (8, 49, 70, 20), (100, 24, 20, 20),
               (100, 49, 20, 20), (4, 76, 120, 50), (6, 78, 116, 46), (5, 24, 2, 20))],
        [rects((0, 0, 128, 128), (4, 2, 60, 14), (4, 2, 60, 14), (4, 2, 120, 16),
               (4, 20, 120, 50), (10, 24, 108, 18), (10, 46, 108, 18), (4, 72, 120, 54),
               (6, 74, 116, 50), (5, 26, 3, 14))],
        [rects((0, 0, 128, 128), (4, 4, 120, 120), (4, 6, 120, 14), (8, 24, 80, 22),
               (8, 50, 80, 22), (8, 76, 80, 22), (4, 2, 4, 4), (8, 100, 112, 20))],
        [rects((24, 8, 80, 112), (28, 12, 72, 104), (32, 21, 8, 12), (32, 45, 8, 12),
               (32, 69, 8, 12), (32, 93, 8, 12), (42, 18, 56, 18), (42, 42, 56, 18),
               (42, 66, 56, 18), (42, 90, 56, 18), (58, 110, 12, 8))],
        [rects((0, 0, 128, 128), (2, 2, 124, 124), (8, 26, 70, 20), (8, 51, 70, 20),
               (4, 22, 120, 52), (4, 78, 120, 46), (2, 28, 3, 9), (4, 4, 40, 16),
               (46, 4, 40, 16), (88, 4, 36, 16))],
        [FILLER],
        [rects((10, 16, 108, 96), (12, 18, 104, 92), (16, 26, 96, 18), (16, 49, 96, 18),
               (16, 76, 96, 30), (14, 22, 100, 50), (13, 30, 2, 10), (0, 0, 1, 1),
               (0, 0, 1, 1), (64, 2, 60, 14))],
        [FILLER],
        [rects((0, 0, 128, 112), (4, 2, 8, 14), (4, 20, 120, 48), (90, 2, 36, 14),
               (2, 18, 124, 52), (8, 22, 114, 20), (8, 46, 114, 20), (2, 74, 124, 36),
               (4, 20, 120, 48), (4, 24, 2, 16))],
        [rects((2, 2, 172, 126), (6, 4, 164, 14), (30, 24, 116, 20), (30, 50, 116, 20),
               (30, 76, 116, 20), (30, 102, 116, 20), (8, 20, 160, 106), (18, 28, 8, 12))],
    ],
    # type 2: the battle; state 0 its frames and lists, state 1 the unit cards (2 heroes, the enemy)
    [
        [rects((0, 0, 128, 92), (0, 92, 128, 36)), FILLER,
         rects((2, 100, 124, 22), (4, 102, 20, 18), (24, 102, 20, 18), (44, 102, 20, 18),
               (64, 102, 20, 18), (84, 102, 20, 18), (104, 102, 20, 18)),
         rects((16, 95, 46, 14), (80, 95, 46, 14), (16, 111, 46, 14), (80, 111, 46, 14),
               (2, 96, 12, 12), (66, 96, 12, 12), (2, 112, 12, 12), (66, 112, 12, 12), (64, 78, 2, 12)),
         rects((4, 6, 120, 116), (8, 12, 80, 16), (8, 32, 80, 16), (8, 52, 80, 16),
               (8, 72, 80, 16), (60, 90, 8, 8), (8, 98, 112, 22)),
         rects((10, 16, 108, 98), (14, 20, 100, 13), (14, 36, 100, 13), (14, 52, 100, 13),
               (14, 68, 100, 13), (54, 36, 24, 13), (14, 84, 100, 13), (14, 99, 40, 13),
               (74, 99, 40, 13), (84, 32, 8, 8), (84, 42, 8, 8))],
        [card(8, 48), card(80, 48), card(44, 4)],
    ],
    # type 3: state 0 frame 2 the message box
    [[FILLER, FILLER, rects((14, 48, 100, 30))]],
]


def shorts(values):
    return struct.pack(">h", len(values)) + struct.pack(">%dh" % len(values), *values)


def main():
    rows = sprites + [[-1, 0, 0, 0, w, h] for (w, h), _ in sorted(rect_rows.items(), key=lambda kv: kv[1])]
    data = struct.pack(">h", len(rows)) + b"".join(shorts(r) for r in rows)
    data += struct.pack(">h", len(TYPES))
    for states in TYPES:
        data += struct.pack(">h", len(states))
        for frames in states:
            data += struct.pack(">h", len(frames)) + b"".join(shorts(f) for f in frames)
    with open(os.path.join(OUT, "uidata_ns60.bin"), "wb") as f:
        f.write(data)
    res = struct.pack(">hh", len(PICTURES), len(PICTURES))
    for i, pic in enumerate(PICTURES):
        res += struct.pack(">hi", i, len(pic)) + pic
    with open(os.path.join(OUT, "uires.bin"), "wb") as f:
        f.write(res)
    with open(os.path.join(OUT, "fenmian.png"), "wb") as f:
        f.write(png(128, 128, lambda x, y: (120 + y // 2, 30 + y // 3, 20, 255) if (x - 64) ** 2 + (y - 150) ** 2 > 80 ** 2 else (30, 50, 40, 255)))


if __name__ == "__main__":
    main()
