#!/usr/bin/env python3
"""Makes the placeholder art: each raw sound a short plain tone, and a small solid notification icon."""
import math
import os
import struct
import wave
import zlib

here = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "res")
tones = {  # name: pitch in Hz
    "v2_real_time_cancel": 330, "v2_new_dispatch_sound": 880, "real_tim_rider_call": 660,
    "real_tim_driver_call": 620, "real_time_new_driver": 520, "real_time_new_taxi": 560,
    "real_time_new_rider": 600, "new_reserve": 700, "driver_grab_order": 740,
    "rider_cancel_order": 392, "driver_cancel_order": 349, "location_update_failed": 262,
}
rate = 8000
for name, pitch in tones.items():
    with wave.open(os.path.join(here, "raw", name + ".wav"), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(bytes(128 + int(90 * math.sin(2 * math.pi * pitch * i / rate)) for i in range(rate // 4)))


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


size = 24
row = b"\0" + bytes((255, 160, 0)) * size  # solid amber
with open(os.path.join(here, "drawable", "icon_notification.png"), "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))
