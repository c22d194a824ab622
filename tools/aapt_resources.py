#!/usr/bin/env python3
"""Android build step of the Maven build (there is no Android Gradle plugin or SDK here).

Usage: aapt_resources.py <project dir> <target dir>, after maven-dependency-plugin has listed the
aars in <target>/aar/main.txt and test.txt. It
- puts each aar's classes beside the app's (main aars into classes/, test-only ones into
  test-classes/), so that they are on Maven's compile and test classpaths;
- packs the app's res and assets with the aars' res into <target>/resources.ap_ with Debian's
  aapt, against Debian's framework-res.apk, and writes R.java for every library package into
  <target>/generated-sources/aapt (the app keeps its own src/main/java/.../R.java, whose ids
  res/values/public.xml pins);
- writes Robolectric's test config, which points at the manifest and that resource apk.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.nordenor.wispasurvey'
LSTAR = 0x0101055c  # android:lStar (API 31), which aapt 1 does not know


def aar_list(target, name):
    text = open(os.path.join(target, 'aar', name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, into, classes_dir):
    """Unzips the aar once, and its classes.jar (and libs/*.jar) into classes_dir."""
    stamp = os.path.join(into, '.unpacked')
    if os.path.exists(stamp) and os.path.isdir(classes_dir) and os.listdir(classes_dir):
        return
    shutil.rmtree(into, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    jars = [os.path.join(into, 'classes.jar')]
    libs = os.path.join(into, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/MANIFEST')])
    open(stamp, 'w').close()


def rewrite_res(src, dst):
    """Copies an aar's res, rewritten into what aapt 1 accepts."""
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    for folder, _, files in os.walk(dst):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr name="android:lStar"\s*/>', '', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def put_back_lstar(r_java):
    """Puts android:lStar back into ColorStateListItem, where core's code reads it."""
    text = open(r_java).read()
    m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        return
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    at = sum(1 for i in ids if i < LSTAR)
    ids.insert(at, LSTAR)
    text = text.replace(m.group(0), 'public static final int[] ColorStateListItem = {\n            '
                        + ', '.join('0x%08x' % i for i in ids) + '\n        };')

    def shift(mm):
        index = int(mm.group(2))
        return mm.group(1) + str(index + 1 if index >= at else index) + ';'
    text = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);', shift, text)
    text = text.replace('public static final int ColorStateListItem_alpha',
                        'public static final int ColorStateListItem_android_lStar = %d;\n'
                        '        public static final int ColorStateListItem_alpha' % at, 1)
    open(r_java, 'w').write(text)


def main():
    project, target = sys.argv[1], sys.argv[2]
    main_aars = aar_list(target, 'main.txt')
    test_aars = [a for a in aar_list(target, 'test.txt') if a not in main_aars]
    res_dirs, packages = [], []
    for aars, classes in ((main_aars, 'classes'), (test_aars, 'test-classes')):
        for aar in aars:
            name = os.path.basename(aar)[:-len('.aar')]
            into = os.path.join(target, 'aar', name)
            unpack(aar, into, os.path.join(target, classes))
            manifest = open(os.path.join(into, 'AndroidManifest.xml'), encoding='utf-8').read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = os.path.join(into, 'res')
            if package not in packages:
                packages.append(package)
            if os.path.isdir(res) and os.listdir(res):
                fixed = os.path.join(target, 'aar-res', name)
                rewrite_res(res, fixed)
                res_dirs.append(fixed)

    gen = os.path.join(target, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(project, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-S', os.path.join(project, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', apk,
            '-A', os.path.join(project, 'src', 'main', 'assets')]
    subprocess.run(cmd, check=True)
    # the app's own R.java (src/main/java) is the one compiled
    os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))
    for folder, _, files in os.walk(gen):
        if 'R.java' in files:
            put_back_lstar(os.path.join(folder, 'R.java'))

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, APP_PACKAGE))


if __name__ == '__main__':
    main()
