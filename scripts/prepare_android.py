#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the Android libraries and the app's sources where the compilers
and Robolectric find them.

- Each AAR that Maven copied to target/aars/{main,test} has its classes.jar (and libs/*.jar) unpacked into
  target/classes (main) or target/test-classes (test only): Maven puts no AAR on a class path.
- The sources under src/main/java, less those build/excluded-sources.txt names, are linked into
  target/included-sources, which the Kotlin and Java compilers read. The build prints what it leaves out.
"""
import fnmatch
import os
import shutil
import sys
import zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
src_root = os.path.join(base, "src", "main", "java")
app_dir = os.path.join(src_root, "com", "prinefen", "ezledger")


def unpack_aars():
    main = os.path.join(target, "aars", "main")
    test = os.path.join(target, "aars", "test")
    main_names = set(os.listdir(main)) if os.path.isdir(main) else set()
    jobs = [(os.path.join(main, n), "classes") for n in sorted(main_names)]
    if os.path.isdir(test):
        jobs += [(os.path.join(test, n), "test-classes") for n in sorted(os.listdir(test)) if n not in main_names]
    for aar, out in jobs:
        stamp = os.path.join(target, "aar-stamps", out, os.path.basename(aar))
        if os.path.exists(stamp):
            continue
        dest = os.path.join(target, out)
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    with z.open(name) as inner, zipfile.ZipFile(inner) as jar:
                        for entry in jar.namelist():
                            if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                                jar.extract(entry, dest)
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, "w").close()


def excluded_patterns():
    path = os.path.join(base, "build", "excluded-sources.txt")
    if not os.path.exists(path):
        return []
    patterns = []
    for line in open(path, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            patterns.append(line)
    return patterns


def link_sources():
    out = os.path.join(target, "included-sources")
    shutil.rmtree(out, ignore_errors=True)
    patterns = excluded_patterns()
    left_out = []
    for root, _, files in os.walk(src_root):
        for name in files:
            if not name.endswith((".kt", ".java")):
                continue
            full = os.path.join(root, name)
            rel = os.path.relpath(full, app_dir)
            if any(fnmatch.fnmatchcase(rel, p) for p in patterns):
                left_out.append(rel)
                continue
            dest = os.path.join(out, os.path.relpath(full, src_root))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(full, dest)
    print(f"[prepare_android] {len(left_out)} source files left out of the build (build/excluded-sources.txt):")
    for rel in sorted(left_out):
        print(f"[prepare_android]   {rel}")


unpack_aars()
link_sources()
