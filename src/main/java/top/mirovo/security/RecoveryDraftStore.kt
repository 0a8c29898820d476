package top.mirovo.security

import android.content.Context

/**
 * Черновик формы восстановления/настройки (одна JSON-строка в SharedPreferences), чтобы
 * незавершённый ввод пережил перезапуск. Секреты (мнемоника, ключи) сюда не пишутся.
 */
object RecoveryDraftStore {
    private const val FILE = "pv_recovery_draft"
    private const val KEY = "draft"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun save(ctx: Context, json: String) { prefs(ctx).edit().putString(KEY, json).apply() }

    /** Null when no draft is saved. */
    fun load(ctx: Context): String? = prefs(ctx).getString(KEY, null)

    /** Called once a restore has succeeded: the draft is no longer needed. */
    fun clear(ctx: Context) { prefs(ctx).edit().remove(KEY).apply() }
}
