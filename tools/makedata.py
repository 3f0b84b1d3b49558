#!/usr/bin/env python3
"""Writes the game's data: src/main/resources/d.pak (levels, sprite layout, tile kinds),
i.pak (blank flat-coloured placeholder images) and s.pak (silent placeholder sounds).
Run it from the project's top folder after changing a level: python3 tools/makedata.py"""
import struct
import zlib

OUT = 'src/main/resources/'


def pak(entries):
    return struct.pack('>h', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries)


# === Images ===

def png(width, height, rects, background=(0, 0, 0)):
    """A PNG of the given size: a flat background with flat rectangles (x, y, w, h, rgb) on it."""
    rows = [bytearray(background * width) for _ in range(height)]
    for x, y, w, h, rgb in rects:
        for row in rows[y:y + h]:
            row[x * 3:(x + w) * 3] = bytes(rgb) * w
    raw = b''.join(b'\0' + bytes(r) for r in rows)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def shade(rgb, f):
    return tuple(max(0, min(255, int(c * f))) for c in rgb)


def framed(x, y, w, h, rgb, f=1.0):
    """A frame cell: a dark border around a flat fill, the fill lighter or darker by f."""
    return [(x, y, w, h, shade(rgb, 0.5)), (x + 1, y + 1, max(0, w - 2), max(0, h - 2), shade(rgb, f))]


# Sprite kinds: the frames (width, height) and the poses as lists of frame numbers.
def poses(*counts):
    """Poses of successive frames: poses(2, 1) gives [[0, 1], [2]]."""
    out, n = [], 0
    for c in counts:
        out.append(list(range(n, n + c)))
        n += c
    return out, n


def kind(size, pose_list, sizes=None):
    p, n = pose_list
    return {'poses': p, 'sizes': sizes or [size] * n}


# The player: walk r/l, air r/l, idle r/l, take-off r/l, landing r/l, crouch r/l, shot r/l,
# air shot r/l, dying, crouch-walk r/l, push r, push from behind l, grab r/l, pull, pull,
# crouch shot r/l.
PLAYER = kind((24, 36), poses(4, 4, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 6, 2, 2, 2, 2, 1, 1, 2, 2, 3, 3))
for pose in (10, 11, 17, 18, 25, 26):
    for f in PLAYER['poses'][pose]:
        PLAYER['sizes'][f] = (24, 24)
ENEMY = kind((32, 32), poses(2, 2, 1, 1))
BOSS = kind((40, 48), poses(2, 2, 1, 1))
# Platforms: still, still, falling away, coming back; a lower frame gives no footing.
PLATFORM = {'poses': [[0], [0], [0, 1, 2], [2, 1, 0]], 'sizes': [(80, 16), (80, 10), (80, 4)]}
# Gates: shut, opening, shutting; frame 0 is shut and solid.
GATE = {'poses': [[0], [0, 1, 2], [2, 1, 0]], 'sizes': [(16, 80), (16, 40), (16, 2)]}
WALL = {'poses': [[0], [1], [2], [3]], 'sizes': [(24, 80)] * 4}
KINDS = {
    0: PLAYER,
    1: kind((12, 12), poses(2, 2)),
    2: kind((24, 24), poses(2)), 3: kind((24, 24), poses(2)),
    12: PLATFORM, 13: PLATFORM, 14: PLATFORM,
    15: kind((40, 40), poses(1)),
    16: GATE, 17: GATE, 18: GATE, 19: WALL,
    25: kind((32, 8), poses(1, 1)),
    26: kind((40, 40), poses(1)), 27: kind((40, 40), poses(1)), 28: kind((40, 40), poses(1)),
    29: kind((40, 48), poses(2)), 30: kind((40, 48), poses(2)),
    31: kind((16, 16), poses(4)), 32: kind((24, 24), poses(4)),
    33: kind((10, 10), poses(2)),
    34: kind((8, 4), poses(2, 2, 2, 2, 2, 2)),
}
for k in range(4, 12):
    KINDS[k] = BOSS if k == 6 else ENEMY
for k in range(20, 25):
    KINDS[k] = kind((24, 24), poses(2))

