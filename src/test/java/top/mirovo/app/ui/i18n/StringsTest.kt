/*
 * Checks that Strings.forLang picks and caches a language table, and that the English and Russian
 * templates carry the placeholders that callers fill with String.format or with plain text
 * replacement.
 */
package top.mirovo.app.ui.i18n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StringsTest {

    @Test
    fun forLangGivesEnglishForEnAndRussianForRuAndUnknownCodes() {
        val en = Strings.forLang("en")
        val ru = Strings.forLang("ru")
        assertEquals("Cancel", en.cancel)
        assertEquals("Отмена", ru.cancel)
        // Any code other than "en" falls back to the Russian table, and repeated calls return the
        // same instance.
        assertSame(ru, Strings.forLang("de"))
        assertSame(en, Strings.forLang("en"))
        assertNotEquals(en.sessionWarnTitle, ru.sessionWarnTitle)
    }

    @Test
    fun formatAndReplaceTemplatesFill() {
        for (s in listOf(Strings.forLang("en"), Strings.forLang("ru"))) {
            assertTrue(String.format(s.sessionWarnSecs, 5).contains("5"))
            val row = String.format(s.hbEntry, 3, 1234567L, "2025-01-02")
            assertTrue(row.contains("3") && row.contains("1234567") && row.contains("2025-01-02"))
            // planAllowed uses named braces, so it is filled by replace rather than String.format,
            // and no brace may remain afterwards.
            val plan = s.planAllowed.replace("{seconds}", "172800").replace("{days}", "2")
            assertTrue(plan.contains("172800") && !plan.contains("{"))
            val sweep = s.rescueK2SweepProgress.replace("%t", "abc…").replace("%d", "7")
            assertTrue(sweep.contains("abc…") && sweep.contains("7") && !sweep.contains("%"))
            // replaceFirst fills the two %s in order, and the amount must come before the count in
            // the result.
            val track = s.depositTrackItem.replaceFirst("%s", "1.5000").replaceFirst("%s", "4")
            assertTrue(track.indexOf("1.5000") < track.indexOf("4") && !track.contains("%"))
        }
    }
}
