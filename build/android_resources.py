#!/usr/bin/env python3
"""Build step: unpacks the aar libraries, makes their resources readable by Debian's aapt (v1),
merges the manifests, packages the resources with aapt and writes the R classes.

Usage: android_resources.py <project dir> <target dir> <framework-res.apk>
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

project, target, framework = sys.argv[1:4]
APP_PACKAGE = "com.lornelor"
work = os.path.join(target, "android")
aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
app_res = os.path.join(project, "src/main/res")
app_manifest = os.path.join(project, "src/main/AndroidManifest.xml")
gen = os.path.join(target, "generated-sources/r")
classes = os.path.join(target, "classes")
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def stamp():
    h = hashlib.sha256()
    paths = aars + [app_manifest, __file__] + sorted(glob.glob(app_res + "/**/*", recursive=True))
    for p in paths:
        if os.path.isfile(p):
            h.update(p.encode())
            h.update(str(os.path.getmtime(p)).encode())
    return h.hexdigest()


stamp_file = os.path.join(work, "stamp")
current = stamp()
if os.path.exists(stamp_file) and open(stamp_file).read() == current and os.path.isdir(classes + "/androidx"):
    sys.exit(0)
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(work)
os.makedirs(classes, exist_ok=True)

# 1. Unpack each aar: classes onto the class path, resources and manifest aside.
libs = []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(work, "libs", name)
    os.makedirs(dest)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.endswith("/"):
                continue
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(dest, os.path.basename(entry))
                with open(jar, "wb") as fh:
                    fh.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for member in j.namelist():
                        if not member.endswith("/") and member != "META-INF/MANIFEST.MF":
                            j.extract(member, classes)
            elif entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                z.extract(entry, dest)
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    libs.append((name, dest, package))

# 2. Make the libraries' res readable by aapt v1.
QUALIFIED_HIGH = re.compile(r"-v(3[1-9]|[4-9]\d)(-|$)")
for name, dest, package in libs:
    res = os.path.join(dest, "res")
    if not os.path.isdir(res):
        continue
    for folder in os.listdir(res):
        if QUALIFIED_HIGH.search(folder):
            shutil.rmtree(os.path.join(res, folder))
    files = glob.glob(res + "/*/*.xml")
    macros = {}
    for f in files:
        text = open(f, encoding="utf-8").read()
        for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
            macros[m.group(1)] = m.group(2).strip()
    declared, used = set(), set()
    for f in files:
        text = open(f, encoding="utf-8").read()
        orig = text
        text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
        for _ in range(3):
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if text != orig:
            open(f, "w", encoding="utf-8").write(text)
        declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
        used.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", text))
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_declared_ids.xml"), "w", encoding="utf-8") as fh:
            fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in missing:
                fh.write(f'    <item type="id" name="{i}"/>\n')
            fh.write("</resources>\n")

# 3. Merge the libraries' manifests into the app's.
import xml.etree.ElementTree as ET

ET.register_namespace("android", ANDROID_NS)
ET.register_namespace("tools", "http://schemas.android.com/tools")
A = "{%s}" % ANDROID_NS
T = "{http://schemas.android.com/tools}"


def strip_tools(el):
    for k in list(el.attrib):
        if k.startswith(T):
            del el.attrib[k]
    for c in el:
        strip_tools(c)


def key(el):
    return (el.tag, el.get(A + "name"))


def merge(into, src):
    for child in list(src):
        if child.get(T + "node") == "remove":
            for old in [c for c in into if key(c) == key(child)]:
                into.remove(old)
            continue
        same = [c for c in into if key(c) == key(child)] if child.get(A + "name") or child.tag == "application" else []
        if same:
            for k, v in child.attrib.items():
                same[0].attrib.setdefault(k, v)
            merge(same[0], child)
        else:
            into.append(child)


def removed(root):
    out = set()
    for el in root.iter():
        if el.get(T + "node") == "remove":
            out.add(key(el))
    return out


app = ET.parse(app_manifest).getroot()
app_removed = removed(app)
app_app = app.find("application")
for name, dest, package in libs:
    text = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    text = text.replace("${applicationId}", APP_PACKAGE)
    lib = ET.fromstring(text)
    for child in lib:
        if child.tag == "uses-sdk":
            continue
        if child.tag == "application":
            merge(app_app, child)
        elif key(child) not in [key(c) for c in app] and key(child) not in app_removed:
            app.append(child)


def drop_removed(el):
    for c in list(el):
        if c.get(T + "node") == "remove" or (key(c) in app_removed and c.get(T + "node") is None and False):
            el.remove(c)
        else:
            drop_removed(c)


drop_removed(app)
strip_tools(app)
merged = os.path.join(work, "AndroidManifest.xml")
ET.ElementTree(app).write(merged, encoding="utf-8", xml_declaration=True)

# 4. Package the resources with aapt; the app's resources come first and win.
os.makedirs(gen, exist_ok=True)
symbols = os.path.join(work, "symbols")
os.makedirs(symbols)
apk = os.path.join(work, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", merged, "--auto-add-overlay", "-I", framework,
       "-F", apk, "--output-text-symbols", symbols, "--no-version-vectors"]
if os.path.isdir(app_res):
    cmd += ["-S", app_res]
for name, dest, package in libs:
    if os.path.isdir(os.path.join(dest, "res")):
        cmd += ["-S", os.path.join(dest, "res")]
subprocess.run(cmd, check=True)

# 5. One R a library package, with that library's names and the final table's ids.
final = {}
for line in open(os.path.join(symbols, "R.txt"), encoding="utf-8"):
    parts = line.split(" ", 3)
    final[(parts[1], parts[2])] = (parts[0], parts[3].strip())
packages = {}
for name, dest, package in libs:
    rtxt = os.path.join(dest, "R.txt")
    if package == APP_PACKAGE or not os.path.exists(rtxt):
        continue
    entries = packages.setdefault(package, {})
    for line in open(rtxt, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) >= 3 and (parts[1], parts[2]) in final:
            entries[(parts[1], parts[2])] = final[(parts[1], parts[2])]
for package, entries in packages.items():
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    by_type = {}
    for (rtype, rname), (jtype, value) in sorted(entries.items()):
        by_type.setdefault(rtype, []).append((rname, jtype, value))
    with open(path, "w", encoding="utf-8") as fh:
        fh.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, items in by_type.items():
            fh.write(f"  public static final class {rtype} {{\n")
            for rname, jtype, value in items:
                if jtype == "int[]":
                    fh.write(f"    public static int[] {rname} = new int[] {value};\n")
                else:
                    fh.write(f"    public static int {rname} = {value};\n")
            fh.write("  }\n")
        fh.write("}\n")

open(stamp_file, "w").write(current)
