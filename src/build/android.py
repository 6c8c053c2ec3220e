#!/usr/bin/env python3
"""Run by Maven (pom.xml) from the project's root, with java.home as its argument.
1. Unpacks the classes of target/aar/* (androidx, Material) into target/classes.
2. Links src/main/res with the AARs' resources by Debian's aapt against API 29's framework-res into
   target/resources.ap_, and writes and compiles the libraries' R classes with the linked ids.
   The app's own R is the committed R.java: res/values/public.xml pins its ids.
3. Builds the stand-in device libraries of stubs/ into target/native."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

JAVA_HOME = sys.argv[1]
T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def run(*args):
    subprocess.run(args, check=True)


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


# aapt v1 knows neither macros nor the newer forms that the AARs' resources use.
def fix(path, text, macros):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = text.replace('<id name=', '<item type="id" name=')
    text = re.sub(r'<dimen (name="[^"]*">[-\d.]+%<)/dimen>', r'<item type="dimen" \1/item>', text)
    text = re.sub(r'<attr (format="[^"]*" )?(name="android:\w+")( format="[^"]*")?', r'<attr \2', text)
    return text.replace('"@id/', '"@+id/') if '/layout' in path else text


shutil.rmtree(T + '/res', ignore_errors=True)
aars = {}
for lib in sorted(glob.glob(T + '/aar/*')):
    with zipfile.ZipFile(lib) as z:
        if lib.endswith('.jar'):
            z.extractall(T + '/classes')
            continue
        name = os.path.basename(lib)[:-4]
        for n in z.namelist():
            if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(T + '/classes')
            elif (n.startswith('res/') and not n.endswith('/')
                  and not re.search(r'-v[3-9]\d\b', n.split('/')[1])) or n == 'R.txt':
                z.extract(n, T + '/res/' + name)
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        aars[name] = package

texts = {}
for path in glob.glob(T + '/res/*/res/**/*.xml', recursive=True):
    with open(path, encoding='utf-8') as f:
        texts[path] = f.read()
macros = dict(m for t in texts.values() for m in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', t))
for path, text in texts.items():
    write(path, fix(path, text, macros))

# android:lStar (API 31) is missing from API 29's framework: a small extra 'android' package declares it.
write(T + '/lstar/AndroidManifest.xml', '<manifest package="android"/>')
write(T + '/lstar/res/values/public.xml',
      '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>')
run('aapt', 'package', '-f', '-x', '-M', T + '/lstar/AndroidManifest.xml', '-S', T + '/lstar/res',
    '-I', FRAMEWORK, '-F', T + '/lstar.apk')

os.makedirs(T + '/gen', exist_ok=True)
libres = [a for name in aars if os.path.isdir(T + '/res/' + name + '/res') for a in ('-S', T + '/res/' + name + '/res')]
run('aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
    '-I', FRAMEWORK, '-I', T + '/lstar.apk', '-S', 'src/main/res', *libres,
    '-F', T + '/resources.ap_', '-J', T + '/gen', '--output-text-symbols', T + '/gen')

linked = {}
with open(T + '/gen/R.txt') as f:
    for line in f:
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        linked[typ, name] = value
classes = {}
for name, package in aars.items():
    if not os.path.exists(T + '/res/' + name + '/R.txt'):
        continue
    with open(T + '/res/' + name + '/R.txt') as f:
        for line in f:
            kind, typ, field, _ = line.split(' ', 3)
            value = linked.get((typ, field), '{}' if kind == 'int[]' else '0')
            final = '' if kind == 'int[]' else 'final '
            classes.setdefault(package, {}).setdefault(typ, set()).add(
                f'public static {final}{kind} {field} = {value};')
shutil.rmtree(T + '/libr', ignore_errors=True)
for package, types in classes.items():
    body = ''.join(f'public static final class {typ} {{\n' + '\n'.join(sorted(fields)) + '\n}\n'
                   for typ, fields in types.items())
    write(f'{T}/libr/{package.replace(".", "/")}/R.java', f'package {package};\npublic final class R {{\n{body}}}\n')
run(JAVA_HOME + '/bin/javac', '-nowarn', '-d', T + '/classes', *glob.glob(T + '/libr/**/R.java', recursive=True))

os.makedirs(T + '/native', exist_ok=True)
for lib in ('cpbase', 'cputils'):
    run('gcc', '-shared', '-fPIC', '-O2', '-Wall', '-I' + JAVA_HOME + '/include', '-I' + JAVA_HOME + '/include/linux',
        '-o', f'{T}/native/lib{lib}-jni.so', f'stubs/{lib}-jni.c', '-lpthread')
