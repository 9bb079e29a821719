/*
 * Supplies a fixed list of 55 two-letter language codes, with "en" first, through a no-argument
 * function object usable wherever a () -> Array<String> is expected.
 */
package language

/**
 * Implementing the function type lets callers write LanguageCodes() directly.
 */
object LanguageCodes : () -> Array<String> {
    /**
     * Each call builds a fresh array, so a caller that sorts or edits the result leaves later
     * calls unchanged.
     */
    override fun invoke(): Array<String> = arrayOf(
        "en",
        "af",
        "ca",
        "da",
        "nl",
        "fi",
        "fr",
        "de",
        "hu",
        "it",
        "no",
        "pl",
        "pt",
        "ro",
        "es",
        "sv",
        "tr",
        "sw",
        "sq",
        "hr",
        "cs",
        "et",
        "tl",
        "is",
        "id",
        "lv",
        "lt",
        "ms",
        "sr",
        "sk",
        "sl",
        "vi",
        "zh",
        "ar",
        "hy",
        "be",
        "bn",
        "bg",
        "el",
        "gu",
        "iw",
        "kn",
        "km",
        "lo",
        "mk",
        "ml",
        "ne",
        "fa",
        "pa",
        "ru",
        "ta",
        "te",
        "th",
        "uk",
        "yi",
    )
}
