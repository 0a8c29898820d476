/*
 * Gathers root, tamper, debugger and debuggable-build signals into one SecurityStatus that gates
 * signing, balance and history viewing, and storage decryption. fullCheck runs fresh detectors on
 * every call and records a warning string plus a BlockTrigger for each signal found. It then picks
 * a level: a tampered APK yields LOCKED, any other signal yields READ_ONLY, and no signal yields
 * FULL. For READ_ONLY, the primary trigger is recovered from the warning strings by
 * BlockTrigger.fromWarnings, so the warning texts written in fullCheck and the patterns matched
 * there must stay in step.
 */
package top.mirovo.security

import android.content.Context

/**
 * Центральный координатор безопасности.
 *
 * Принцип: БЛОКИРУЕМ разумно, а не всё подряд.
 * Просмотр баланса и истории доступен, пока APK не изменён (не подписывает — не рискует).
 * Signing блокируем при любой угрозе.
 * App НЕ закрывается принудительно.
 */
class SecurityManager(private val context: Context) {

    /**
     * Only fullCheck picks a level, and each level fixes the can* flags: FULL sets all of them
     * true, READ_ONLY clears only canSign, and LOCKED clears all.
     */
    enum class SecurityLevel {
        FULL,       // Все операции разрешены
        READ_ONLY,  // Signing заблокирован, всё остальное доступно
        LOCKED      // APK изменён; все операции заблокированы
    }

    // Конкретный триггер блокировки
    enum class BlockTrigger(val userMessage: String, val technicalName: String) {
        /**
         * userMessage reaches the user through SecurityStatus.userMessage when this is the primary
         * trigger, and technicalName through technicalTrigger.
         */
        APK_SIGNATURE_MISMATCH(
            userMessage = "Подпись приложения изменена. Возможно, APK был модифицирован. Переустановите из официального источника.",
            technicalName = "TAMPER_DETECTED_SIGNATURE"
        ),
        ROOT_DETECTED(
            userMessage = "Обнаружен root-доступ. Signing заблокирован для защиты ключей. Просмотр доступен в режиме только для чтения.",
            technicalName = "ROOT_DEVICE"
        ),
        DEBUGGER_ATTACHED(
            userMessage = "Обнаружен подключённый отладчик. Signing заблокирован.",
            technicalName = "DEBUGGER_ACTIVE"
        ),
        DEBUGGABLE_BUILD(
            userMessage = "Запущена отладочная сборка. Signing заблокирован. Используйте release-сборку.",
            technicalName = "DEBUG_BUILD"
        ),
        MULTIPLE_ISSUES(
            userMessage = "Обнаружено несколько проблем безопасности. Signing заблокирован.",
            technicalName = "MULTIPLE_SECURITY_ISSUES"
        ),
        /**
         * Primary trigger for FULL, and what fromWarnings returns for an empty list.
         */
        NONE(
            userMessage = "Нет проблем безопасности.",
            technicalName = "OK"
        );

        companion object {
            // Триггер, используемый для уровня LOCKED
            val LOCKED_TRIGGER: BlockTrigger = APK_SIGNATURE_MISMATCH

            /**
             * Matches warning texts by prefix or exact equality in a fixed priority, and the first
             * match wins. For example, ["Root: su", "Debugger attached"] gives ROOT_DETECTED, not
             * MULTIPLE_ISSUES. MULTIPLE_ISSUES results only when the list is non-empty and no
             * entry matches any pattern.
             */
            fun fromWarnings(warnings: List<String>): BlockTrigger {
                if (warnings.isEmpty()) return NONE
                return when {
                    // The order of these branches is the priority order: tamper, then root, then
                    // debugger, then debuggable build.
                    warnings.any { it.startsWith("APK tampered") } -> APK_SIGNATURE_MISMATCH
                    warnings.any { it.startsWith("Root") } -> ROOT_DETECTED
                    warnings.any { it == "Debugger attached" } -> DEBUGGER_ATTACHED
                    warnings.any { it == "Debuggable build" } -> DEBUGGABLE_BUILD
                    else -> MULTIPLE_ISSUES
                }
            }
        }
    }