COLORS = {0: (60, 120, 255), 1: (255, 255, 120), 2: (150, 110, 60), 3: (110, 150, 60), 4: (220, 60, 60),
          5: (230, 120, 30), 6: (150, 30, 150), 7: (200, 40, 120), 8: (120, 200, 40), 9: (40, 200, 160),
          10: (200, 160, 40), 11: (240, 80, 200), 12: (140, 100, 60), 13: (120, 120, 120), 14: (100, 140, 100),
          15: (160, 120, 80), 16: (90, 90, 160), 17: (90, 160, 90), 18: (160, 90, 90), 19: (170, 140, 110),
          20: (255, 60, 60), 21: (255, 160, 0), 22: (120, 220, 255), 23: (255, 220, 0), 24: (200, 120, 255),
          25: (255, 40, 40), 26: (0, 0, 0), 27: (0, 0, 0), 28: (0, 0, 0), 29: (100, 60, 20), 30: (60, 20, 100),
          31: (255, 255, 255), 32: (255, 150, 50), 33: (255, 40, 40), 34: (255, 255, 160)}

# The sheets: (i.pak entry or entries per theme, kinds on it). Items stand in columns, so that
# kind 24's first frame is at x 118, where the HUD shows it.
SHEETS = [([2], [0]), ([3], [1]), ([5], [34]), ([7], [20, 21, 22, 23, 24]), ([8], [33]), ([9], [32]), ([10], [31]),
          ([17, 18, 19], list(range(4, 12))), ([20, 21, 22], list(range(12, 20))),
          ([23, 24, 25], [25, 26, 27, 28, 29, 30, 2, 3])]
ITEM_X = [0, 30, 60, 90, 118]


def layout_sheets():
    """Places every frame; returns each kind's frame rects and the pak images."""
    rects, images = {}, {}
    for entries, kinds in SHEETS:
        cells, width, height = [], 2, 0
        for k in kinds:
            sizes = KINDS[k]['sizes']
            rects[k] = []
            if k >= 20 and k <= 24:
                x, y = ITEM_X[k - 20], 0
                for w, h in sizes:
                    rects[k].append((x, y, w, h))
                    y += 30
                width, height = 150, max(height, y)
                continue
            x, row = 0, max(h for _, h in sizes)
            for w, h in sizes:
                rects[k].append((x, height, w, h))
                x += w + 2
            width, height = max(width, x), height + row + 2
        for theme, entry in enumerate(entries):
            cells = []
            for k in kinds:
                for i, (x, y, w, h) in enumerate(rects[k]):
                    cells += framed(x, y, w, h, shade(COLORS[k], 1 - 0.2 * theme), 1.0 - 0.15 * (i % 2))
            images[entry] = png(width, height, cells)
    return rects, images


