#!/usr/bin/env python3
"""Android resources for the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go to
target/classes (test ones to target/test-classes), their res folders are made readable for Debian's aapt
(v1, API 29 framework), then aapt links src/main/res with them into target/resources.ap_ and writes one
R class per package, compiled into target/classes. Last, Robolectric is told where the manifest and the
resources package are. Nothing is redone while the inputs are older than the last run.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
framework = '/usr/share/android-framework-res/framework-res.apk'
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
main_res = os.path.join(base, 'src/main/res')
assets = os.path.join(base, 'src/main/assets')
# The R packages that the app's own files import, besides the manifest's package.
own_packages = ['com.lordabex.onboarding', 'pritavio', 'paymentmethod', 'res', 'resources', 'main', 'motorcycleunpairing',
                'engineassistant', 'projectselector', 'vouchers']
stamp = os.path.join(target, 'android-res.stamp')


def newest(*paths):
    times = [0.0]
    for p in paths:
        for root, _, files in os.walk(p):
            times += [os.path.getmtime(os.path.join(root, f)) for f in files]
        if os.path.isfile(p):
            times.append(os.path.getmtime(p))
    return max(times)


if os.path.exists(stamp) and os.path.getmtime(stamp) > newest(main_res, assets, manifest, __file__,
                                                                 os.path.join(base, 'pom.xml')):
    sys.exit(0)

framework_attrs = set(re.findall(r'android:attr/([A-Za-z0-9_]+)', subprocess.run(
    ['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout))


def fix_macros(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    return re.sub(r'"@id/', '"@+id/', text)


def dedupe_styleable(m):
    seen, lines = set(), []
    for line in m.group(0).split('\n'):
        attr = re.search(r'<attr name="(android:[A-Za-z0-9_]+)"\s*/>', line)
        if attr and attr.group(1) in seen:
            continue
        seen.add(attr.group(1) if attr else None)
        lines.append(line)
    return '\n'.join(lines)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:lStar"[^>]*/>', '<attr format="float" name="android_lStar"/>', text)
    text = re.sub(r'<attr (?:format="[^"]+" )?(name="android:[A-Za-z0-9_]+")(?: format="[^"]+")?', r'<attr \1', text)

    def known(m):
        return m.group(0) if m.group(2) in framework_attrs else ''
    text = re.sub(r'<item name="(android:)([A-Za-z0-9_]+)"[^>]*>[^<]*</item>', known, text)
    text = re.sub(r'<attr name="(android:)([A-Za-z0-9_]+)"\s*/>', known, text)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe_styleable, text, flags=re.S)


def fix_xml(text):
    def known(m):
        return m.group(0) if m.group(2) in framework_attrs else ''
    return re.sub(r'\s(android:)([A-Za-z0-9_]+)="[^"]*"', known, text)


def unpack(aar, classes_dir, res_root, packages, res_dirs):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
            path = os.path.join(target, 'aar-jars', name + '-' + os.path.basename(jar))
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(z.read(jar))
            with zipfile.ZipFile(path) as j:
                for entry in j.namelist():
                    if not entry.startswith('META-INF/') or entry.startswith('META-INF/services/') \
                            or entry.endswith('.kotlin_module'):
                        j.extract(entry, classes_dir)
        if res_root is None:
            return
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        if 'R.txt' in names and z.read('R.txt').strip():
            packages.append(package)
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res:
            return
        out = os.path.join(res_root, name)
        macros = {}
        for n in res:
            if n.split('/')[1].startswith('values') and n.endswith('.xml'):
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode('utf-8')))
        for n in res:
            folder = n.split('/')[1]
            level = re.search(r'-v(\d+)', folder)
            if level and int(level.group(1)) > 29:
                continue
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.endswith('.xml'):
                text = fix_macros(data.decode('utf-8'), macros)
                data = (fix_values(text) if folder.startswith('values') else fix_xml(text)).encode('utf-8')
            with open(path, 'wb') as f:
                f.write(data)
        res_dirs.append(os.path.join(out, 'res'))


def main():
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    res_root = os.path.join(target, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    main_aars = sorted(glob.glob(os.path.join(target, 'aar/main/*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        unpack(aar, classes, res_root, packages, res_dirs)
    for aar in sorted(glob.glob(os.path.join(target, 'aar/test/*.aar'))):
        if os.path.basename(aar) not in main_names:
            unpack(aar, test_classes, None, packages, res_dirs)

    gen = os.path.join(target, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    ap = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-S', main_res]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', framework, '-J', gen, '-F', ap,
            '--extra-packages', ':'.join(sorted(set(packages + own_packages)))]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)
    sources = glob.glob(os.path.join(gen, '**/R.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources, check=True)

    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, ap, app_package))
    open(stamp, 'w').close()


main()
