#!/usr/bin/env python3
"""png.py OUT.png W H RRGGBB [shape]  -- one solid placeholder shape (rect|circle) on transparency."""
import sys, zlib, struct
out, w, h, col = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4]
shape = sys.argv[5] if len(sys.argv) > 5 else "rect"
r, g, b = (int(col[i:i+2], 16) for i in (0, 2, 4))
rows = b""
for y in range(h):
    rows += b"\0"
    for x in range(w):
        inside = shape == "rect" or ((x + .5 - w / 2) ** 2 / (w / 2) ** 2 + (y + .5 - h / 2) ** 2 / (h / 2) ** 2) <= 1
        rows += bytes((r, g, b, 255 if inside else 0))
def chunk(t, d):
    return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
open(out, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                      + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
