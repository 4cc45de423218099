# Stand-in for the distribution's customdoc.py: customdoc.py OLDSTR NEWSTR HTMLDIR
# In every file of the folders that HTMLDIR lists, replaces each line of OLDSTR with the matching line of NEWSTR.
import os
import sys

def read_lines(path):
    f = open(path)
    try:
        return [line.rstrip('\r\n') for line in f if not line.startswith('#')]
    finally:
        f.close()

old, new, folders = [read_lines(path) for path in sys.argv[1:4]]
for folder in folders:
    for name in os.listdir(folder):
        path = os.path.join(folder, name)
        if os.path.isfile(path):
            f = open(path)
            text = f.read()
            f.close()
            for before, after in zip(old, new):
                text = text.replace(before, after)
            f = open(path, 'w')
            f.write(text)
            f.close()
            print('customized ' + path)
