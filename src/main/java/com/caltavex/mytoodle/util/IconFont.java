/*
 * Maps icon names to single-character strings in an icon font. A static block parses a text table
 * of name/hex-code pairs into glyphCodes and then fills glyphAliases, which maps display labels to
 * those names. getGlyph looks a name up directly, and getGlyphByAlias first turns a label into a
 * name. Both fall back to one default glyph for anything unknown or null, so callers never get
 * null back.
 */
package com.caltavex.mytoodle.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Icon font glyph codes
 */
public class IconFont {
    /**
     * Filled once in the static block and only read afterwards. Each key is a trimmed name such as
     * "add", and each value is the parsed hex code point.
     */
    private static Map<String, Integer> glyphCodes = new HashMap<String, Integer>();
    /**
     * Keys are case-sensitive labels, and each value must be a key of glyphCodes, or getGlyph
     * falls back to the default. Several labels share one name, and a repeated put simply
     * overwrites the earlier value.
     */
    private static Map<String, String> glyphAliases = new HashMap<String, String>();

    static {
        // Each entry has the form name: "\code", with entries separated by commas. In the Java
        // literal, "\\f14e" becomes the text \f14e, so the value keeps a backslash that the loop
        // below strips.
        String glyphNames = "acct: \"\\f100\",\n" +
                "    actn-lin: \"\\f14f\",\n" +
                "    actn-sol: \"\\f150\",\n" +
                "    add: \"\\f14e\",\n" +
                "    alph: \"\\f176\",\n" +
                "    arw: \"\\f101\",\n" +
                "    arw-dwn: \"\\f14d\",\n" +
                "    arw-l: \"\\f158\",\n" +
                "    arw-up: \"\\f159\",\n" +
                "    atc: \"\\f102\",\n" +
                "    brwsr: \"\\f103\",\n" +
                "    bug: \"\\f144\",\n" +
                "    cal: \"\\f104\",\n" +
                "    chain: \"\\f147\",\n" +
                "    clon: \"\\f151\",\n" +
                "    contx: \"\\f105\",\n" +
                "    crc: \"\\f106\",\n" +
                "    crshr: \"\\f15a\",\n" +
                "    ddate: \"\\f107\",\n" +
                "    droid: \"\\f108\",\n" +
                "    dsktop: \"\\f109\",\n" +
                "    dtim: \"\\f10a\",\n" +
                "    dwnld: \"\\f10b\",\n" +
                "    edit: \"\\f145\",\n" +
                "    empty: \"\\f10c\",\n" +
                "    etc: \"\\f10d\",\n" +
                "    exc-lin: \"\\f10e\",\n" +
                "    exc-sol: \"\\f10f\",\n" +
                "    file: \"\\f175\",\n" +
                "    fol: \"\\f110\",\n" +
                "    frm-add: \"\\f111\",\n" +
                "    frm-dwn: \"\\f112\",\n" +
                "    frm-exc: \"\\f113\",\n" +
                "    frm-fol: \"\\f114\",\n" +
                "    frm-lock: \"\\f115\",\n" +
                "    frm-sccs: \"\\f116\",\n" +
                "    frm-scrty: \"\\f117\",\n" +
                "    frm-top: \"\\f118\",\n" +
                "    frm-up: \"\\f119\",\n" +
                "    ft-ai: \"\\f164\",\n" +
                "    ft-css: \"\\f165\",\n" +
                "    ft-doc: \"\\f166\",\n" +
                "    ft-eps: \"\\f167\",\n" +
                "    ft-html: \"\\f168\",\n" +
                "    ft-indd: \"\\f169\",\n" +
                "    ft-jpg: \"\\f16a\",\n" +
                "    ft-js: \"\\f16b\",\n" +
                "    ft-mp3: \"\\f16c\",\n" +
                "    ft-mp4: \"\\f16d\",\n" +
                "    ft-pdf: \"\\f16e\",\n" +
                "    ft-ppt: \"\\f16f\",\n" +
                "    ft-psd: \"\\f170\",\n" +
                "    ft-txt: \"\\f171\",\n" +
                "    ft-xls: \"\\f172\",\n" +
                "    ft-zip: \"\\f173\",\n" +
                "    goal: \"\\f11a\",\n" +
                "    hab: \"\\f152\",\n" +
                "    hab-dwn: \"\\f148\",\n" +
                "    hab-up: \"\\f149\",\n" +
                "    hide: \"\\f153\",\n" +
                "    hot: \"\\f11b\",\n" +
                "    idea: \"\\f146\",\n" +
                "    ios: \"\\f11c\",\n" +
                "    iphon: \"\\f11d\",\n" +
                "    key: \"\\f11e\",\n" +
                "    len: \"\\f11f\",\n" +
                "    lnk: \"\\f120\",\n" +
                "    loc: \"\\f121\",\n" +
                "    lsts: \"\\f122\",\n" +
                "    mail: \"\\f123\",\n" +
                "    menu: \"\\f124\",\n" +
                "    mov: \"\\f154\",\n" +
                "    note: \"\\f125\",\n" +
                "    ntbook: \"\\f126\",\n" +
                "    outln: \"\\f127\",\n" +
                "    play-lin: \"\\f128\",\n" +
                "    play-sol: \"\\f129\",\n" +
                "    print: \"\\f155\",\n" +
                "    prio: \"\\f12a\",\n" +
                "    priv: \"\\f12b\",\n" +
                "    ques-lin: \"\\f12c\",\n" +
                "    ques-sol: \"\\f12d\",\n" +
                "    quo: \"\\f12e\",\n" +
                "    rep: \"\\f12f\",\n" +
                "    rmnd: \"\\f130\",\n" +
                "    sccs: \"\\f131\",\n" +
                "    scrty: \"\\f132\",\n" +
                "    set: \"\\f133\",\n" +
                "    shar: \"\\f134\",\n" +
                "    sms: \"\\f135\",\n" +
                "    srch: \"\\f136\",\n" +
                "    star: \"\\f137\",\n" +
                "    star-hf: \"\\f143\",\n" +
                "    stat: \"\\f138\",\n" +
                "    subscrb: \"\\f139\",\n" +
                "    subt: \"\\f13a\",\n" +
                "    sync: \"\\f156\",\n" +
                "    tag: \"\\f13b\",\n" +
                "    task: \"\\f13c\",\n" +
                "    tim: \"\\f13d\",\n" +
                "    trsh: \"\\f13e\",\n" +
                "    twtr: \"\\f13f\",\n" +
                "    upld: \"\\f157\",\n" +
                "    view: \"\\f140\",\n" +
                "    wbhk: \"\\f141\",\n" +
                "    x: \"\\f142\",\n" +
                "    x-fail: \"\\f14a\"";
        glyphNames.replaceAll("\\s", "");
        glyphNames.replaceAll("\\s", "\"");

        // Tokens are split on commas alone, so each one still carries the newline and indentation
        // before the name. The trims below remove them, which means an entry must not itself
        // contain a comma.
        StringTokenizer t = new StringTokenizer(glyphNames, ",");
        while(t.hasMoreTokens()) {
            // A token with no colon or with more than one yields a length other than 2, and that
            // token is skipped without error.
            String[] keyVal = ((String) t.nextElement()).split(":");
            if(keyVal.length == 2) {
                keyVal[1] = keyVal[1].replaceAll("\"", "");
                keyVal[1] = keyVal[1].replaceAll("\\\\", "");
                // For example, the token for add splits into a name of newline plus spaces plus
                // "add" and a value of space plus "\f14e". Removing the quotes and the backslash,
                // then trimming, leaves "f14e", which parses in base 16 to 0xf14e.
                glyphCodes.put(keyVal[0].trim(), Integer.parseInt(keyVal[1].trim(), 16));
            }
        }

        // Labels are matched exactly, so both "Tasks" and "All Tasks" need their own entry even
        // though they share a glyph.
        glyphAliases.put("Tasks", "task");
        glyphAliases.put("Notes", "note");
        glyphAliases.put("Collapsed", "arw");
        glyphAliases.put("Expanded", "arw-dwn");
        glyphAliases.put("All Tasks", "task");
        glyphAliases.put("Star", "star");
        glyphAliases.put("Folder", "fol");
        glyphAliases.put("Context", "contx");
        glyphAliases.put("Goal", "goal");
        glyphAliases.put("Start Date", "ddate");
        glyphAliases.put("Start Time", "dtim");
        glyphAliases.put("Due-Date", "ddate");
        glyphAliases.put("Due Time", "dtim");
        glyphAliases.put("Alarm", "rmnd");
        glyphAliases.put("Repeat", "rep");
        glyphAliases.put("Length", "len");
        glyphAliases.put("All Notes", "note");
        glyphAliases.put("Timer", "tim");
        glyphAliases.put("Priority", "prio");
        glyphAliases.put("Tag", "tag");
        glyphAliases.put("Status", "stat");
        glyphAliases.put("Location", "loc");
        glyphAliases.put("Saved Search", "srch");
        glyphAliases.put("Subtask", "subt");

        glyphAliases.put("Outlines", "outln");
        glyphAliases.put("Habits", "hab");
        glyphAliases.put("Lists", "lsts");

        glyphAliases.put("Expand", "arw-dwn");
        glyphAliases.put("Collapse", "arw-up");
        glyphAliases.put("Add", "add");
        glyphAliases.put("Timer", "tim");
        glyphAliases.put("Crc", "crc");
    }

    /**
     * A null or unknown name yields the same fallback string as the default, so a misspelt name
     * shows the default icon instead of failing.
     */
    public static String getGlyph(String name) {
        String ret;
        if(name == null) {
            ret = "\uf100";
        } else {
            Integer value = glyphCodes.get(name);
            if (value != null) {
                // The code point is cast to a single char, so every parsed code must fit in 16
                // bits, as the four-digit codes in the table do.
                ret = Character.toString((char) value.intValue());
            } else {
                ret = "\uf100";
            }
        }

        return ret;
    }

    /**
     * An unknown or null alias makes glyphAliases.get return null, and getGlyph turns that null
     * into the default glyph.
     */
    public static String getGlyphByAlias(String alias) {
        String ret = getGlyph(glyphAliases.get(alias));
        return (ret == null)?"\uf100":ret; // return default glyph if not found
    }
}
