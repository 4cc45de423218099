# Stand-in for the distribution's htmldoc.py: htmldoc.py INSTALLDIR PLATFORM
# Writes public_html/programs.html listing the programs of the platform's binaries folder, bin-PLATFORM.
import os
import sys

home, platform = sys.argv[1], sys.argv[2]
names = sorted(os.listdir(os.path.join(home, 'bin-' + platform)))
out = open(os.path.join(home, 'public_html', 'programs.html'), 'w')
out.write('<html><body><h1>Programs for %s</h1><ul>\n' % platform)
for name in names:
    out.write('<li>%s</li>\n' % name)
out.write('</ul></body></html>\n')
out.close()
print('listed %d programs for %s' % (len(names), platform))
