package be.telrara.core.i18n

import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * The texts of one language, French, Dutch or English, from `messages_<language>.properties`.
 * Arguments fill `%s` in the order given.
 */
class Tr(language: String) {
    /** The language used: the one asked for, or English when it has no texts. */
    val language: String = language.lowercase().takeIf { it in LANGUAGES } ?: FALLBACK

    private val messages = loaded.getOrPut(this.language) {
        Properties().apply {
            Tr::class.java.getResourceAsStream("messages_${this@Tr.language}.properties")!!
                .reader(Charsets.UTF_8).use(::load)
        }
    }

    /** The text of [key], or the key itself when it has none. */
    operator fun invoke(key: String, vararg args: Any?): String {
        val text = messages.getProperty(key) ?: return key
        return if (args.isEmpty()) text else String.format(Locale.ROOT, text, *args)
    }

    companion object {
        val LANGUAGES = listOf("fr", "nl", "en")
        private const val FALLBACK = "en"
        private val loaded = ConcurrentHashMap<String, Properties>()

        fun forLocale(languageTag: String): Tr = Tr(Locale.forLanguageTag(languageTag).language)
    }
}
