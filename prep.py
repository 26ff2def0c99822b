#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), the part of an Android build that Maven lacks.

- every AAR's classes.jar (and libs/*.jar) is unpacked into target/aar-classes, one class-path entry;
- the AARs' resources are rewritten where Debian's aapt v1 rejects them, then aapt links them with
  src/main/res into target/resources.ap_ and writes the libraries' R classes to
  target/generated-sources/r (the app keeps its hand-written by.beldevan.tv.R);
- Robolectric's test_config.properties points at the manifest and that resource APK.
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
base = os.path.dirname(os.path.abspath(__file__))
target = os.path.join(base, 'target')
aars = os.path.join(target, 'aars')
classes = os.path.join(target, 'aar-classes')
res_root = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+)', out))


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/'):
                continue
            dest = os.path.join(classes, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            if name.startswith('META-INF/services/') and os.path.exists(dest):
                with open(dest, 'ab') as f:
                    f.write(b'\n' + jar.read(name))
            elif not os.path.exists(dest):
                with open(dest, 'wb') as f:
                    f.write(jar.read(name))


def fix_xml(text, known):
    text = re.sub(r'<id\s+name=', '<item type="id" name=', text)
    unknown = lambda m: m.group(0) if m.group(1) in known else ''
    text = re.sub(r'\s+android:(\w+)="[^"]*"', unknown, text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*>.*?</item>', unknown, text, flags=re.S)
    text = re.sub(r'<attr\s+name="android:(\w+)"[^>]*/>', unknown, text)
    return text


def main():
    for d in (classes, res_root, gen):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    known = framework_attrs()
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(aars)):
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            names = z.namelist()
            for name in names:
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    unpack_jar(z.read(name))
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if not res:
                continue
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            out = os.path.join(res_root, aar[:-4])
            for name in res:
                dest = os.path.join(out, name)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                data = z.read(name)
                if name.endswith('.xml'):
                    data = fix_xml(data.decode('utf-8'), known).encode('utf-8')
                with open(dest, 'wb') as f:
                    f.write(data)
            res_dirs.append(os.path.join(out, 'res'))
            packages.append(package)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-J', gen, '-F', os.path.join(target, 'resources.ap_'), '-S', os.path.join(base, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, 'by/beldevan/tv/R.java'))
    config = os.path.join(target, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
        f.write('android_merged_resources=%s\n' % os.path.join(base, 'src/main/res'))
        f.write('android_merged_assets=%s\n' % os.path.join(base, 'src/main/assets'))
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_custom_package=by.beldevan.tv\n')


if __name__ == '__main__':
    sys.exit(main())
