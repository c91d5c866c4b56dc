#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: pins every resource that res/ declares
to the id R.java gives it, so the committed R.java stays the app's R."""
import os, re, glob
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(root, "src/main/res")
rjava = open(os.path.join(root, "src/main/java/com/e9111/android/R.java"), encoding="utf-8").read()
ids = {}
for cls, body in re.findall(r"static final class (\w+) \{(.*?)\n\s*\}", rjava, re.S):
    if cls != "styleable":
        for name, val in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
            ids[(cls, name)] = val
have, layout_ids = set(), set()
for f in glob.glob(res + "/*/*"):
    folder, name = os.path.basename(os.path.dirname(f)), os.path.basename(f).split(".")[0]
    kind = folder.split("-")[0]
    text = open(f, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
    if kind == "values":
        if name in ("public", "ids"):
            continue
        for tag, n in re.findall(r"<(string|color|dimen|style|attr|string-array|integer-array|array|item type=\"id\")\s[^>]*?name=\"([\w.]+)\"", text):
            t = {"string-array": "array", "integer-array": "array", "item type=\"id\"": "id"}.get(tag, tag)
            have.add((t, n.replace(".", "_")))
    else:
        have.add((kind, name))
        layout_ids.update(re.findall(r"@\+id/(\w+)", text))
declared = {n for t, n in have if t == "id"}
extra = sorted(n for n in layout_ids if ("id", n) in ids and n not in declared)
have.update(("id", n) for n in extra)
with open(res + "/values/ids.xml", "w", encoding="utf-8") as o:
    o.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    o.writelines("    <item type=\"id\" name=\"%s\"/>\n" % n for n in extra)
    o.write("</resources>\n")
with open(res + "/values/public.xml", "w", encoding="utf-8") as o:
    o.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for t, n in sorted(have, key=lambda k: ids.get(k, "")):
        if (t, n) in ids:
            o.write("    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n" % (t, n, ids[(t, n)]))
    o.write("</resources>\n")
missing = sorted("%s/%s" % k for k in have if k not in ids)
if missing:
    print("not in R.java:", " ".join(missing))