    /** Результат полной проверки безопасности */
    data class SecurityStatus(
        val level: SecurityLevel,
        val canSign: Boolean,
        val canViewBalance: Boolean,
        val canViewHistory: Boolean,
        val canDecryptStorage: Boolean,
        val warnings: List<String>,
        val primaryTrigger: BlockTrigger,        // главный триггер блокировки
        val allTriggers: List<BlockTrigger>      // все обнаруженные триггеры
    ) {
        /** Читаемое сообщение для пользователя */
        val userMessage: String get() = when (level) {
            // FULL uses a fixed text, while READ_ONLY and LOCKED both forward the primary
            // trigger's message.
            SecurityLevel.FULL      -> "Безопасность подтверждена"
            SecurityLevel.READ_ONLY -> primaryTrigger.userMessage
            SecurityLevel.LOCKED    -> primaryTrigger.userMessage
        }

        /** Технический идентификатор главного триггера */
        val technicalTrigger: String get() = primaryTrigger.technicalName
    }

    /**
     * Runs all four checks on every call with nothing cached. Detections are appended in the fixed
     * order root, tamper, debugger, debuggable, so warnings and allTriggers line up index by
     * index.
     */
    fun fullCheck(): SecurityStatus {
        val rootStatus = RootDetector(context).check()
        val tamperStatus = TamperDetector(context).check()
        val debuggerDetected = AntiDebug.isDebuggerAttached()
        val debuggableBuild = AntiDebug.isDebuggable(context)

        val warnings = mutableListOf<String>()
        val triggers = mutableListOf<BlockTrigger>()

        if (rootStatus.isRooted) {
            // The "Root" prefix must match fromWarnings' startsWith("Root"), and the reasons are
            // joined with the default ", " separator.
            warnings.add("Root: ${rootStatus.reasons.joinToString()}")
            triggers.add(BlockTrigger.ROOT_DETECTED)
        }
        if (tamperStatus.isTampered) {
            // The "APK tampered" prefix must match the first branch of fromWarnings.
            warnings.add("APK tampered: ${tamperStatus.signatureHash}")
            triggers.add(BlockTrigger.APK_SIGNATURE_MISMATCH)
        }
        if (debuggerDetected) {
            warnings.add("Debugger attached")
            triggers.add(BlockTrigger.DEBUGGER_ATTACHED)
        }
        if (debuggableBuild) {
            warnings.add("Debuggable build")
            triggers.add(BlockTrigger.DEBUGGABLE_BUILD)
        }

        // Изменённый APK: полная блокировка (LOCKED), все операции запрещены
        if (tamperStatus.isTampered) {
            // Tamper is checked before the other signals, so it overrides them and every
            // capability flag is false.
            return SecurityStatus(
                level = SecurityLevel.LOCKED,
                canSign = false,
                canViewBalance = false,
                canViewHistory = false,
                canDecryptStorage = false,
                warnings = warnings,
                primaryTrigger = BlockTrigger.LOCKED_TRIGGER,
                allTriggers = triggers
            )
        }

        // Root: READ_ONLY (не тотальная блокировка)
        // Debugger/Debuggable: READ_ONLY (signing заблокирован, остальное работает)
        // Множественные проблемы: тоже READ_ONLY
        if (rootStatus.isRooted || debuggerDetected || debuggableBuild) {
            // Reached when any non-tamper signal is present. The primary trigger is derived from
            // the warnings, so root outranks debugger and debugger outranks debuggable build.
            return SecurityStatus(
                level = SecurityLevel.READ_ONLY,
                canSign = false,               // signing заблокирован при любой угрозе
                canViewBalance = true,         // просмотр доступен
                canViewHistory = true,
                canDecryptStorage = true,
                warnings = warnings,
                primaryTrigger = BlockTrigger.fromWarnings(warnings),
                allTriggers = triggers
            )
        }

        // No signal was detected, so warnings and triggers are empty here.
        return SecurityStatus(
            level = SecurityLevel.FULL,
            canSign = true,
            canViewBalance = true,
            canViewHistory = true,
            canDecryptStorage = true,
            warnings = warnings,
            primaryTrigger = BlockTrigger.NONE,
            allTriggers = triggers
        )
    }
}
