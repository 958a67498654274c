#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the data tables (a), the scenarios (/m),
the strings (/en.lng), and the placeholder art (i, /icon38.png, /icon39.png) and sounds
(/0.ott .. /6.ott). Run it from anywhere after changing a value here; the output is committed.

The formats are the ones the readers in Townsmen2.java expect: big-endian tables with u16 sizes
(readByteArray ... readShortCube), level records (loadLevel, readConditions, readMap), the
little-endian string table (loadLanguage, getString) and the image pack (loadImages)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def u16(n): return struct.pack('>H', n)
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def flat(v):
    return [x for a in v for x in flat(a)] if isinstance(v, list) else [v]
def dims(v):
    return [len(v)] + (dims(v[0]) if v and isinstance(v[0], list) else [])
def table(v, short=False, rank=1):
    d = dims(v) + [0] * (rank - len(dims(v)))
    return b''.join(u16(n) for n in d[:rank]) + b''.join((s16 if short else s8)(x) for x in flat(v))

# ------------------------------------------------------------------ the goods and the cell types
# Resources: 0 wood, 1 stone, 2 grain, 3 bread, 4 meat, 5 ore, 6 tools, 7 planks, 8 bricks, 9 gold.
# Land types: 0 grass, 1 forest, 2 lake, 3 rocks, 4 field, 5 meadow, 6 hills.
# Buildings: 7 woodcutter, 8 bakery, 9 quarry, 10 hunter, 11 smithy, 12 sawmill, 13 mason, 14 mine,
# 15 market, 16 treasury, 17 town hall, 18 expedition house, 19 farm.
NB = 13
OUTPUT = {7: 0, 8: 3, 9: 1, 10: 4, 11: 6, 12: 7, 13: 8, 14: 5, 19: 2}
INPUTS = {8: {2: 1}, 11: {5: 1, 0: 1}, 12: {0: 1}, 13: {1: 1}}
LAND_RES = {1: 0, 3: 1, 4: 2, 5: 4, 6: 5}
ICONS = [21, 22, 18, 19, 20, 14, 16, 23, 17, 15]
NAMES = [194, 190, 200, 192, 196, 198, 8, 12, 18, 20, 22, 26, 28, 30, 24, 16, 14, 10, 32]
GOLD, WOOD, STONE, PLANKS, BRICKS, TOOLS = 9, 0, 1, 7, 8, 6

def price(b, l):
    t = b + 7
    row = [0] * 10
    if l == 0:
        row[GOLD] = 30 if t in (15, 16, 18) else 15
        row[WOOD] = 4 if t in (15, 16, 18) else 2
    elif l == 1:
        row[GOLD], row[WOOD], row[STONE] = 40, 10, 5
    else:
        row[GOLD], row[PLANKS], row[BRICKS], row[TOOLS] = 80, 5, 5, 2
    return row

def caps(b, r):
    if b + 7 == 17:
        return [40, 70, 100] if r < 9 else [0, 0, 0]
    if b + 7 == 16 and r == 9:
        return [50, 100, 127]
    return [10, 20, 30]

def production(b, l):
    t = b + 7
    row = [0] * 12
    for r, n in INPUTS.get(t, {}).items():
        row[r] = n
    row[10] = OUTPUT.get(t, 0)
    row[11] = 1 if t in OUTPUT else 0
    return row

def upkeep(b, l):
    row = [0] * 12
    row[GOLD] = 1        # one gold per 20 workers and cycle
    row[10] = 0          # and one food (grain, bread or meat) per 20 workers
    row[11] = 1
    return row

type_resource = [0] * 20
slot_index = [-1] * 20
for t, r in list(LAND_RES.items()) + list(OUTPUT.items()):
    type_resource[t] = r
    slot_index[t] = r
inverse = [0] * 24
for r, icon in enumerate(ICONS):
    inverse[icon] = r
