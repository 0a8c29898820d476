package top.mirovo.security.fee

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.NativeBridge

object FeeCalculator {
    // ===============================================================
    // TX-ENVELOPE CHUNKING
    // ---------------------------------------------------------------
    // Envelope режется на куски (≤940 байт каждый), каждый кусок
    // публикуется отдельной транзакцией.
    // ===============================================================

    /** Максимальный размер куска envelope в одной tx (байт). */
    const val MAX_ENVELOPE_PER_TX_BYTES: Int = 940

    /** Базовый размер envelope без наследников (байт). */
    const val ENVELOPE_BASE_BYTES: Int = 560

    /** Прирост размера envelope на одного наследника (байт). */
    const val ENVELOPE_BYTES_PER_HEIR: Int = 115

    // ===============================================================
    // PUBLISH FEE (Monero network fees)
    // ===============================================================

    /** Базовая fee одной Monero-tx (XMR) — для N=1. */
    const val PUBLISH_FEE_SINGLE_TX_XMR: Double = 0.0000566

    /** Per-tx fee при N>1. */
    const val PUBLISH_FEE_PER_PART_XMR: Double = 0.0000497

    /** Коэффициент эскалации сетевой fee. */
    const val PUBLISH_FEE_ESCALATION_FACTOR: Int = 4

    /** Комиссия одной Monero-tx (XMR). */
    const val MONERO_TX_FEE_XMR: Double = 0.0001

    /** Сколько ПРОГНОЗ ТЕОРЕТИЧЕСКИ нужно tx для N heir-наследников. */
    fun estimateEnvelopeParts(heirCount: Int): Int {
        val safeHeirs = heirCount.coerceAtLeast(0)
        val estimatedBytes = ENVELOPE_BASE_BYTES + (safeHeirs * ENVELOPE_BYTES_PER_HEIR)
        // Ceiling division by 940 bytes. 0 heirs gives 560 bytes and 1 part; 3 heirs gives 905 and
        // 1 part; 4 heirs gives 1020 and 2 parts. Negative counts count as 0.
        return kotlin.math.ceil(estimatedBytes.toDouble() / MAX_ENVELOPE_PER_TX_BYTES).toInt().coerceAtLeast(1)
    }

    /** Полная fee за публикацию envelope. */
    fun estimatePublishFeeXmr(heirCount: Int): Double {
        val parts = estimateEnvelopeParts(heirCount)
        // A single part has its own rate. For 2 parts, the total is 2 × 0.0000497 = 0.0000994 XMR.
        return if (parts == 1) PUBLISH_FEE_SINGLE_TX_XMR else parts * PUBLISH_FEE_PER_PART_XMR
    }

    /** Валидация периода с cap по каждой единице. */
    fun validatePeriod(years: Int, months: Int, days: Int, hours: Int): String? {
        if (years < 0 || months < 0 || days < 0 || hours < 0) {
            return "Отрицательные периоды недопустимы"
        }
        if (years == 0 && months == 0 && days == 0 && hours == 0) {
            return "Должен быть указан хотя бы один период"
        }
        // Years have no upper cap. Months, days and hours must stay under one unit of the next
        // larger period.
        if (months > 11) return "Месяцев не может быть > 11"
        if (days > 29)   return "Дней не может быть > 29 (до следующего месяца)"
        if (hours > 23)  return "Часов не может быть > 23"
        return null
    }

    fun calculatePeriodFeeUsd(years: Int, months: Int, days: Int, hours: Int): Int {
        // Each unit costs 1 USD whatever its size, so 1y 2m 3d 4h costs 10 USD.
        return years + months + days + hours
    }

    fun calculateTotalFeeUsd(
        termYears: Int, termMonths: Int, termDays: Int, termHours: Int,
        lockYears: Int, lockMonths: Int, lockDays: Int, lockHours: Int,
        payoutYears: Int, payoutMonths: Int, payoutDays: Int, payoutHours: Int
    ): Int {
        // Term, lock and payout are priced separately and then summed.
        return calculatePeriodFeeUsd(termYears, termMonths, termDays, termHours) +
               calculatePeriodFeeUsd(lockYears, lockMonths, lockDays, lockHours) +
               calculatePeriodFeeUsd(payoutYears, payoutMonths, payoutDays, payoutHours)
    }

    // ===============================================================
    // КОНВЕРСИЯ USD → XMR ЧЕРЕЗ РЫНОЧНЫЙ КУРС
    // ---------------------------------------------------------------
    // Курс запрашивается через нативный оракул, при ошибке —
    // fallback $150/XMR.
    // ===============================================================

    /** Фетчит XMR/USD-курс, fallback $150. */
    suspend fun getXmrUsdRate(): Double {
        return withContext(Dispatchers.IO) {
            try {
                val buf = ByteArray(256)
                val len = NativeBridge.pvOracleGetXmrUsdRate(buf)
                if (len > 0) {
                    // If len is larger than the buffer, this throws. The catch below then turns
                    // that into the 150.0 fallback.
                    val json = String(buf, 0, len, Charsets.UTF_8)
                    // Only an unsigned number of digits and dots after "rate": is read. A missing
                    // match or an unparsable value like "1.2.3" falls back to 150.0.
                    val rateStr = Regex("\"rate\":([0-9.]+)").find(json)?.groupValues?.get(1)
                    rateStr?.toDoubleOrNull() ?: 150.0
                } else 150.0
            } catch (e: Exception) {
                150.0
            }
        }
    }

    fun feeUsdToXmrPiconero(feeUsd: Int, xmrUsdRate: Double): Long {
        require(xmrUsdRate > 0) { "XMR/USD rate must be > 0" }
        // Floating-point division: 10 USD at 150 USD/XMR is about 0.0667 XMR.
        val xmr = feeUsd / xmrUsdRate
        // 1 XMR = 10^12 piconero. The cast truncates, so 10 USD at 150 gives 66_666_666_666.
        return (xmr * 1_000_000_000_000L).toLong()
    }

    // ===============================================================
    // SPLIT-TX-DISPATCH
    // ===============================================================

    /** Двойной вывод из одного инпута: fee + net deposit. */
    data class SplitTx(
        val feeOutputAmount: Long,
        val feeOutputAddress: String,
        val netDepositAmount: Long,
        val netDepositAddress: String?
    )

    /** Делит депозит на fee-выход и net; null, если депозита не хватает на fee. */
    fun buildSplitTx(depositXmrPiconero: Long, feeXmrPiconero: Long): SplitTx? {
        /**
         * A deposit exactly equal to the fee is accepted and yields a net amount of 0.
         */
        if (depositXmrPiconero < feeXmrPiconero) return null // недостаточно для fee
        return SplitTx(
            feeOutputAmount = feeXmrPiconero,
            feeOutputAddress = "",
            netDepositAmount = depositXmrPiconero - feeXmrPiconero,
            netDepositAddress = null
        )
    }

    /** Минимальный payout в USD: стоимость одной Monero-tx по курсу
     * (при некорректном курсе — по fallback $150/XMR). */
    fun minViablePayoutUsd(xmrUsdRate: Double): Double =
        (if (xmrUsdRate > 0.0) xmrUsdRate else 150.0) * MONERO_TX_FEE_XMR
}
