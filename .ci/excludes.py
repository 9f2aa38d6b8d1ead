#!/usr/bin/env python3
"""Recomputes the <excludes> of 001_lordeTia/pom.xml: compiles every 001 source (plus stubs/*) with javac
and excludes the first-commit files with errors, repeating until the rest compiles.
Usage: python3 .ci/excludes.py [REPO]   (REPO defaults to cwd)
New (non-first-commit) files that fail are excluded too, with a warning (those failing in round 1 have errors of
their own: see target-javac-errors.txt); with --strict it lists them and exits 1 instead."""
import os, re, subprocess, sys, glob, tempfile
strict = '--strict' in sys.argv
args = [a for a in sys.argv[1:] if a != '--strict']
repo = os.path.abspath(args[0] if args else '.')
os.chdir(repo)
JAVA_HOME = '/usr/lib/jvm/temurin-25-jdk-amd64'
FIRST = '2c7b68d349798641c2d9327ca01aee82bb1717ae'
first = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', FIRST, '001_lordeTia/src/main/java'],
                           capture_output=True, text=True, check=True).stdout.split())
pom = '001_lordeTia/pom.xml'
# classpath: regenerate when the pom is newer than the cached file
cpfile = os.path.join(repo, 'target-cp.txt')
STUBS = ('awf', 'license-manager', 'spring-velocity', 'lbmq')
poms = [pom, 'pom.xml'] + ['stubs/%s/pom.xml' % m for m in STUBS]
if not os.path.exists(cpfile) or os.path.getmtime(cpfile) < max(os.path.getmtime(p) for p in poms):
    env = dict(os.environ, JAVA_HOME=JAVA_HOME)
    # the stub modules' poms must be in the local repository for their dependencies to resolve
    subprocess.run(['mvn', '-q', '-B', 'install', '-DskipTests', '-Dmaven.main.skip', '-N'], env=env)
    subprocess.run(['mvn', '-q', '-B', 'install', '-DskipTests', '-Dmaven.main.skip',
                    '-pl', ','.join('stubs/' + m for m in STUBS)], env=env)
    # stub modules must not be required from the repo: resolve 001's external deps only
    r = subprocess.run(['mvn', '-q', '-B', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpfile,
                        '-Dmdep.excludeGroupIds=com.lordeTia,com.aspectworks', '-Dmdep.includeScope=compile', '-pl', '001_lordeTia'],
                       env=env, capture_output=True, text=True)
    if r.returncode:
        r = subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpfile,
                            '-Dmdep.excludeGroupIds=com.lordeTia,com.aspectworks', '-Dmdep.includeScope=compile', '-pl', '001_lordeTia'],
                           env=env, capture_output=True, text=True)
    if r.returncode:
        print(r.stdout[-3000:], r.stderr[-3000:]); sys.exit(2)
cp = open(cpfile).read().strip()
lombok = glob.glob(os.path.expanduser('~/.m2/repository/org/projectlombok/lombok/1.18.48/*.jar'))[0]
own = sorted(p for p in glob.glob('001_lordeTia/src/main/java/**/*.java', recursive=True))
stubs = sorted(p for m in STUBS
               for p in glob.glob('stubs/%s/src/main/java/**/*.java' % m, recursive=True))
excluded = set()
out = tempfile.mkdtemp()
rounds = 0
while True:
    rounds += 1
    srcs = [p for p in own if p not in excluded] + stubs
    with open(os.path.join(out, 'args'), 'w') as f:
        f.write('\n'.join('"%s"' % s for s in srcs))
    r = subprocess.run([JAVA_HOME + '/bin/javac', '-J-Xmx4g', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
                        '-parameters', '-proc:full', '-processorpath', lombok, '-implicit:none',
                        '-d', os.path.join(out, 'classes'), '-cp', cp, '@' + os.path.join(out, 'args')],
                       capture_output=True, text=True)
    errs = set()
    for line in (r.stdout + r.stderr).splitlines():
        m = re.match(r'^(\S+\.java):\d+: error:', line)
        if m:
            errs.add(os.path.relpath(m.group(1), repo) if os.path.isabs(m.group(1)) else m.group(1))
    if r.returncode == 0:
        break
    # an annotation whose value does not type-check stops annotation processing (Lombok) for the
    # whole compilation, which makes every Lombok user fail: exclude such files alone first
    blocking = set()
    for line in (r.stdout + r.stderr).splitlines():
        m = re.match(r'^(\S+\.java):\d+: error: incompatible types: Class<', line)
        if m:
            blocking.add(os.path.relpath(m.group(1), repo) if os.path.isabs(m.group(1)) else m.group(1))
    if blocking & first:
        errs = blocking
    if not errs:
        print(r.stdout[-5000:], r.stderr[-5000:]); sys.exit(2)
    open(os.path.join(repo, 'target-javac-round%d.txt' % rounds), 'w').write(r.stdout + r.stderr)
    bad_new = sorted(e for e in errs if e not in first)
    new_first = sorted(e for e in errs if e in first)
    print('round %d: %d files with errors (%d not first-commit)' % (rounds, len(errs), len(bad_new)), flush=True)
    if bad_new and (strict or rounds == 1):
        log = os.path.join(repo, 'target-javac-errors.txt')
        open(log, 'w').write(r.stdout + r.stderr)
        print('NON-first-commit files fail to compile (see %s):' % log); print('\n'.join(bad_new))
        if strict:
            sys.exit(1)
    if bad_new:
        print('  excluding, for now, new files that fail: ' + ' '.join(bad_new), flush=True)
        excluded |= set(bad_new)
    excluded |= set(new_first)
rel = sorted(os.path.relpath(p, '001_lordeTia/src/main/java') for p in excluded)
waiting = sorted(p for p in excluded if p not in first)
if waiting:
    print('WARNING: %d new files are excluded because what they need is still excluded:' % len(waiting))
    print('\n'.join(waiting))
text = open(pom).read()
block = '\n'.join('            <exclude>%s</exclude>' % p for p in rel)
text = re.sub(r'(<!-- EXCLUDES BEGIN[^\n]*-->\n).*?(<!-- EXCLUDES END -->)',
              lambda m: m.group(1) + (block + '\n' if block else '') + m.group(2), text, flags=re.S)
open(pom, 'w').write(text)
print('excluded %d of %d first-commit files (%d rounds)' % (len(rel), len(first), rounds))
