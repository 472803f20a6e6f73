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
    Every tile reads the same block of pixels of index 1 and has its own 16-colour block."""
    data = b'\0' + struct.pack('>h', len(tiles))
    for i, (w, h, _) in enumerate(tiles):
        data += struct.pack('>bhhBB', i, 0, 0, w, h)
    data += struct.pack('>bb', 1, len(tiles))
    for _, _, colour in tiles:
        data += struct.pack('>hh', 0, colour - 0x10000 if colour >= 0x8000 else colour) + b'\0\0' * 14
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


def main():
    os.makedirs(OUT, exist_ok=True)
    write('logo.bin', [png(80, 40, (238, 25, 33)), png(146, 70, (40, 90, 160)),
                       png(104, 30, (155, 166, 173)), png(120, 120, (60, 60, 60)),
                       png(176, 208, (30, 20, 60))])
    tile_sets = [tile_set([(1, 1, 0xF000)])] * 20
    tile_sets[6] = tile_set(hud_tiles())
    write('t.bin', tile_sets)
    write('sound.bin', [wav_silence() for _ in range(8)])


if __name__ == '__main__':
    main()
