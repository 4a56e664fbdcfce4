#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to target/aar, compiles the app's and
their resources with Debian's aapt (v1) into R classes and a resources apk, and writes the
test_config.properties through which Robolectric finds them.
Usage: resources.py <project dir> <target dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
aars, gen = os.path.join(target, "aar"), os.path.join(target, "generated-sources", "r")
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.apk")


def rewrite_values(text, macros):
    """The rewrites of AAR resources that aapt v1 needs (one per error it gives)."""
    for _ in range(10):
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item name="\1" type="id"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(m):
        body = re.sub(r"<attr ([^>]*name=\"android:[^>]*)>",
                      lambda a: "<attr " + re.sub(r"\s*format=\"[^\"]*\"\s*", " ", a.group(1)).strip() + ">", m.group(0))
        return body.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
    out = aar[:-4]
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    dest = test_classes if os.path.basename(out).startswith(("monitor", "espresso")) else classes
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(out, "res")
    if not os.path.isdir(res):
        continue
    packages.append(re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1))
    for d in glob.glob(os.path.join(res, "*-v*")):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for f in files:
        for name, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", open(f, encoding="utf-8").read()):
            macros[name] = value
    for f in files:
        text = open(f, encoding="utf-8").read()
        text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            text = rewrite_values(text, macros)
        else:
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text).replace('"@id/', '"@+id/')
        open(f, "w", encoding="utf-8").write(text)
    res_dirs.append(res)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", os.path.join(base, "src", "main", "res")]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.elmelio\n" % (manifest, apk))
