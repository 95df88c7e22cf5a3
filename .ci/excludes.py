#!/usr/bin/env python3
"""Rewrites the pom's excludes list: compiles, leaves out each file with errors, and repeats until the build compiles.
Run from the project's root: python3 .ci/excludes.py [--from-scratch]"""
import re, subprocess, sys

POM = "pom.xml"
ROOT = "src/main/java/"


def write(excl):
    pom = open(POM).read()
    body = "".join("                <exclude>%s</exclude>\n" % e for e in sorted(excl))
    pom = re.sub(r"<excludes>\n.*?<!--EXCLUDES-->", lambda m: "<excludes>\n" + body + "                <!--EXCLUDES-->", pom, flags=re.S)
    open(POM, "w").write(pom)


def current():
    return set(re.findall(r"<exclude>(.*?)</exclude>", open(POM).read()))


excl = set() if "--from-scratch" in sys.argv else current()
while True:
    write(excl)
    out = subprocess.run(["mvn", "-q", "-o", "compile", "-DbuildDir=/tmp/build-excl", "-Dmaven.compiler.maxerrs=100000"], capture_output=True, text=True).stdout
    bad = set(re.findall(ROOT + r"(\S+?\.java):\[", out))
    stub_err = re.findall(r"(stubs/\S+?\.java):\[", out)
    if stub_err:
        print("errors in stubs:", sorted(set(stub_err)))
        sys.exit(1)
    if "ERROR" not in out:
        break
    if not bad - excl:
        print(out[-3000:])
        sys.exit(1)
    excl |= bad
    print(len(excl), "excluded")
print("compiled; excluded:", len(excl))
