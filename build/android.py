#!/usr/bin/env python3
"""The Android build steps that plain Maven lacks, run by exec-maven-plugin in generate-sources:
puts the classes of the AARs (listed by maven-dependency-plugin) on the class paths, compiles the
app's resources with the libraries' through Debian's aapt into target/resources.apk, writes the
libraries' R classes, and tells Robolectric where the manifest and the resources are.
Usage: android.py PROJECT_DIR"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.solrito.androidtv"

project = os.path.abspath(sys.argv[1])
target = os.path.join(project, "target")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
r_sources = os.path.join(target, "generated-sources", "aapt")
library_res = os.path.join(target, "aar-res")


def aar_files(name):
    with open(os.path.join(target, name)) as listing:
        return [path for path in listing.read().strip().split(os.pathsep) if path]


def unpack_jar(data, into):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", entry):
                continue
            out = os.path.join(into, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as file:
                file.write(jar.read(entry))


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as archive:
        for entry in archive.namelist():
            if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                with archive.open(entry) as data:
                    unpack_jar(data, into)


def filtered(text, macros):
    """What Debian's aapt (framework API 29) refuses in newer libraries, said in a form it takes."""
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    # A local attr whose styleable field keeps the name that androidx.core reads.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text.replace('"@id/', '"@+id/')


def unpack_resources(aar, into):
    """Copies the AAR's res/ into `into`; returns the AAR's package when its R has entries."""
    with zipfile.ZipFile(aar) as archive:
        names = archive.namelist()
        package = re.search(r'package="([^"]+)"', archive.read("AndroidManifest.xml").decode()).group(1)
        has_r = "R.txt" in names and archive.read("R.txt").strip()
        entries = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for entry in entries:
            if entry.startswith("res/values"):
                for name, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>",
                                              archive.read(entry).decode()):
                    macros[name] = value
        for entry in entries:
            version = re.search(r"-v(\d+)$", entry.split("/")[1])
            if version and int(version.group(1)) >= 30:
                continue
            data = archive.read(entry)
            if entry.endswith(".xml"):
                data = filtered(data.decode(), macros).encode()
            out = os.path.join(into, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as file:
                file.write(data)
    return package if has_r else None


main_aars = aar_files("aars-main.txt")
test_aars = [aar for aar in aar_files("aars-test.txt") if aar not in main_aars]
for aar in main_aars:
    unpack_classes(aar, os.path.join(target, "classes"))
for aar in test_aars:
    unpack_classes(aar, os.path.join(target, "test-classes"))

shutil.rmtree(library_res, ignore_errors=True)
shutil.rmtree(r_sources, ignore_errors=True)
os.makedirs(r_sources)
packages, res_dirs = [], [os.path.join(project, "src", "main", "res")]
for index, aar in enumerate(main_aars):
    into = os.path.join(library_res, str(index))
    package = unpack_resources(aar, into)
    if package and package not in packages and package != APP_PACKAGE:
        packages.append(package)
    if os.path.isdir(os.path.join(into, "res")):
        res_dirs.append(os.path.join(into, "res"))

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK_RES,
           "-F", os.path.join(target, "resources.apk"), "-J", r_sources,
           "--extra-packages", ":".join(packages), "--output-text-symbols", target]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)
# The app's own R.java is committed with the ids that res/values/public.xml pins.
os.remove(os.path.join(r_sources, *APP_PACKAGE.split("."), "R.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as file:
    file.write(f"android_merged_manifest={manifest}\n"
               f"android_resource_apk={os.path.join(target, 'resources.apk')}\n"
               f"android_custom_package={APP_PACKAGE}\n")