buy = [[3, 3, 2, 4, 4, 5, 10, 6, 6, 0]] * 3
sell = [[1, 1, 1, 2, 2, 2, 5, 3, 3, 0], [2, 2, 1, 2, 2, 3, 6, 4, 4, 0], [2, 2, 1, 3, 3, 3, 7, 4, 4, 0]]
limits = [-1] * 20
limits[16] = limits[18] = 1

TABLES = [
    table([[2, 3, 4]], rank=2),                                   # 1 food group
    table([40, 60, 80]),                                          # 2 most workers per level
    table([]),                                                    # 3 not kept
    table([], rank=3),                                            # 4 not used
    table([3, 5, 4, 5, 4, 5, 5]),                                 # 5 land item price (gold)
    table([1, 2, 1, 2, 1, 2, 2]),                                 # 6 land timer (years)
    table([[0, 0], [20, 60], [0, 0], [20, 60], [10, 30], [15, 45], [20, 60]], True, 2),  # 7 land amounts
    table([[caps(b, r) for r in range(10)] for b in range(NB)], rank=3),               # 8 storage caps
    table([[1, 2, 2]] * NB, rank=2),                              # 9 build / upgrade time (years)
    table([[1, 1, 1]] * NB, rank=2),                              # 10 downgrade time
    table([[price(b, l) for l in range(3)] for b in range(NB)], True, 3),              # 11 prices
    table([[upkeep(b, l) for l in range(3)] for b in range(NB)], rank=3),              # 12 upkeep
    table([[1, 1, 1]] * NB, rank=2),                              # 13 cooldown (years)
    table([[production(b, l) for l in range(3)] for b in range(NB)], rank=3),          # 14 production
    table([0, 0, 0, 0, 20, 20, 40, 40, 40]),                      # 15 market workers per good
    table([buy, sell], rank=3),                                   # 16 trade prices
    table(ICONS),                                                 # 17 resource icons
    table(inverse),                                               # 18 icon -> resource
    table([0, 1, 2, 3, 4, 5] + list(range(7, 20))),               # 19 item -> cell type
    table([0, 1, 2, 3, 4, 5, 5] + list(range(6, 19))),            # 20 cell type -> item
    table(NAMES, True),                                           # 21 item names
    table([195, 191, 201, 193, 197, 199] + [n + 1 for n in NAMES[6:]], True),  # 22 item texts
    table(list(range(130, 138)), True),                           # 23 scenario titles
    table(list(range(138, 146)), True),                           # 24 scenario goals
    table([6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18]),          # 25 building menu order
    table(limits),                                                # 26 most buildings per type
    table(type_resource),                                         # 27 type -> resource shown
    table(slot_index),                                            # 28 type -> slot
    table([1, 4]),                                                # 29 land that a bad event clears
    table([0]),                                                   # 30 land that a good event grows
    table([0, 3, 6], True),                                       # 31 event tiers (years)
    table([30, 40, 50]),                                          # 32 event chance (%)
    table([2, 2, 1]),                                             # 33 event delay (years)
]

# ------------------------------------------------------------------ scenarios
def stat_array(stock):
    mask = sum(1 << i for i in range(8) if stock[i] > 0)
    return bytes([mask, 1 if stock[8] > 0 else 0]) + b''.join(s8(v) for v in stock[:9] if v > 0)

