#!/bin/sh
# Stand-in for the external DICOM structured report renderer that XDSIInterceptStreamHandler starts (pgrNamePath):
# writes an HTML page with the readable text of the report.  Usage: sr-render.sh <report.dcm> <report.html>
[ -r "$1" ] || exit 1
{
  echo '<html><head><meta charset="utf-8"><title>Structured report</title></head><body><pre>'
  tr -c '[:print:]' '\n' < "$1" | grep -E '.{4,}' | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'
  echo '</pre></body></html>'
} > "$2"
