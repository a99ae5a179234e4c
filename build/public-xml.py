#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that src/main/res defines to the id the
given R.java (src/main/java/com/pellavio/app/R.java) holds for it, so that aapt's ids match the given R.
With --add NAMES_FILE (lines like R.string.x), first adds those names to R.java with free ids of their type.
Run from the project root after adding a resource."""
import os, re, sys
R = 'src/main/java/com/pellavio/app/R.java'
RES = 'src/main/res'

def read_r():
    ids, cur = {}, None
    for line in open(R):
        m = re.search(r'class (\w+) \{', line)
        if m:
            cur = m.group(1)
            continue
        m = re.search(r'int (\w+) = (\d+);', line)
        if m:
            ids[(cur, m.group(1))] = int(m.group(2))
    return ids

def add(names):
    ids, text = read_r(), open(R).read()
    for full in names:
        _, typ, name = full.split('.')
        if (typ, name) in ids:
            continue
        free = max(v for (t, _), v in ids.items() if t == typ) + 1
        ids[(typ, name)] = free
        head = re.search(r'public static final class %s \{\n( *private %s\(\) \{\}\n)?' % (typ, typ), text)
        text = text[:head.end()] + '        public static int %s = %d;\n' % (name, free) + text[head.end():]
    open(R, 'w').write(text)

def defined():
    found = set()
    for folder in sorted(os.listdir(RES)):
        typ = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, f)
            if typ == 'values':
                if f == 'public.xml':
                    continue
                for t, n in re.findall(r'<(string|color|style|dimen|bool|integer|array|string-array|plurals)\s+name="([^"]+)"', open(path).read()):
                    found.add(({'string-array': 'array'}.get(t, t), n))
                found.update(('id', n) for n in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', open(path).read()))
            else:
                found.add((typ, f.split('.')[0]))
    return found

if '--add' in sys.argv:
    add([l.strip() for l in open(sys.argv[sys.argv.index('--add') + 1]) if l.strip()])
ids = read_r()
rows = []
for typ, name in sorted(defined()):
    key = (typ, name.replace('.', '_'))
    if key in ids:
        rows.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, ids[key]))
open(os.path.join(RES, 'values', 'public.xml'), 'w').write(
    '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by build/public-xml.py from the given R.java -->\n<resources>\n'
    + '\n'.join(rows) + '\n</resources>\n')
