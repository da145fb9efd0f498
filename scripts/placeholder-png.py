#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid shape (a filled rectangle, or a disc with --round) of
one colour. Usage: placeholder-png.py OUT.png WIDTH HEIGHT RRGGBB [--round]"""
import struct, sys, zlib

def png(path, w, h, rgb, round_=False):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            inside = not round_ or ((x + .5 - w / 2) ** 2 / (w / 2) ** 2 + (y + .5 - h / 2) ** 2 / (h / 2) ** 2) <= 1
            row += bytes([r, g, b, 255 if inside else 0])
        rows.append(bytes(row))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)

if __name__ == '__main__':
    a = sys.argv[1:]
    png(a[0], int(a[1]), int(a[2]), a[3], '--round' in a)
