package com.zenvatia.whatsfake.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fonts the device has: each named font family of the system font configuration
 * (/system/etc/fonts.xml) with the file of its first font under /system/fonts.
 */
public class StatusEntryStore {

    private static final String FONTS_CONFIG = "/system/etc/fonts.xml";
    private static final String FONTS_DIR = "/system/fonts";

    public static class StatusEntry {
        public String fontName;
        public String filePath;
    }

    /**
     * Null when the configuration cannot be read.
     */
    public static List<StatusEntry> getEntries() {
        try (InputStream in = new FileInputStream(FONTS_CONFIG)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            List<StatusEntry> entries = new ArrayList<>();
            StatusEntry entry = null;
            // The font branch calls next() itself to reach the text, and the loop's next() then
            // moves past that text.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "family".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    // Reset at every family tag, so fonts of an unnamed family never attach to the
                    // previous named one.
                    entry = null;
                    if (name != null) {
                        entry = new StatusEntry();
                        entry.fontName = name;
                    }
                } else if (event == XmlPullParser.START_TAG && "font".equals(parser.getName())
                        && entry != null && entry.filePath == null && parser.next() == XmlPullParser.TEXT) {
                    // the file name is the text before any axis tags inside the font tag
                    entry.filePath = new File(FONTS_DIR, parser.getText().trim()).getAbsolutePath();
                    // Added only at the family's first font. A named family with no font text is
                    // left out, and each family appears at most once.
                    entries.add(entry);
                }
            }
            // Empty when no named family has a font file name.
            return entries;
        } catch (Exception e) {
            // Any read or parse error drops the entries gathered so far.
            e.printStackTrace();
            return null;
        }
    }
}
