#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/res/.

All art is blank: every image and tile is one flat colour. Sounds are silent clips. Every .bin
file is packed the way GameMIDlet.openResource reads it: count + 1 big-endian int offsets, then
the entries. Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def pack(entries):
    offset = 4 * (len(entries) + 1)
    head = b''
    for e in entries:
        head += struct.pack('>i', offset)
        offset += len(e)
    head += struct.pack('>i', offset)
    return head + b''.join(entries)


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(entries))


def png(width, height, rgb):
    """A flat-colour PNG image."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))


def tile_set(tiles):
    """A TileSet entry: tiles is a list of (width, height, 4444 colour), each one flat colour.
    Every tile reads the same block of pixels of index 1; each colour has a 16-colour block."""
    colours = sorted(set(c for _, _, c in tiles))
    data = b'\0' + struct.pack('>h', len(tiles))
    for w, h, c in tiles:
        data += struct.pack('>bhhBB', colours.index(c), 0, 0, w, h)
    data += struct.pack('>bb', 1, len(colours))
    for c in colours:
        data += struct.pack('>hh', 0, c - 0x10000 if c >= 0x8000 else c) + b'\0\0' * 14
    data += struct.pack('>hh', 64, 64) + b'\x11' * (32 * 64)
    return data


def wav_silence(samples=800):
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def hud_tiles():
    """Tile set 6: digits 0-9 and 10-19, HUD pieces 30-34, lives figures 40-60, menu arrows 61
    and 62, clock 63."""
    tiles = [(1, 1, 0xF000)] * 64
    for i in range(10):
        tiles[i] = (7, 9, 0xFFF0)
        tiles[10 + i] = (7, 9, 0xFFFF)
    tiles[30] = (20, 9, 0xFF80)
    tiles[31] = (10, 9, 0xFF80)
    tiles[32] = (60, 20, 0xF448)
    tiles[33] = (10, 10, 0xF448)
    tiles[34] = (16, 16, 0xF8C8)
    for n in range(21):
        tiles[40 + n] = (max(1, n * 2), 6, 0xFF44)
    tiles[61] = (6, 11, 0xFDC4)
    tiles[62] = (6, 11, 0xFDC4)
    tiles[63] = (6, 9, 0xFFFF)
    return tiles


HELP = [
    '操作说明',
    '4/6 或 左/右：行走',
    '5：攻击，连按出连招',
    '1/3：向左/向右跳',
    '空中 1/3：飞踢，贴边蹬墙',
    '2：在门前进入；空中出招',
    '8：站定片刻后落下平台',
    '空中 8：俯冲',
    '7/9：向左/向右出招',
    '0：必杀技，消耗两点生命',
    '左软键：暂停，回到菜单',
    '右软键：返回或跳过',
    '游戏目标',
    '击倒敌人，到达每关终点。',
    '连续命中累计连击，',
    '最高连击和总击点数',
    '会被记录。',
    '部分关卡限时，',
    '时间耗尽则游戏失败。',
    '第九关生命不断减少，',
    '要尽快到达终点。',
]

ABOUT = ['关于', '横版格斗游戏', '版本 1.0', '美术与音效为占位素材']


def text(lines):
    return '\r\n'.join(lines).encode('utf-8')


PROLOGUE = [
    ['第一章  城外的据点被匪帮占据。', '击退他们，夺回城门。'],
    ['第二章  匪帮退入旧港。', '小心他们的飞镖手。'],
    ['第三章  山道上的营寨守卫森严。', '打倒头目，继续前进。'],
    ['第四章  终于来到匪帮的老巢。', '时间不多了。'],
]

# Ending group 4: the page is picked by how the last level ended (0 fallen, 1 reached the end;
# 2 and 3 the same after the boss of type 6 was beaten).
ENDING = ['力竭倒下，城中仍有余党。', '匪帮覆灭，城中重归平静。',
          '力竭倒下，但首领已被击败。', '首领已败，匪帮覆灭，城中重归平静。']

# Collision cell types.
EMPTY, WALL, DROP, SPRING, HAZARD = 0, 1, 2, 3, 4
W_TILES, H_TILES = 77, 15          # map size in 16-pixel tiles: 1232 x 240 pixels
GROUND = 208                       # top of the ground, in pixels
CELL_W = 176                       # stage cell: one screen wide, the whole map high


def map_entry(tile_set, colour_row):
    """A map: ground along the bottom, a platform that can be dropped through, and stretches of
    the two other landable kinds in the ground. The map's own bounds are its walls."""
    display = bytearray(W_TILES * H_TILES)
    cols, rows = W_TILES * 2, H_TILES * 2
    coll = bytearray(cols * rows)

    def cell(x, y, kind):
        coll[(y // 8) * cols + x // 8] = kind

    for x in range(0, W_TILES * 16, 8):
        for y in range(GROUND, H_TILES * 16, 8):
            cell(x, y, WALL)
    for x in range(240, 336, 8):
        cell(x, 176, DROP)
    for x in range(400, 464, 8):
        cell(x, GROUND, SPRING)
    for x in range(464, 528, 8):
        cell(x, GROUND, HAZARD)
    for ty in range(H_TILES):
        for tx in range(W_TILES):
            kinds = [coll[(ty * 2 + dy) * cols + tx * 2 + dx] for dy in (0, 1) for dx in (0, 1)]
            kind = max(kinds)
            display[ty * W_TILES + tx] = 0 if kind == EMPTY else colour_row + kind
    return struct.pack('>bhh', tile_set, W_TILES, H_TILES) + bytes(display) + bytes(coll)


def map_tiles():
    """Tile sets 1 and 2: 16-pixel map tiles, 1 to 4 the collision kinds, one colour each."""
    return [[(1, 1, 0xF000), (16, 16, c1), (16, 16, c2), (16, 16, c3), (16, 16, c4)]
            for c1, c2, c3, c4 in ((0xF863, 0xFA84, 0xF6A6, 0xFA66), (0xF568, 0xF78A, 0xF5A8, 0xF866))]


# Sprite sheets: per type, per animation (duration, hit box, attack box); boxes are
# (left, right, top, bottom) around the feet. The frame drawn is the hit box, or DRAW where it
# has none.
BODY, LYING, BOSS = (-8, 8, -40, 0), (-18, 18, -10, 0), (-10, 10, -48, 0)
FRONT, BOSS_FRONT = (0, 28, -38, -8), (0, 32, -46, -8)
NONE = (0, 0, 0, 0)
HIT_ANIMS = (5, 6, 7, 8, 9, 10)     # reaction poses: a body flung through the air hits others
PLAYER_ATTACKS = (14, 15, 16, 17, 19, 20, 22, 24, 25, 27, 28, 29, 30, 34, 36, 37)
FIGHTER_ATTACKS = {1: (13, 14, 15), 2: (14,), 3: (14, 16, 19), 4: (13, 14, 15), 5: (13, 14),
                   6: (14, 16, 19, 21), 8: (13, 15, 17)}
COLOURS = {0: 0xF4AF, 1: 0xFC84, 2: 0xFCA4, 3: 0xFB6B, 4: 0xFE44, 5: 0xFE84, 6: 0xFD4D,
           7: 0xF964, 8: 0xFA4A, 9: 0xFFFA, 10: 0xF8A8, 11: 0xFB95, 12: 0xFFF4, 13: 0xF6CC}


def fighter_sheet(count, body, front, attacks, durations):
    anims = []
    for a in range(count):
        hit = LYING if a in (11, 12) else body
        attack = body if a in HIT_ANIMS else front if a in attacks else NONE
        anims.append((durations.get(a, 4), hit, attack))
    return anims


def sheets():
    player_durations = {0: 4, 2: 1, 3: 3, 4: 3, 12: 6, 13: 2, 14: 3, 15: 3, 16: 3, 18: 2, 21: 3,
                        23: 3, 26: 3, 31: 3, 33: 3, 35: 3, 38: 3}
    result = {0: fighter_sheet(39, BODY, FRONT, PLAYER_ATTACKS, player_durations)}
    for t in (1, 2, 3):
        result[t] = fighter_sheet(24, BODY, FRONT, FIGHTER_ATTACKS[t], {2: 1, 12: 6})
    for t in (4, 5, 6, 8):
        result[t] = fighter_sheet(24, BOSS, BOSS_FRONT, FIGHTER_ATTACKS[t], {2: 1, 12: 6})
    result[7] = [(4, (-12, 12, -24, 0), NONE)] * 7
    result[9] = [(3, NONE, NONE)] * 4
    result[10] = [(4, (-6, 6, -8, 0), NONE)] * 4       # low enough to jump over
    result[11] = [(4, (-12, 12, -32, 0), NONE)]
    result[12] = [(4, (-6, 6, -4, 4), (-6, 6, -4, 4))]
    result[13] = [(4, (-8, 8, -16, 0), NONE)] * 2
    return result


DRAW = (-6, 6, -12, 0)


def shade(colour, attack, anim):
    """Attack poses are drawn lighter, the others darker the later the pose."""
    if attack:
        return colour | 0x0888
    return colour - (anim % 3) * 0x0111


def sprite_resources():
    """Tile set 7 holds a flat frame for every animation of every sheet; spr.bin the sheets."""
    tiles, entries = [], []
    for t in range(14):
        anims = sheets().get(t, [(1, NONE, NONE)])
        data = struct.pack('>b', 1) + bytes([7])
        rects = [hit if hit != NONE else DRAW for _, hit, _ in anims]
        data += struct.pack('>hhhh', min(r[0] for r in rects), max(r[1] for r in rects),
                            min(r[2] for r in rects), max(r[3] for r in rects))
        data += struct.pack('>b', len(anims))
        for a, (duration, hit, attack) in enumerate(anims):
            r = rects[a]
            tile = len(tiles)
            tiles.append((r[1] - r[0], r[3] - r[2], shade(COLOURS[t], attack != NONE, a)))
            data += struct.pack('>hhhhhhhh', *(hit + attack))
            data += struct.pack('>hhh', r[0], r[2], duration) + struct.pack('>h', tile) * duration
        entries.append(data)
    return tiles, entries


def trigger(kind, rect, params):
    return (struct.pack('>b', len(params)) + bytes([kind]) + bytes(9)
            + struct.pack('>hhhh', *rect) + bytes(params))


def entity(kind, x, params=(), flags=0, y=GROUND):
    return (struct.pack('>b', len(params)) + bytes([kind]) + struct.pack('>hh', x, y)
            + bytes([flags, 0]) + bytes(params))


# Per stage index: placed fighters (type, x, variant, health), objects (type, x, params), the
# boss type or None, the timer seconds or None, and whether a door leads to a second map. Traps
# (x, pose 1 to 3 for 5, 10 or 20 damage) stand on the last level alone, where lives taken by a
# trap start the death sequence, on plain ground (a trap falls through springs and hazards) and
# clear of the platform, which would catch a jump over them.
LEVELS = [
    dict(fighters=[(1, 330, 0, 3), (1, 520, 1, 3)], objects=[(7, 200, (0, 4))],
         boss=4, timer=None, door=False),
    dict(fighters=[(1, 330, 1, 3), (3, 520, 0, 3)], objects=[(13, 220, ())],
         boss=5, timer=None, door=True),
    dict(fighters=[(2, 330, 2, 3), (1, 520, 1, 4)], objects=[],
         boss=None, timer=None, door=False),
    dict(fighters=[(2, 330, 1, 3), (3, 520, 2, 4)], objects=[(7, 200, (0, 4))],
         boss=6, timer=90, door=False),
    dict(fighters=[(3, 330, 1, 4), (2, 520, 0, 4)], objects=[(13, 220, ())],
         boss=None, timer=None, door=False),
    dict(fighters=[(3, 330, 2, 4), (1, 520, 1, 4)], objects=[(7, 200, (0, 6))],
         boss=8, timer=None, door=False),
    dict(fighters=[(3, 330, 0, 4), (2, 520, 2, 4)], objects=[],
         boss=4, timer=None, door=False),
    dict(fighters=[(2, 330, 1, 4), (3, 520, 1, 5)], objects=[(13, 220, ())],
         boss=6, timer=120, door=False),
    dict(fighters=[(3, 330, 2, 4), (2, 520, 1, 5)], objects=[(7, 200, (0, 4))],
         boss=None, timer=None, door=False, traps=[(120, 1), (370, 2), (565, 3)]),
]
WAVE_TYPES = [1, 1, 2, 2, None, None, 3, 3, 3]   # StageManager.spawnTypes
MAP_W = W_TILES * 16
END_X = MAP_W - 160                              # the boss, or the watched object
BOSS_HEALTH = 10                                 # twice this is the boss's health


def stage(index, level):
    entities = [entity(0, 40)]
    always = []                                  # spawned in every cell, never switched out
    for kind, x, variant, health in level['fighters']:
        entities.append(entity(kind, x, (variant, health), 0x80))
    for kind, x, params in level['objects']:
        entities.append(entity(kind, x, params))
    for x, pose in level.get('traps', ()):
        entities.append(entity(10, x, (0,), pose))
    if level['door']:
        entities.append(entity(11, 380, (1, 1, 30, 13)))
        entities.append(entity(11, 560, (2, 0, 45, 13)))
    if level['boss'] is not None:
        always.append(len(entities))
        entities.append(entity(level['boss'], END_X, (0, BOSS_HEALTH), 0x80))
    elif index in (2, 4):
        always.append(len(entities))
        entities.append(entity(7, END_X, (0, 6)))
    pools = {0: 1, 9: 10}
    for e in entities[1:]:
        pools[e[1]] = pools.get(e[1], 0) + 1
    if WAVE_TYPES[index] is not None:
        pools[WAVE_TYPES[index]] = pools.get(WAVE_TYPES[index], 0) + 5
    if 2 in pools:
        pools[12] = 4

    triggers = []
    if WAVE_TYPES[index] is not None:
        # Held on the screen from x 592, tile row 2 (the ground shows); units come from the left
        # and right at the ground's row and from the top, six in all, with 2 health each.
        triggers.append(trigger(0, (640, 0, 720, GROUND), (37, 2, 13, 13, 40, 46, 6, 2)))
    if level['timer'] is not None:
        triggers.append(trigger(1, (60, 0, 100, GROUND), (level['timer'],)))
    watched = 0 if index == 8 else always[0]
    triggers.append(trigger(3, (MAP_W - 200, 0, MAP_W, GROUND), (watched,)))

    cells = MAP_W // CELL_W
    lists = []
    for c in range(cells):
        ids = [i for i in range(1, len(entities)) if i in always or
               c * CELL_W <= struct.unpack('>h', entities[i][2:4])[0] + 32 and
               c * CELL_W + CELL_W + 176 + 32 >= struct.unpack('>h', entities[i][2:4])[0]]
        lists.append(bytes([len(ids)] + ids))

    layer = b'\x02\x00' + bytes([9]) if level['door'] else b'\x01'
    data = struct.pack('>hh', CELL_W, H_TILES * 16) + layer + b'\x00' + bytes([index])
    data += bytes([len(pools)])
    for kind in sorted(pools):
        data += bytes([kind, 0, pools[kind]])
    data += bytes([len(triggers)]) + b''.join(triggers)
    data += bytes([len(entities)]) + b''.join(entities)
    data += bytes([len(triggers)] + list(range(len(triggers)))) * cells
    data += bytes([1, 0])
    data += b''.join(lists)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    write('logo.bin', [png(80, 40, (238, 25, 33)), png(146, 70, (40, 90, 160)),
                       png(104, 30, (155, 166, 173)), png(120, 120, (60, 60, 60)),
                       png(176, 208, (30, 20, 60))])
    sprite_tiles, sprite_sheets = sprite_resources()
    tile_sets = [tile_set([(1, 1, 0xF000)])] * 8
    tile_sets[1], tile_sets[2] = [tile_set(t) for t in map_tiles()]
    tile_sets[6] = tile_set(hud_tiles())
    tile_sets[7] = tile_set(sprite_tiles)
    write('t.bin', tile_sets)
    write('spr.bin', sprite_sheets)
    write('m.bin', [map_entry(1, 0) for _ in range(9)] + [map_entry(2, 0)])
    write('s.bin', [stage(i, level) for i, level in enumerate(LEVELS)])
    write('prologue.bin', [text(pages) for pages in PROLOGUE] + [text(ENDING)])
    write('string.bin', [text(HELP), text(ABOUT)])
    write('sound.bin', [wav_silence() for _ in range(8)])


if __name__ == '__main__':
    main()
