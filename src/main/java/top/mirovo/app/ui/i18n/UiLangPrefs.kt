package top.mirovo.app.ui.i18n

import android.content.Context

object UiLangPrefs {
    private const val PREFS = "pv_ui_lang"
    private const val KEY = "code"
    private const val KEY_CODE = "setup_code"

    fun get(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun set(ctx: Context, code: String?) {
        // A null code removes the key; apply writes asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, code).apply()
    }

    fun getCode(ctx: Context): Int {
        // -1 marks no stored value; any stored value of 0 or more wins over the language-derived
        // one.
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CODE, -1)
        if (stored >= 0) return stored
        return if (get(ctx) == "ru") 10 else 0
    }

    fun setCode(ctx: Context, code: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_CODE, code).apply()
    }
}
