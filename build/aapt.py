"""Unpacks the AARs that Maven lists in target/aars.txt into target/classes, rewrites their
resources where Debian's aapt (v1) rejects them, and links everything into target/resources.ap_
with R classes for the app and each library package under target/generated-sources/r."""
import glob, os, re, subprocess, zipfile

T = "target"
AAPT_FLAGS = ["-I", "/usr/share/android-framework-res/framework-res.apk", "--auto-add-overlay"]
aars = [a for a in open(f"{T}/aars.txt").read().strip().split(os.pathsep) if a]
ATTR = r'<attr\b[^>]*?name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)'
res_dirs, packages, defined, ids = ["src/main/res"], [], set(), set()


def rewrite(xml):
    xml = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
    ids.update(re.findall(r'@\+id/([\w.]+)', xml))

    def styleable(m):
        seen = set()

        def once(a):
            name = a.group(1)
            if name in seen:
                return ""
            seen.add(name)
            return f'<attr name="{name}"/>' if name.startswith("android:") else attr(a, "")
        return re.sub(ATTR, once, m.group(0), flags=re.S)

    def attr(a, top_level="y"):
        """Keeps an attr's first definition; a later one is dropped, or made bare in a styleable."""
        name, body = a.group(1), a.group(0)
        if 'format=' not in body and '</attr>' not in body:
            return body
        if name in defined:
            return "" if top_level else f'<attr name="{name}"/>'
        defined.add(name)
        return body
    return re.sub(r'<declare-styleable.*?</declare-styleable>|' + ATTR,
                  lambda m: attr(m) if m.group(1) else styleable(m), xml, flags=re.S)

for i, aar in enumerate(aars):
    out = f"{T}/aar/{i}"
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [f"{out}/classes.jar"] + glob.glob(f"{out}/libs/*.jar"):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(f"{T}/classes")
    packages.append(re.search(r'package="([^"]+)"', open(f"{out}/AndroidManifest.xml").read()).group(1))
    if os.path.isdir(f"{out}/res"):
        res_dirs.append(f"{out}/res")

for res in res_dirs:
    for folder in glob.glob(f"{res}/*"):
        if re.search(r"-v([3-9]\d)", folder):
            subprocess.run(["rm", "-rf", folder])
            continue
        for f in glob.glob(f"{folder}/*.xml"):
            text = open(f, encoding="utf-8").read()
            new = rewrite(text)
            if new != text and not f.startswith("src/"):
                open(f, "w", encoding="utf-8").write(new)
os.makedirs(f"{T}/ids/values", exist_ok=True)
with open(f"{T}/ids/values/ids.xml", "w") as f:
    f.write("<resources>" + "".join(f'<item type="id" name="{i}"/>' for i in sorted(ids)) + "</resources>")
os.makedirs(f"{T}/generated-sources/r", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "-M", "src/main/AndroidManifest.xml", *AAPT_FLAGS,
                "-A", "src/main/assets", "-J", f"{T}/generated-sources/r", "-F", f"{T}/resources.ap_",
                "--output-text-symbols", T, *sum((["-S", r] for r in res_dirs + [f"{T}/ids"]), [])], check=True)

# Each library's R holds the symbols of its own R.txt with the values the app's link gave them.
final, r_classes = {}, {}
for line in open(f"{T}/R.txt"):
    kind, rtype, name, value = line.split(" ", 3)
    final[(rtype, name)] = (kind, value.strip())
for i, package in enumerate(packages):
    if package == "io.legado.app" or not os.path.exists(f"{T}/aar/{i}/R.txt"):
        continue
    classes = r_classes.setdefault(package, {})
    for line in open(f"{T}/aar/{i}/R.txt"):
        _, rtype, name, _ = line.split(" ", 3)
        if (rtype, name) in final:
            kind, value = final[(rtype, name)]
            classes.setdefault(rtype, {})[name] = f"public static {kind} {name} = {value};"
for package, classes in r_classes.items():
    path = f"{T}/generated-sources/r/{package.replace('.', '/')}"
    os.makedirs(path, exist_ok=True)
    with open(f"{path}/R.java", "w") as f:
        f.write(f"package {package};\npublic final class R {{\n" + "".join(
            f"public static final class {t} {{\n" + "\n".join(v.values()) + "\n}\n" for t, v in classes.items()) + "}\n")
