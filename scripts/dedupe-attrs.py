#!/usr/bin/env python3
"""Rewrites, in the unpacked AARs' res/values*/ files, every <attr> that a resource directory earlier
in the list already defines, so that aapt 1 sees each attr defined once.

Why: aapt 1 rejects a second definition of an attr that has <enum>/<flag> children, even an identical
one ("Attribute "X" already defined with incompatible format"): the first definition's format gains
enum/flags from its children, the second's declared format doesn't match it. The Gradle plugin merges
library resources before aapt runs; this is the part of that merge that aapt 1 needs.

A definition is an <attr> with a format="..." or with children. A duplicate inside a
<declare-styleable> becomes a bare reference <attr name="X"/>; a top-level duplicate is dropped.
The first directory given wins. Files of the first directory (the app's src/main/res) are never
changed. Usage: dedupe-attrs.py [-v] RES_DIR...   Prints a summary line (and, with -v, each attr) to stderr.
"""
import glob
import os
import re
import sys

ATTR = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
STYLEABLE = re.compile(r'<declare-styleable\b.*?</declare-styleable>', re.S)
NAME = re.compile(r'\bname\s*=\s*"([^"]+)"')


def is_definition(attrs, body):
    return 'format=' in attrs or bool(body and re.search(r'<(enum|flag)\b', body))


def defined_names(text):
    out = set()
    for m in ATTR.finditer(text):
        n = NAME.search(m.group(1))
        if n and not n.group(1).startswith('android:') and is_definition(m.group(1), m.group(3)):
            out.add(n.group(1))
    return out


def rewrite(text, seen, log):
    spans = [(m.start(), m.end()) for m in STYLEABLE.finditer(text)]

    def in_styleable(pos):
        return any(a <= pos < b for a, b in spans)

    def repl(m):
        n = NAME.search(m.group(1))
        if not n or n.group(1).startswith('android:') or n.group(1) not in seen:
            return m.group(0)
        if not is_definition(m.group(1), m.group(3)):
            return m.group(0)
        log.append(n.group(1))
        return '<attr name="%s"/>' % n.group(1) if in_styleable(m.start()) else ''

    return ATTR.sub(repl, text)


def main(argv):
    verbose = '-v' in argv
    dirs = [d for d in argv if d != '-v']
    seen = set()
    counts = {}
    for i, d in enumerate(dirs):
        files = sorted(glob.glob(os.path.join(d, 'values*', '*.xml')))
        names_here = set()
        for f in files:
            with open(f, encoding='utf-8') as fh:
                text = fh.read()
            if i > 0 and seen:
                log = []
                new = rewrite(text, seen, log)
                if log:
                    lib = os.path.basename(os.path.dirname(os.path.normpath(d)))
                    counts[lib] = counts.get(lib, 0) + len(log)
                    with open(f, 'w', encoding='utf-8') as fh:
                        fh.write(new)
                    if verbose:
                        for n in log:
                            print('dedupe-attrs: %s: %s (defined earlier)' % (f, n), file=sys.stderr)
                text = new
            names_here |= defined_names(text)
        seen |= names_here
    if counts:
        print('dedupe-attrs: attr definitions already made by an earlier library, now references: '
              + ', '.join('%s %d' % kv for kv in sorted(counts.items())), file=sys.stderr)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