def layout_entry(rects):
    """d.pak entry 17, read by LevelMap.loadLayout; sizes are stored at half scale."""
    n = max(KINDS) + 1
    out = struct.pack('>b', n)
    for k in range(n):
        out += struct.pack('>b', len(KINDS[k]['poses']))
        for p in KINDS[k]['poses']:
            out += struct.pack('>b', len(p)) + bytes(p)
    values = []
    for k in range(n):
        values.append(len(rects[k]))
        for x, y, w, h in rects[k]:
            values += [x // 2, (y + h) // 2, w // 2, h // 2, 0]
    return out + struct.pack('>h', len(values)) + b''.join(struct.pack('>h', v) for v in values)


# === Tiles: id -> (kind, sheet row, sheet column). 0 solid, 1 stands on, 2 water, 3 empty ===
TILES = [(0, 0, c) for c in range(5)] + [(0, 1, c) for c in range(5)] + [(1, 2, c) for c in range(5)] \
    + [(3, 3, c) for c in range(5)] + [(2, 4, 0), (2, 4, 1), (3, 4, 2), (3, 4, 3)]
TILE_COLORS = {0: (130, 80, 40), 1: (200, 170, 90), 2: (30, 80, 200), 3: (60, 140, 60)}


def tile_sheet(theme):
    cells = []
    for i, (k, r, c) in enumerate(TILES):
        cells += framed(c * 40, r * 40, 40, 40, shade(TILE_COLORS[k], 1 - 0.2 * theme), 1.0 - 0.1 * (i % 3))
    return png(200, 200, cells)


def tile_entry():
    return struct.pack('>b', len(TILES)) + b''.join(struct.pack('>bbb', *t) for t in TILES)


# === Levels ===
# Map letters: # solid, = stands on, ~ and - water (tiles 21 and 22), : empty decor, . nothing.
TILE_OF = {'#': 1, '=': 11, '~': 21, '-': 22, ':': 16, '.': 0}


def enemy(kind, c, r, motion=1, speed=1, health=2, drop=0, shoots=0, delay=15, beat=(0, 0)):
    # a kind 11 enemy counts toward the exit, so it always drops a collectable
    drop = 24 if kind == 11 else drop
    return ('E', kind, c, r, (motion, speed, health, drop, shoots, delay) + beat)


def thing(kind, c, r, motion=0, speed=1, health=0, path=(0, 0)):
    return ('S', kind, c, r, (motion, speed, health, 0, 0, 0) + path)


def item(kind, c, r, respawn=0):
    return ('I', kind, c, r, respawn)


def obj(kind, c, r, value=0, link=None, script=None):
    return ('O', kind, c, r, value, link, script)


def level(rows, objects):
    """Objects stand on the floor of their cell (c, r): x = c * 40, feet at (r + 1) * 40. A
    platform's cell is the one whose top it rides at, and its route runs between tile indices."""
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows), rows
    tiles = bytes(TILE_OF[ch] for r in rows for ch in r)
    pools = [0, 0, 0, 0]
    body = b''
    for o in objects:
        tag, k, c, r = o[:4]
        x, y = c * 40, (r + 1) * 40
        if tag == 'P':
            body += struct.pack('>bhh', 0, x // 2, y // 2)
        elif tag in 'ES':
            motion, speed, value, flags, behavior, delay, start, end = o[4]
            if k >= 12 and k <= 14:
                y = r * 40
            pools[0 if tag == 'E' else 1] += 1
            body += struct.pack('>bhhbbbbbhhh', k, x // 2, y // 2, motion, speed, value, flags, behavior, delay,
                                start, end)
        elif tag == 'I':
            pools[2] += 1
            body += struct.pack('>bhhb', k, x // 2, y // 2, o[4])
        else:
            value, link, script = o[4:]
            pools[3] += 1
            body += struct.pack('>bhhb', k, x // 2, y // 2, value)
            if k == 25:
                body += struct.pack('>b', link)
            if k == 28:
                body += struct.pack('>b', len(script) // 2) + struct.pack('>%db' % len(script), *script)
    head = struct.pack('>hhh', len(tiles), cols * 20, len(rows) * 20) + tiles
    return head + struct.pack('>bbbbb', len(objects), *pools) + body


def idx(c, r, cols):
    return r * cols + c


def P(c, r):
    return ('P', 0, c, r)


def ground(width, holes=(), water=(), ledges=(), walls=()):
    """Ten rows: the floor's top at row 8 (feet at y 320); holes go down to water at the bottom."""
    rows = [['.'] * width for _ in range(10)]
    for c in range(width):
        rows[0][c] = '#'
        rows[8][c] = rows[9][c] = '#'
    for r in range(10):
        rows[r][0] = rows[r][width - 1] = '#'
    for c in holes:
        rows[8][c] = '.'
        rows[9][c] = '~' if c % 2 else '-'
    for c in water:
        rows[8][c] = '~' if c % 2 else '-'
    for c, r, n, ch in ledges:
        for i in range(n):
            rows[r][c + i] = ch
    for c, r in walls:
        rows[r][c] = '#'
    return [''.join(r) for r in rows]


def levels():
    out = []
    # 1: most of the game early: a pit, enemies, a shooter, every item, a hint, a checkpoint, a
    # block, a wall, a gate behind a switch, a moving platform over water, a cutscene and the exit.
    w = 60
    rows = ground(w, holes=[12] + list(range(36, 40)), ledges=[(8, 6, 3, '='), (13, 5, 2, '#')], walls=[(20, 7)])
    out.append(level(rows, [
        P(2, 7),
        obj(27, 4, 7, value=40),
        item(20, 6, 7), item(23, 9, 5), item(23, 10, 5), item(23, 11, 7),
        enemy(4, 15, 7, beat=(idx(14, 7, w), idx(19, 7, w))),
        item(21, 17, 7),
        enemy(11, 22, 7, drop=24, beat=(idx(21, 7, w), idx(25, 7, w))),
        thing(15, 27, 7),
        obj(26, 30, 7, value=126),
        thing(19, 32, 7, health=4),
        enemy(5, 34, 7, motion=0, health=3, shoots=1, delay=15),
        thing(12, 35, 8, motion=1, path=(idx(35, 8, w), idx(39, 8, w))),
        item(24, 41, 7), item(22, 43, 7, respawn=40),
        obj(25, 45, 7, value=10, link=16),
        thing(16, 49, 7),
        obj(28, 51, 7, script=[0, 50, 2, 51, 0, 52]),
        obj(29, 57, 7),
    ]))
    # 2 to 10 and 12 to 16: a walk past enemies of each kind and a platform, with collectables.
    switches = {3: 9, 5: 11, 7: 12, 9: 10}
    for n in range(2, 17):
        if n == 11:
            out.append(None)
            continue
        w = 40
        e1, e2 = 4 + n % 8, 4 + (n + 3) % 8
        if e1 == 6:
            e1 = 9
        if e2 == 6:
            e2 = 10
        rows = ground(w, holes=range(18, 21), ledges=[(6, 6, 3, '=')])
        things = [
            P(2, 7),
            item(24, 7, 5),
            enemy(e1, 10, 7, shoots=n % 3 == 0, health=2 + n // 6, beat=(idx(9, 7, w), idx(15, 7, w))),
            enemy(11, 13, 7, drop=24, beat=(idx(12, 7, w), idx(16, 7, w))),
            thing(13 + n % 2, 17, 8, motion=1, path=(idx(17, 8, w), idx(21, 8, w))),
            enemy(e2, 25, 7, motion=n % 2, health=2, shoots=1, delay=20),
            item(20 + n % 4, 28, 7),
            obj(27, 3, 7, value=40 + n % 8),
            obj(26, 23, 7, value=126),
            obj(30 if n % 2 else 29, 37, 7),
        ]
        if n in switches:
            # a switch on the floor and the platform or gate it works
            action = switches[n]
            if action == 10:
                things += [obj(25, 30, 7, value=10, link=17), thing(17, 33, 7)]
            else:
                # action 12 sends the platform to its route's start, so that start is far away
                route = (idx(31, 6, w), idx(34, 4, w))
                things += [obj(25, 30, 7, value=action, link=12),
                           thing(12, 31, 6, motion=0, path=route[::-1] if action == 12 else route)]
        out.append(level(rows, things))
    # 11: the boss, which also shoots; its blow starts the cutscene, and only then the exit opens.
    w = 40
    rows = ground(w, ledges=[(6, 6, 3, '=')])
    out[10] = level(rows, [
        P(2, 7), item(24, 7, 5), item(20, 12, 7),
        obj(28, 16, 7, script=[6, 55, 6, 56, 1, 57, 0, 58]),
        enemy(6, 24, 7, health=20, speed=1, shoots=1, delay=20, beat=(idx(21, 7, w), idx(33, 7, w))),
        obj(29, 37, 7),
    ])
    # 17: the boss again and the ending.
    rows = ground(w, ledges=[(6, 6, 3, '=')])
    out.append(level(rows, [
        P(2, 7), item(24, 7, 5),
        obj(28, 12, 7, script=[0, 60, 6, 61, 1, 62, 3, 63, 2, 64]),
        enemy(6, 28, 7, motion=0, health=20),
        obj(29, 37, 7),
    ]))
    return out


def wav(seconds):
    n = int(8000 * seconds)
    return b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
        + b'data' + struct.pack('<I', n) + b'\x80' * n


def main():
    rects, sheets = layout_sheets()
    d = levels() + [layout_entry(rects), tile_entry()]
    assert len(d) == 19
    images = dict(sheets)
    images[0] = png(96, 56, framed(0, 0, 44, 48, (80, 80, 80)) + [(44, 0, 44, 39, (220, 40, 40)), (48, 40, 14, 10, (255, 255, 255))])
    images[1] = png(10, 6, [(0, 0, 10, 6, (180, 140, 60))])
    images[4] = png(160, 60, framed(0, 0, 160, 60, (0, 120, 200)))
    images[6] = png(200, 100, framed(0, 0, 200, 100, (0, 90, 150)))
    for theme in range(3):
        images[11 + theme] = tile_sheet(theme)
    images[14] = png(120, 40, framed(0, 0, 40, 40, (40, 120, 60)) + framed(40, 0, 40, 40, (50, 140, 70)) + framed(80, 0, 40, 40, (60, 160, 80)))
    images[15] = png(120, 40, framed(0, 0, 40, 40, (150, 90, 40)) + framed(40, 0, 40, 40, (170, 100, 50)) + framed(80, 0, 40, 40, (190, 110, 60)))
    images[16] = png(90, 42, framed(48, 4, 36, 35, (0, 120, 200)))
    with open(OUT + 'd.pak', 'wb') as f:
        f.write(pak(d))
    with open(OUT + 'i.pak', 'wb') as f:
        f.write(pak([images[i] for i in range(26)]))
    with open(OUT + 's.pak', 'wb') as f:
        f.write(pak([wav(1.0 if 1 <= i <= 3 else 0.1) for i in range(22)]))


if __name__ == '__main__':
    main()
