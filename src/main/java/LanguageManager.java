public final class LanguageManager {
    // "en", "fr", "it", "de" or "es"
    public static String language = "en";

    private LanguageManager() {
    }

    public static void clear() {
        Localizer.strings = null;
    }

    public static void setLanguage(String code) {
        language = code;
    }
}
