package pl.dortario.steps

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

// Język wybrany w aplikacji; pusty kod oznacza język systemu.
object Lang {
    private fun prefs(context: Context) = context.getSharedPreferences("lang", Context.MODE_PRIVATE)
    private fun code(context: Context) = prefs(context).getString("code", "")!!

    // Kontekst z językiem aplikacji; dla języka systemu sam kontekst bazowy.
    fun wrap(base: Context): Context {
        val code = code(base)
        if (code.isEmpty()) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(code))
        return base.createConfigurationContext(config)
    }

    fun label(context: Context): String {
        val at = context.resources.getStringArray(R.array.language_codes).indexOf(code(context))
        return context.resources.getStringArray(R.array.language_names)[maxOf(at, 0)]
    }

    // Następny język z listy, po ostatnim znów systemowy.
    fun next(context: Context) {
        val codes = context.resources.getStringArray(R.array.language_codes)
        prefs(context).edit().putString("code", codes[(codes.indexOf(code(context)) + 1) % codes.size]).apply()
    }
}