def cell(t, level=0, workers=0, stock=(0,) * 9, gold=0, amount=0):
    out = bytes([0, t])
    if t >= 7:
        out += bytes([level | workers // 20 << 4]) + s16(0) * 3
        if t == 16:
            out += s16(0) + struct.pack('>i', gold)
        elif t == 17:
            out += stat_array(list(stock)) + struct.pack('>i', gold)
        elif t in (8, 11, 12, 13):
            out += s16(0) + stat_array(list(stock))
        elif t not in (15, 18):
            out += stat_array(list(stock))
    elif t in (1, 3, 4, 5, 6):
        out += s16(amount) + s16(0)
    return out

def level(w, h, places, stock=(), buildings=(), other=()):
    """places: {(col, row): type}; the town hall goes where 17 is placed."""
    out = b'\0\0'
    out += s8(len(stock)) + b''.join(bytes([r]) + s16(mn) + s16(tg) for r, mn, tg in stock)
    out += s8(len(buildings)) + b''.join(bytes([t]) + s16(mn) + s16(tg) + bytes([lv]) for t, mn, tg, lv in buildings)
    out += s8(len(other)) + b''.join(bytes([k]) + s16(v) for k, v in other)
    out += s8(w) + s8(h)
    for y in range(h):
        for x in range(w):
            t = places.get((x, y), 0)
            if t == 17:
                out += cell(17, workers=20, stock=(10, 5, 10, 5, 5, 0, 0, 0, 0), gold=120)
            elif t in (1, 3, 5, 6):
                out += cell(t, amount=40)
            elif t == 4:
                out += cell(t, amount=20)
            elif t >= 7:
                out += cell(t, workers=20)
            else:
                out += cell(t)
    return out

def land(w, h, hall, seed):
    """A town hall with forest, rocks, a lake, meadows and hills spread around it."""
    places = {hall: 17}
    kinds = [1, 1, 3, 5, 6, 1, 2, 3, 1, 5]
    n = 0
    for y in range(h):
        for x in range(w):
            if (x, y) != hall and (x * 7 + y * 3 + seed) % 4 == 0:
                places[(x, y)] = kinds[n % len(kinds)]
                n += 1
    return places

def scenarios():
    s = []
    s.append(level(4, 10, land(4, 10, (1, 4), 0), stock=[(0, 0, 30)]))                     # 0: 30 wood
    p = land(5, 10, (2, 5), 1); p[(1, 3)] = 7
    s.append(level(5, 10, p, buildings=[(7, 0, 3, 0)]))                                      # 1: 3 woodcutters
    s.append(level(5, 12, land(5, 12, (2, 6), 2), other=[(1, 3)]))                           # 2: 3 harvests
    p = land(6, 12, (3, 6), 3); p[(2, 4)] = 18
    s.append(level(6, 12, p, other=[(2, 1)]))                                                # 3: 1 expedition
    s.append(level(6, 14, land(6, 14, (3, 7), 0), stock=[(2, 0, 20)], other=[(0, 12)]))      # 4: 20 grain by year 11
    s.append(level(7, 14, land(7, 14, (3, 7), 1), buildings=[(17, 0, 1, 1)]))                # 5: town hall level 1
    s.append(level(8, 16, land(8, 16, (4, 8), 2), stock=[(3, 0, 15)], buildings=[(8, 0, 1, 0)]))  # 6: a bakery, 15 bread
    s.append(level(8, 16, land(8, 16, (4, 8), 3), other=[(0, 6)]))                           # 7: keep the town until year 5
    return s

def m_file(records):
    return s16(len(records)) + b''.join(s16(len(r)) for r in records) + b''.join(records)

# ------------------------------------------------------------------ strings
STRINGS = {
    0: 'About', 2: 'Alternative keys', 3: 'Town builder', 4: 'Are you sure?', 5: 'Autosave', 6: 'Back', 7: 'Music',
    8: 'Woodcutter', 9: 'Sends a worker into the forest and brings wood home.',
    10: 'Expedition house', 11: 'Sends its workers to the edge of the map. They may come back with goods and gold.',
    12: 'Bakery', 13: 'Bakes bread from grain.',
    14: 'Town hall', 15: 'The heart of the town. Carriers bring every good here, and it pays the workers.',
    16: 'Treasury', 17: 'Keeps gold deposited by the town.',
    18: 'Quarry', 19: 'Sends a worker to the rocks and brings stone home.',
    20: 'Hunter', 21: 'Hunts on the meadows and brings meat home.',
    22: 'Smithy', 23: 'Makes tools from ore and wood.',
    24: 'Market', 25: 'Buys and sells goods for gold.',
    26: 'Sawmill', 27: 'Cuts wood into planks.',
    28: 'Mason', 29: 'Cuts stone into bricks.',
    30: 'Mine', 31: 'Digs ore in the hills.',
    32: 'Farm', 33: 'Sows a field beside it and brings grain home.',
    34: 'Reset', 35: 'Continue', 36: 'Continue', 37: 'Year', 39: 'Storage', 40: 'There is not enough memory to save.',
    41: 'There is no saved game.', 42: 'The game could not be saved.',
    44: 'The town hall is full. Goods that did not fit were lost.', 45: 'A building lost a level.',
    46: 'A building was destroyed.', 47: 'The land has changed.', 48: 'Workers left: there was nothing to pay them with.',
    49: 'The town found goods.', 50: 'Workers went on strike.', 51: 'Goods were lost.',
    52: 'A building was upgraded for free.',
    54: 'Status box', 55: 'Forests', 56: 'New game', 57: 'Help', 58: 'Buildings', 59: 'Controls', 60: 'Keys on the map:',
    61: 'Goods', 62: 'Workers bring wood, stone, grain, meat and ore from the land. Workshops turn them into bread, '
        'tools, planks and bricks. Carriers take every good to the town hall, where you build with them and trade '
        'them.',
    63: 'Workers', 64: 'Every building needs workers. The town hall pays them gold and food each cycle. Workers '
        'who are not paid leave.',
    65: 'Scenarios', 66: 'Each scenario has a goal. Reach it to win and to open the next scenario. Lose the town '
        'and the scenario is lost.',
    67: 'Build a town on the empty land. Put up buildings, let them work, trade at the market and keep your '
        'people fed.',
    68: 'Production', 69: 'A building works only while it has workers and the goods it needs. Its carrier brings '
        'them from the town hall.',
    70: 'High score', 71: 'Buy', 72: 'Send an expedition? It takes the workers of this house.',
    73: 'Send the workers out?', 74: 'Demolish this building? Half of its price comes back.',
    75: 'Load the saved game?', 76: 'The expedition brought:', 77: 'Expedition', 78: '', 79: 'Price:',
    80: 'Stock', 81: 'Deposit gold', 82: 'You get back:', 83: 'Workers', 84: 'Upgrade price:',
    85: 'per 20 workers', 86: 'Save the game?', 87: 'Sell', 88: 'Build', 89: 'Price', 90: 'Expedition',
    91: 'Stock', 92: 'Treasury', 93: 'Demolish', 94: 'Load', 95: 'Market', 96: 'Workers', 97: 'Save',
    98: 'Land', 99: 'Upgrade', 100: 'Production',
    104: '7', 107: '1', 108: '0', 109: '4', 110: '3', 111: '6', 112: '2', 113: 'Left soft key', 114: '8',
    115: 'Up, down', 116: '9', 117: 'Right soft key', 118: '#', 119: '*', 121: '5', 122: 'Right soft key on the map',
    123: 'High', 125: 'Map size', 126: 'Medium', 127: 'Option 4', 128: 'Scenario', 129: 'Scenarios',
    130: 'Wood', 131: 'Woodcutters', 132: 'Harvest', 133: 'Expedition', 134: 'Grain', 135: 'Town hall',
    136: 'Bread', 137: 'Hold on',
    138: 'Store 30 wood.', 139: 'Run 3 woodcutters.', 140: 'Bring in 3 harvests: plant forest or rocks.',
    141: 'Bring back one expedition with loot.', 142: 'Store 20 grain before year 11.',
    143: 'Raise the town hall to level 1.', 144: 'Run a bakery and store 15 bread.',
    145: 'Keep the town going until year 5.',
    146: 'The town is lost.', 147: 'The scenario is won!', 148: 'You have won the last scenario!',
    149: 'Meadows and hills', 151: 'New', 152: 'No', 154: 'Normal game', 155: 'Options',
    156: 'Start a new game? The saved game is lost.', 157: 'Pause', 158: 'Loading...', 159: 'Exit',
    160: 'Richness', 163: 'Best score', 171: 'Save', 172: 'Save the town before you leave?',
    173: 'menu of the cell, or the next notice', 174: 'diagonal down', 175: 'back', 176: 'two rows up or down',
    177: 'two rows up', 178: 'two rows down', 179: 'diagonal up', 180: 'left', 181: 'right',
    183: 'Low', 184: 'Sound', 185: 'New game', 187: 'Harvests', 188: 'Upkeep paid each cycle', 189: 'Upkeep',
    190: 'Forest', 191: 'Trees for the woodcutter.', 192: 'Rocks', 193: 'Stone for the quarry.',
    194: 'Grass', 195: 'Empty land to build on.', 196: 'Field', 197: 'Grain for the farm.',
    198: 'Meadow', 199: 'Game for the hunter, ore in the hills.', 200: 'Lake', 201: 'Water. Nothing grows here.',
    203: 'The developers. All rights reserved.', 204: 'Vibration', 205: 'Rocks and lakes', 206: 'Expeditions', 207: 'Yes',
}
COUNT = 208

def lng(strings):
    blobs = [strings.get(k, '').encode('latin-1') for k in range(COUNT)]
    offsets, pos = [], 3 + 2 * (COUNT + 1)
    for b in blobs:
        offsets.append(pos)
        pos += len(b)
    offsets.append(pos)
    data = bytes([0]) + struct.pack('<H', COUNT) + b''.join(struct.pack('<H', o) for o in offsets) + b''.join(blobs)
    return struct.pack('<H', len(data) + 2) + data

# ------------------------------------------------------------------ placeholder art and sounds
def png(w, h, rgb, frame_width=0, hollow=False):
    """A flat-colour PNG. With frame_width each frame of the strip has a colour of its own; a
    hollow one is a 2-pixel border around a see-through middle."""
    def pixel(x, y):
        if hollow:
            edge = x < 2 or y < 2 or x >= w - 2 or y >= h - 2
            return bytes(rgb) + (b'\xff' if edge else b'\0')
        return (bytes(colour(x // frame_width + 50)) if frame_width else bytes(rgb)) + b'\xff'
    raw = b''.join(b'\0' + b''.join(pixel(x, y) for x in range(w)) for y in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

SHEETS = {0: (34, 18), 1: (31, 25), 2: (26, 14), 3: (20, 9), 4: (22, 14), 5: (23, 20), 6: (19, 19), 7: (21, 18),
          8: (22, 16), 9: (20, 13), 10: (23, 23), 11: (23, 22), 12: (15, 14), 13: (23, 16), 14: (24, 17),
          15: (21, 24), 16: (26, 28), 17: (22, 26), 18: (16, 22), 19: (34, 18), 20: (27, 18), 21: (6, 7),
          22: (16, 10), 23: (70, 10), 24: (36, 11), 25: (6, 8), 26: (4, 4), 27: (16, 16), 28: (32, 16),
          29: (5, 9), 30: (8, 8), 31: (20, 37), 32: (20, 20), 33: (20, 20), 34: (400, 16)}

# Images whose frames the code picks one by one: the icons (34), the status-box icons (23) and the
# smoke frames (24) get a colour per frame, so that a player can tell the goods apart. The frame
# drawn over each icon (33) and the toolbar cursor (32) are hollow, so the icon shows through.
FRAMES = {34: 16, 23: 7, 24: 12}
HOLLOW = (32, 33)

def colour(k):
    return ((k * 97 + 40) % 256, (k * 53 + 120) % 256, (k * 181 + 200) % 256)

def image_pack():
    blobs = [png(*SHEETS[k], colour(k), FRAMES.get(k, 0), k in HOLLOW) if k in SHEETS else b'' for k in range(45)]
    return s16(45) + b''.join(s16(len(b)) for b in blobs) + b''.join(blobs)

# Smart messaging ringing tone: one quarter-note pause.
TONE = bytes.fromhex('024A3A40040002410000')

def main():
    files = {'a': b''.join(TABLES), 'm': m_file(scenarios()), 'en.lng': lng(STRINGS), 'i': image_pack(),
             'icon38.png': png(60, 40, (40, 120, 40)), 'icon39.png': png(60, 40, (200, 160, 40))}
    for n in range(7):
        files['%d.ott' % n] = TONE
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

if __name__ == '__main__':
    main()
