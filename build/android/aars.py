#!/usr/bin/env python3
"""Turns the AARs that Maven copied to target/aar-files into what javac and Robolectric need.

0. Unzips each AAR into target/aar/<name>.
1. Unzips every AAR's classes.jar (and libs/*.jar) into target/classes, so that this module's
   jar carries them onto build/app's class path.
2. Copies each AAR's res/ to target/aar-res with the three rewrites that Debian's aapt (v1) needs:
   <id name=x/> becomes <item type="id" name=x/>, android:lStar is dropped, and format= is dropped
   on android: attributes inside a declare-styleable.
3. Runs aapt over src/main/res, src/main/assets, src/main/AndroidManifest.xml and the AARs' res/: R.java for the
   app's packages and each AAR's package (target/generated-sources/r) and the resource APK
   (target/resources.ap_) that Robolectric loads.
   The manifest's ${linkScheme} is the link scheme that MainActivity's own code checks.
4. Writes com/android/tools/test_config.properties into target/classes: it points Robolectric
   at that APK.

Arguments: this module's target folder, and the app's src/main folder.
"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
main = os.path.abspath(sys.argv[2])
classes = os.path.join(target, "classes")
aars = os.path.join(target, "aar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["com.brarovex.qshare.client"]


def unzip_aars():
    shutil.rmtree(aars, ignore_errors=True)
    files = os.path.join(target, "aar-files")
    for f in sorted(os.listdir(files)):
        with zipfile.ZipFile(os.path.join(files, f)) as src:
            src.extractall(os.path.join(aars, f[:-len(".aar")]))


def unzip_classes():
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(aars)):
        folder = os.path.join(aars, name)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as src:
                    src.extractall(classes, [n for n in src.namelist() if not n.startswith("META-INF/")])


STYLEABLE = re.compile(r"<declare-styleable.*?</declare-styleable>", re.S)
ANDROID_ATTR = re.compile(r'<attr\s[^>]*name="android:[^>]*>')


def rewrite(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    return STYLEABLE.sub(lambda m: ANDROID_ATTR.sub(
        lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), m.group(0)), text)


def aar_resources():
    dirs, packages = [], []
    out = os.path.join(target, "aar-res")
    shutil.rmtree(out, ignore_errors=True)
    for name in sorted(os.listdir(aars)):
        folder = os.path.join(aars, name)
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.isfile(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        packages.append(package)
        res = os.path.join(folder, "res")
        if not os.path.isdir(res) or not any(os.scandir(res)):
            continue
        copy = os.path.join(out, name)
        shutil.copytree(res, copy)
        for base, _, files in os.walk(copy):
            for f in files:
                if f.endswith(".xml"):
                    p = os.path.join(base, f)
                    with open(p, encoding="utf-8") as fh:
                        text = fh.read()
                    new = rewrite(text)
                    if new != text:
                        with open(p, "w", encoding="utf-8") as fh:
                            fh.write(new)
        dirs.append(copy)
    return dirs, packages


def manifest():
    """src/main/AndroidManifest.xml with ${linkScheme} filled in from MainActivity's scheme check."""
    code = open(os.path.join(main, "java", "com", "brarovex", "qshare", "MainActivity.java"), encoding="utf-8").read()
    scheme = re.search(r'data\.getScheme\(\), "([^"]+)"', code).group(1)
    text = open(os.path.join(main, "AndroidManifest.xml"), encoding="utf-8").read()
    out = os.path.join(target, "AndroidManifest.xml")
    with open(out, "w", encoding="utf-8") as fh:
        fh.write(text.replace("${linkScheme}", scheme))
    return out


def run_aapt(dirs, packages):
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-J", gen, "-M", manifest(),
           "-I", FRAMEWORK, "-F", os.path.join(target, "resources.ap_"),
           "-S", os.path.join(main, "res")]
    if os.path.isdir(os.path.join(main, "assets")):
        cmd += ["-A", os.path.join(main, "assets")]
    for d in dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)) + APP_PACKAGES)]
    subprocess.run(cmd, check=True)


def robolectric_config():
    folder = os.path.join(classes, "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write("android_merged_manifest=%s\n" % os.path.join(target, "AndroidManifest.xml"))
        fh.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        fh.write("android_custom_package=com.brarovex.qshare\n")


unzip_aars()
unzip_classes()
run_aapt(*aar_resources())
robolectric_config()
