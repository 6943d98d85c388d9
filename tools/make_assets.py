#!/usr/bin/env python3
"""Writes the placeholder PNGs and data.pak into src/main/resources.

Run from anywhere: python3 tools/make_assets.py
Images are flat colours cut to the sizes Scene and GameLoop use; data.pak holds the
dialogue files and tile maps in ResourcePack's layout.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR = (0, 0, 0, 0)


def shade(rgb, d):
    return tuple(max(0, min(255, c + d)) for c in rgb[:3]) + (255,)


def write_png(name, w, h, pixel):
    """pixel(x, y) -> (r, g, b, a); written as 8-bit RGBA."""
    raw = b''.join(b'\0' + b''.join(struct.pack('4B', *pixel(x, y)) for x in range(w))
                   for y in range(h))

    def chunk(tag, data):
        return (struct.pack('>I', len(data)) + tag + data
                + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff))

    png = (b'\x89PNG\r\n\x1a\n'
           + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(raw, 9))
           + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(png)


def flat(name, w, h, rgb):
    write_png(name, w, h, lambda x, y: rgb + (255,))


def strip(name, frames, fw, fh, rgb):
    """Frames side by side; odd frames a little darker so animation shows."""
    write_png(name, frames * fw, fh, lambda x, y: shade(rgb, -40 * ((x // fw) % 2)))


def tiles(name, rows, rgb):
    """4 columns of 16x16 tiles; tile index i is lighter by 12 * (i % 5)."""
    write_png(name, 64, rows * 16, lambda x, y: shade(rgb, 12 * (((y // 16) * 4 + x // 16) % 5)))


def images():
    # GameLoop: intro splashes, web line under the first splash, title (y 0 in the intro, y 30 in
    # the menu, above the item box at y 84).
    flat('JumbuckLogo.png', 80, 60, (240, 200, 0))
    flat('Website.png', 100, 12, (255, 255, 255))
    flat('Paramount.png', 80, 60, (20, 60, 160))
    flat('N40Splash.png', 128, 70, (30, 30, 90))
    flat('Title.png', 128, 19, (200, 170, 40))

    tiles('Tiles0.png', 6, (10, 10, 40))
    tiles('Tiles1.png', 8, (20, 10, 30))
    tiles('Tiles2.png', 8, (40, 40, 40))
    tiles('Tiles3.png', 7, (10, 30, 20))

    # Sprite strips per Scene.loadSprite: frames x frame size.
    strip('Player.png', 3, 15, 33, (200, 200, 220))
    strip('Fighter.png', 8, 23, 23, (60, 180, 60))
    strip('Blast.png', 2, 20, 20, (255, 140, 0))
    strip('Gunship.png', 3, 19, 19, (180, 60, 180))
    strip('Rock.png', 2, 15, 15, (140, 110, 80))
    strip('Pod.png', 1, 16, 12, (200, 60, 60))
    strip('Faces.png', 4, 24, 26, (230, 190, 150))
    # Slots 7 and 8 hold the even and odd directions (frame >> 1), 4 frames each.
    strip('CruiserA.png', 4, 25, 25, (90, 150, 90))
    strip('CruiserB.png', 4, 28, 28, (90, 150, 90))

    # HUD frame over the bars at y 115: an outline, clear inside.
    write_png('Hud.png', 128, 13, lambda x, y: (
        (40, 40, 40, 255) if x in (0, 127) or y in (0, 12) else CLEAR))

    # Icons, one per 10 px cell; sizes match Assets.iconWidth/iconHeight.
    icons = [(6, (120, 200, 255)), (6, (255, 160, 120)), (6, (255, 120, 60)), (4, (255, 255, 0)),
             (7, (100, 220, 255)), (7, (60, 140, 200)), (7, (255, 80, 80)), (7, (180, 40, 40)),
             (10, (0, 220, 0)), (10, (240, 220, 0))]

    def icon(x, y):
        size, rgb = icons[x // 10]
        return rgb + (255,) if x % 10 < size and y < size else CLEAR
    write_png('Icons.png', 100, 10, icon)

    # Font strip: 16 x 4 cells of 6x6 for codes 0x20..0x5F; a block per glyph, space blank.
    write_png('Font.png', 96, 24, lambda x, y: (
        (0, 0, 0, 255) if (x // 6 or y // 6) and x % 6 < 5 and y % 6 < 5 else CLEAR))


# Speakers: 0 Kirk, 1 McCoy, 2 Romulan, 3 Spock. Control after a record: 0 next, 4 hold, -1 end.
KIRK, MCCOY, ROMULAN, SPOCK = 0, 1, 2, 3
NEXT, HOLD, END = 0, 4, 0xFF


def dialogue(records):
    out = b''
    for speaker, text, control in records:
        lines = text.split('\n')
        assert len(lines) <= 3 and all(len(l) <= 19 for l in lines), text
        data = text.encode('ascii')
        out += bytes([speaker, len(data)]) + data + bytes([control])
    return out


DIALOGUE = {
    'C1.dat': [
        (KIRK, 'Red alert. Raiders\nare closing on the\nouter colonies.', NEXT),
        (SPOCK, 'Their ships are\nlight, Captain.', NEXT),
        (KIRK, 'Hold them off until\nthe convoy is safe.', END)],
    'C1a.dat': [  # restartPhase: TimedStage step 1, step 5
        (SPOCK, 'Weapon pods ahead.\nThey fire on sight.', HOLD),
        (KIRK, 'The convoy is safe.\nWell done, crew.', END)],
    'C2.dat': [
        (KIRK, 'Set course for the\nneutral zone.', NEXT),
        (MCCOY, 'Jim, this crew\nneeds rest.', NEXT),
        (KIRK, 'After this, Bones.', END)],
    'C2a.dat': [  # ArenaStage step 10
        (SPOCK, 'The zone is clear.\nWe may proceed.', END)],
    'C3.dat': [
        (SPOCK, 'An outpost lies\nahead. It is\nwell defended.', NEXT),
        (KIRK, 'Take us past it.\nFire at will.', END)],
    'C3a.dat': [  # PlayStage step 2
        (SPOCK, 'Outpost passed.\nMore ships ahead.', END)],
    'C4.dat': [
        (ROMULAN, 'Leave our space,\nEarth ship.', NEXT),
        (KIRK, 'Not without our\npeople.', NEXT),
        (SPOCK, 'Their flagship is\nshielded. Take out\nthe guards first.', END)],
    'C4a.dat': [  # FinalStage step 7, a hit on the held flagship, step 8
        (SPOCK, 'The flagship is\ndisabled.', NEXT),
        (KIRK, 'Hold fire. Stay\nunder it and lock\nthe tractor beam.', HOLD),
        (KIRK, 'Cease fire! We\nneed that ship\nin one piece.', HOLD),
        (SPOCK, 'Tractor beam is\nlocked on.', NEXT),
        (KIRK, 'Take us home.', END)],
    'GO.dat': [
        (MCCOY, 'The hull is gone.\nWe cannot hold.', NEXT),
        (KIRK, 'All hands, abandon\nship.', END)],
}


def tile_map(width, height, tile_count, seed):
    """Mostly tile 0 with a sprinkle of other tiles so scrolling shows."""
    cells = []
    for y in range(height):
        for x in range(width):
            v = (x * 7 + y * 13 + seed) % 11
            cells.append(1 + (x + y * 3 + seed) % (tile_count - 1) if v < 3 else 0)
    return bytes([width, height] + cells)


MAPS = {
    'map1.dat': tile_map(8, 20, 24, 1),   # stage 0: rows 0..19
    'map2.dat': tile_map(8, 26, 32, 2),   # stages 1 (rows 0..9) and 2 (rows 16..25, then 0..10)
    'map3.dat': tile_map(8, 16, 28, 3),   # stage 3
}

ORDER = ['C1.dat', 'C1a.dat', 'C2.dat', 'C2a.dat', 'C3.dat', 'C3a.dat', 'C4.dat', 'C4a.dat',
         'GO.dat', 'map1.dat', 'map2.dat', 'map3.dat']


def pack():
    entries = [(n, dialogue(DIALOGUE[n]) if n in DIALOGUE else MAPS[n]) for n in ORDER]
    offset = 1 + 28 * len(entries)
    head, body = bytes([len(entries)]), b''
    for name, data in entries:
        head += name.encode('ascii').ljust(20, b'\0') + struct.pack('<II', offset + len(body), len(data))
        body += data
    with open(os.path.join(OUT, 'data.pak'), 'wb') as f:
        f.write(head + body)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    pack()
