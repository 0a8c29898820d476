package top.mirovo.security

import android.content.Context

/**
 * Гейт среды исполнения перед кодом, который подписывает данные.
 *
 * Проверки, которые ОБЯЗАНЫ пройти:
 *  - [RootDetector] — устройство не рутовано;
 *  - [TamperDetector] — подпись APK не изменена;
 *  - нативный [NativeBridge.pvRootCheck] — не сообщает о руте и доступен.
 * Любое нарушение — [SigningGateException].
 *
 * Шлюз НЕ знает деталей подписи/ключей — только «дай ок или брось исключение».
 */
class SigningGate private constructor() {

    companion object {

        /**
         * Прогоняет гейт ПЕРЕД действием, которое подписывает.
         *
         * Любой сигнал → [SigningGateException] (блок). Исключение — DEBUG-сборка
         * (имя пакета оканчивается на `.debug`) с неизменённой подписью APK: там сигналы
         * логируются, но блокировки нет.
         *
         * @param context любой [Context] (нужен для [RootDetector] / [TamperDetector]).
         * @param where короткое имя места вызова для лога.
         * @throws SigningGateException если среда нечестна или не может быть проверена.
         */
        fun ensure(context: Context, where: String) {
            val reasons = ArrayList<String>()
            // Stays false whenever the tamper check reports a change, so the debug allowance below
            // can never cover a re-signed APK.
            var signatureIntact = false

            // Исключение любого из детекторов → fail-closed (блок).
            try {
                val root = RootDetector(context.applicationContext).check()
                if (root.isRooted) reasons.addAll(root.reasons)
            } catch (e: Exception) {
                PvLog.log("GATE", "$where: RootDetector недоступен — блок: ${e.message ?: "?"}")
                // Detector failures throw before the debug allowance is checked, so even a debug
                // build is blocked when a detector cannot run.
                throw SigningGateException(
                    "$where: среда не может быть проверена — подпись запрещена"
                )
            }
            try {
                val tamp = TamperDetector(context.applicationContext).check()
                signatureIntact = !tamp.isTampered
                if (tamp.isTampered) {
                    // Only the first 16 hex characters go into the reason. When hashing failed,
                    // this is the start of the error text instead.
                    reasons.add("apk-signature-mismatch(${tamp.signatureHash.take(16)}…)")
                }
            } catch (e: Exception) {
                PvLog.log("GATE", "$where: TamperDetector недоступен — блок: ${e.message ?: "?"}")
                throw SigningGateException(
                    "$where: подпись АПК не может быть проверена — подпись запрещена"
                )
            }

            // Нативный root-чек: >0 — битовая маска найденных признаков, <0 — нативка не ответила.
            var nativeRc = -1
            // Throwable rather than Exception, so an Error from a missing native library also
            // leaves -1, which blocks outside debug. Only 0 means clean.
            try {
                nativeRc = NativeBridge.pvRootCheck()
            } catch (t: Throwable) {
                // Не смогли дёрнуть нативку — остаётся -1.
            }
            if (nativeRc > 0) {
                // For example, rc 5 gives "native-root=0x5", meaning bits 1 and 4, so the su and
                // BusyBox hints are shown.
                reasons.add("native-root=0x${nativeRc.toString(16)}")
            } else if (nativeRc < 0) {
                reasons.add("native-root-unavailable")
            }

            if (reasons.isNotEmpty()) {
                // Same ".debug" suffix rule as TamperDetector.isDebugBuild.
                if (context.packageName.endsWith(".debug") && signatureIntact) {
                    PvLog.log(
                        "GATE",
                        "$where: рут/модификация в DEBUG-сборке — подпись разрешена (release был бы заблокирован): ${reasons.joinToString("; ")}"
                    )
                    return
                }

                val reasonText = reasons.joinToString("; ")
                PvLog.log("GATE", "$where: БЛОК — $reasonText")

                // Подсказки пользователю, что именно выключить.
                // Биты нативного rc: 1 — su, 2 — Magisk, 4 — BusyBox, 8 — SELinux.
                val nativeBits = if (nativeRc > 0) nativeRc else 0
                val ruleReasons = mutableListOf<String>()

                // Hints match the detectors' reason text, so renaming a reason string silently
                // drops its hint. The else-if adds each hint at most once.
                if (reasons.any { it.startsWith("su binary found") }) {
                    ruleReasons.add("root (su) — удалите root-доступ с устройства")
                } else if ((nativeBits and 1) != 0) {
                    ruleReasons.add("root (su) — удалите root-доступ с устройства")
                }

                if (reasonText.contains("/debug_ramdisk")) {
                    ruleReasons.add("выключите «Беспроводную отладку»: Настройки → Для разработчиков → Беспроводная отладка → ВЫКЛ, затем перезапустите приложение (на стоковом устройстве это не рут — самая частая причина блокировки)")
                }

                // Native bit 2 alone is not reported as Magisk when "/debug_ramdisk" was seen, but
                // an explicit "/sbin/.magisk" path still is.
                if (reasonText.contains("/sbin/.magisk") ||
                    ((nativeBits and 2) != 0 && !reasonText.contains("/debug_ramdisk"))
                ) {
                    ruleReasons.add("Magisk — удалите его полностью (не только скрывайте от приложения)")
                }

                if (reasons.any { it.contains("BusyBox") }) {
                    ruleReasons.add("BusyBox — удалите")
                } else if ((nativeBits and 4) != 0) {
                    ruleReasons.add("BusyBox — удалите")
                }

                if (reasons.any { it.contains("SELinux") }) {
                    ruleReasons.add("SELinux — включите Enforcing: Настройки → Для разработчиков → SELinux")
                } else if ((nativeBits and 8) != 0) {
                    ruleReasons.add("SELinux — включите Enforcing: Настройки → Для разработчиков → SELinux")
                }

                if (reasons.any { it.startsWith("apk-signature-mismatch") }) {
                    ruleReasons.add("установлен АПК с изменённой подписью — установите официальную сборку MiroVo")
                }

                val short = "Операция подписи заблокирована: обнаружен рут, модификация окружения или изменённая подпись АПК (гейт безопасности)."
                // With no matching hint the message ends after the generic sentence and the manual
                // reference.
                val suffix = if (ruleReasons.isEmpty()) "" else " Что выключить: ${ruleReasons.joinToString("; ")}."
                throw SigningGateException(
                    "$short$suffix Подробности — в мануале «Защита APK от root-доступа»."
                )
            }
            PvLog.log("GATE", "$where: гейт среды пройден")
        }
    }
}
