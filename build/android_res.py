#!/usr/bin/env python3
"""Build step run by the pom (generate-sources): turns the fetched AARs into class paths and links the app's resources.

- unzips each AAR under target/android/libs and unpacks their classes.jar (and the plain library jars) into
  target/classes, which is on the compile and test class paths (Maven puts no AAR on a class path), and
  androidx.test:monitor's into test-monitor.jar;
- rewrites library resources that Debian's aapt (v1) cannot read;
- pins the ids of the committed R.java in a public.xml, then runs aapt over src/main/res and every library's res,
  writing resources.ap_ and the library R classes (the app's own R from aapt is dropped: R.java stays);
- writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile
from xml.etree import ElementTree as ET

base, target = sys.argv[1], sys.argv[2]
out = os.path.join(target, "android")
libs = os.path.join(out, "libs")
res_main = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
assets = os.path.join(base, "src/main/assets")
classes = os.path.join(target, "classes")
r_java = os.path.join(base, "src/main/java/cn/alravio/chenhua/R.java")
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def rewrite_res(folder):
    for root, _, files in os.walk(folder):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(root, name)
            text = original = open(path, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            if "/layout" in root:
                text = text.replace('"@id/', '"@+id/')
            if text != original:
                open(path, "w", encoding="utf-8").write(text)


def unpack_libraries():
    """Returns [(package, res dir)] of the AARs; unpacks and merges only when the fetched set changed."""
    archives = sorted(f for f in os.listdir(libs) if f.endswith((".aar", ".jar")) and f != "framework.jar")
    stamp = os.path.join(classes, "META-INF", "android-libs.stamp")
    fresh = not (os.path.exists(stamp) and open(stamp).read() == "\n".join(archives))
    unpacked, result, jars = os.path.join(out, "aar"), [], []
    for name in archives:
        folder = os.path.join(unpacked, name[:-4])
        if name.endswith(".jar"):
            jars.append(os.path.join(libs, name))
            continue
        if fresh:
            shutil.rmtree(folder, ignore_errors=True)
            zipfile.ZipFile(os.path.join(libs, name)).extractall(folder)
            if os.path.isdir(os.path.join(folder, "res")):
                rewrite_res(os.path.join(folder, "res"))
        if name == "test-monitor.aar":
            shutil.copy(os.path.join(folder, "classes.jar"), os.path.join(out, "test-monitor.jar"))
            continue
        if os.path.exists(os.path.join(folder, "classes.jar")):
            jars.append(os.path.join(folder, "classes.jar"))
        package = ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot().get("package")
        if os.path.isdir(os.path.join(folder, "res")):
            result.append((package, os.path.join(folder, "res")))
    if fresh:
        for jar in jars:
            with zipfile.ZipFile(jar) as source:
                source.extractall(classes, [e for e in source.namelist()
                                            if not e.startswith("META-INF/") or e.endswith(".kotlin_module")])
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, "w").write("\n".join(archives))
    return result


def defined_resources():
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    for folder in os.listdir(res_main):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(res_main, folder)):
            path = os.path.join(res_main, folder, name)
            if kind != "values":
                found.add((kind, name.split(".")[0]))
            if not name.endswith(".xml"):
                continue
            if kind == "values":
                for node in ET.parse(path).getroot():
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(node.tag, node.tag)
                    if node.tag == "item":
                        tag = node.get("type")
                    if node.tag == "declare-styleable":
                        found.update(("attr", a.get("name")) for a in node if a.tag == "attr" and ":" not in a.get("name"))
                    elif tag and node.get("name"):
                        found.add((tag, node.get("name")))
            else:
                for value in re.findall(r'"@\+id/([A-Za-z0-9_]+)"', open(path, encoding="utf-8").read()):
                    found.add(("id", value))
    return found


def pin_ids(folder):
    ids, kind = {}, None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    lines = []
    for kind, name in sorted(defined_resources()):
        number = ids.get((kind, name.replace(".", "_")))
        if number is None:
            continue
        if kind == "id":
            lines.append(f'    <item type="id" name="{name}"/>')
        lines.append(f'    <public type="{kind}" name="{name}" id="0x{number:08x}"/>')
    os.makedirs(os.path.join(folder, "values"), exist_ok=True)
    with open(os.path.join(folder, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")


libraries = unpack_libraries()
pinned = os.path.join(out, "pinned")
shutil.rmtree(pinned, ignore_errors=True)
pin_ids(pinned)
gen = os.path.join(out, "gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest, "-S", res_main, "-S", pinned]
for _, res in libraries:
    command += ["-S", res]
command += ["-I", os.path.join(libs, "framework.jar"), "-J", gen, "-F", os.path.join(out, "resources.ap_")]
command += ["--extra-packages", ":".join(sorted({p for p, _ in libraries}))]
if os.path.isdir(assets):
    command += ["-A", assets]
subprocess.run(command, check=True)
shutil.rmtree(os.path.join(gen, "cn"))
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={os.path.join(out, 'resources.ap_')}\n"
            "android_custom_package=cn.alravio.chenhua\n")
