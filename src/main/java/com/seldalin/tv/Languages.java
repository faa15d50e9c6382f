/*
 * Reduces a raw language tag to a bare code, then finds its table row to give a canonical
 * two-letter code or an English name. All three lookups normalize first. Codes not in the table
 * fall back to a form built from the code itself. isOneOf compares short codes on both sides, so
 * different spellings of one language match.
 */
package com.seldalin.tv;

import java.util.Locale;

/**
 * Maps ISO-639-1 and ISO-639-2 language codes (optionally with a region suffix)
 * to a single upper-case two-letter form and an English display name.
 */
final class Languages {
    /**
     * Rows are {three-letter code, two-letter code, English name}. Languages with two three-letter
     * forms have two rows. Scans stop at the first matching row.
     */
    private static final String[][] TABLE = {
            {"eng", "en", "English"}, {"fra", "fr", "French"}, {"fre", "fr", "French"},
            {"spa", "es", "Spanish"}, {"deu", "de", "German"}, {"ger", "de", "German"},
            {"ita", "it", "Italian"}, {"por", "pt", "Portuguese"},
            {"hin", "hi", "Hindi"}, {"tam", "ta", "Tamil"}, {"tel", "te", "Telugu"},
            {"mal", "ml", "Malayalam"}, {"ben", "bn", "Bengali"},
            {"pan", "pa", "Punjabi"}, {"urd", "ur", "Urdu"}, {"mar", "mr", "Marathi"},
            {"kan", "kn", "Kannada"}, {"guj", "gu", "Gujarati"},
            {"rus", "ru", "Russian"}, {"ukr", "uk", "Ukrainian"},
            {"ara", "ar", "Arabic"}, {"tur", "tr", "Turkish"},
            {"ind", "id", "Indonesian"}, {"msa", "ms", "Malay"},
            {"zho", "zh", "Chinese"}, {"chi", "zh", "Chinese"},
            {"jpn", "ja", "Japanese"}, {"kor", "ko", "Korean"},
            {"nld", "nl", "Dutch"}, {"dut", "nl", "Dutch"},
            {"pol", "pl", "Polish"}, {"swe", "sv", "Swedish"},
            {"nor", "no", "Norwegian"}, {"dan", "da", "Danish"},
            {"fin", "fi", "Finnish"}, {"ell", "el", "Greek"}, {"gre", "el", "Greek"},
            {"heb", "he", "Hebrew"}, {"fas", "fa", "Persian"}, {"per", "fa", "Persian"},
            {"vie", "vi", "Vietnamese"}, {"tha", "th", "Thai"},
            {"ron", "ro", "Romanian"}, {"rum", "ro", "Romanian"},
            {"hun", "hu", "Hungarian"}, {"ces", "cs", "Czech"}, {"cze", "cs", "Czech"},
            {"bul", "bg", "Bulgarian"}, {"srp", "sr", "Serbian"}, {"hrv", "hr", "Croatian"},
            {"tgl", "tl", "Filipino"}, {"fil", "tl", "Filipino"},
            {"cat", "ca", "Catalan"}, {"amh", "am", "Amharic"},
            {"swa", "sw", "Swahili"}
    };

    private Languages() {}

    static String shortCode(String raw) {
        String code = normalize(raw);
        if (code.isEmpty()) return "";
        for (String[] language : TABLE) {
            if (language[0].equals(code) || language[1].equals(code)) {
                // Example: "fre-CA" normalizes to "fre", matches the French row and returns "FR".
                return language[1].toUpperCase(Locale.ROOT);
            }
        }
        // Unknown three-letter codes keep their first two letters, so "xyz" gives "XY".
        if (code.length() > 2) return code.substring(0, 2).toUpperCase(Locale.ROOT);
        return code.toUpperCase(Locale.ROOT);
    }

    static String name(String raw) {
        String code = normalize(raw);
        if (code.isEmpty()) return "";
        for (String[] language : TABLE) {
            if (language[0].equals(code) || language[1].equals(code)) return language[2];
        }
        return code.toUpperCase(Locale.ROOT);
    }

    static boolean isOneOf(String language, Iterable<String> preferences) {
        String code = shortCode(language);
        // A missing or unparsable language, or a null preference list, counts as a match, so such
        // a language is never filtered out.
        if (code.isEmpty() || preferences == null) return true;
        for (String preference : preferences) {
            if (code.equals(shortCode(preference))) return true;
        }
        return false;
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        // Region suffixes are cut at the first hyphen, or at the first underscore if there is no
        // hyphen, so "pt_BR" becomes "pt". A separator at position 0 is not cut, so that result
        // fails the pattern. Anything but two or three letters, such as "english", yields the
        // empty string.
        String code = raw.trim().toLowerCase(Locale.ROOT);
        int separator = code.indexOf('-');
        if (separator < 0) separator = code.indexOf('_');
        if (separator > 0) code = code.substring(0, separator);
        return code.matches("[a-z]{2,3}") ? code : "";
    }
}
