#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the Android libraries and the app's sources where the compilers
and Robolectric find them.

- Each AAR that Maven copied to target/aars/{main,test} has its classes.jar (and libs/*.jar) unpacked into
  target/classes (main) or target/test-classes (test only): Maven puts no AAR on a class path.
- aapt links the app's manifest, res/ and assets with every AAR's res/ against Debian's framework-res.apk: the
  library R classes go to target/generated-sources/r (the app's own R stays src/main/java/.../R.java, whose ids
  res/values/public.xml pins), the linked apk to target/app-resources.apk, and Robolectric is pointed at it by
  target/test-classes/com/android/tools/test_config.properties.
- The sources under src/main/java, less those build/excluded-sources.txt names, are linked into
  target/included-sources, which the Kotlin and Java compilers read. The build prints what it leaves out.
"""
import fnmatch
import os
import re
import shutil
import subprocess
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


def aar_resources():
    """Unpacks each AAR's res/ (in the forms Debian's aapt reads) and returns (res dirs, packages)."""
    dirs, packages = [], []
    for kind in ("main", "test"):
        folder = os.path.join(target, "aars", kind)
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            out = os.path.join(target, "aar-res", name[:-4])
            if os.path.join(out, "res") in dirs:
                continue
            with zipfile.ZipFile(os.path.join(folder, name)) as z:
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
                res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
                if not res:
                    continue
                if not os.path.isdir(out):
                    for entry in res:
                        data = z.read(entry)
                        if entry.startswith("res/values") and entry.endswith(".xml"):
                            text = data.decode("utf-8")
                            # aapt (API 29) knows neither the <id name=…/> shorthand nor android:lStar (API 31).
                            text = re.sub(r"<id name=", '<item type="id" name=', text)
                            text = re.sub(r"[ \t]*<attr name=\"android:lStar\"[^>]*/>\n?", "", text)
                            data = text.encode("utf-8")
                        dest = os.path.join(out, entry)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, "wb") as f:
                            f.write(data)
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if package not in packages:
                packages.append(package)
            dirs.append(os.path.join(out, "res"))
    return dirs, packages


def link_resources():
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    if not os.path.exists(manifest):
        return
    dirs, packages = aar_resources()
    r_all = os.path.join(target, "aapt-r")
    shutil.rmtree(r_all, ignore_errors=True)
    os.makedirs(r_all)
    apk = os.path.join(target, "app-resources.apk")
    assets = os.path.join(base, "src", "main", "assets")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-I", "/usr/share/android-framework-res/framework-res.apk",
               "-S", os.path.join(base, "src", "main", "res")]
    for d in dirs:
        command += ["-S", d]
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-F", apk, "-J", r_all, "--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)
    # The app's own R is the one in src/main/java; aapt's copy of it is left out.
    r_out = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_out, ignore_errors=True)
    for root, _, files in os.walk(r_all):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), r_all)
            if rel != os.path.join("com", "prinefen", "ezledger", "R.java"):
                os.makedirs(os.path.dirname(os.path.join(r_out, rel)), exist_ok=True)
                shutil.copy(os.path.join(root, name), os.path.join(r_out, rel))
    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={manifest}\n")
        f.write(f"android_merged_assets={assets}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write("android_custom_package=com.prinefen.ezledger\n")


unpack_aars()
link_resources()
link_sources()
