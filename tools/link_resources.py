#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied into <build>/aar, puts their classes into <build>/classes,
links the app's resources with theirs through Debian's aapt (R for every package and
<build>/resources.ap_) and writes the Robolectric test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile

base, build = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
aars, unpacked = os.path.join(build, "aar"), os.path.join(build, "aar-unpacked")
classes, assets = os.path.join(build, "classes"), os.path.join(build, "merged-assets")
os.makedirs(classes, exist_ok=True)
shutil.rmtree(assets, ignore_errors=True)
os.makedirs(assets)
if os.path.isdir(os.path.join(base, "src/main/assets")):
    shutil.copytree(os.path.join(base, "src/main/assets"), assets, dirs_exist_ok=True)

res_dirs, packages = [], []
for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    if not name.endswith(".aar"):
        continue
    out = os.path.join(unpacked, name[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(os.path.join(aars, name)).extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
    if os.path.isdir(os.path.join(out, "assets")):
        shutil.copytree(os.path.join(out, "assets"), assets, dirs_exist_ok=True)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

manifest = os.path.join(base, "src/main/AndroidManifest.xml")
r_dir = os.path.join(build, "generated-sources/r")
os.makedirs(r_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-A", assets, "-J", r_dir,
        "--extra-packages", ":".join(sorted(set(packages))), "-F", os.path.join(build, "resources.ap_")]
subprocess.run(cmd, check=True)

config = os.path.join(build, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, os.path.join(build, "resources.ap_"), "com.velmedex.billfree.app"))
