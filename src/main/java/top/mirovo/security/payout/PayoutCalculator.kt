package top.mirovo.security.payout

/**
 * Чистые расчёты выплат: условия вывода, доли получателей в basis points
 * и сплиты сумм между участниками.
 */
object PayoutCalculator {

    // ── Расписание выплат ──────────────────────────────────────────────

    data class ScheduleInput(
        val payoutType: Int,        // 1=Linear, иначе All
        val payoutPercent: Int,     // для All
        val totalDeposited: Long,
        val totalClaimed: Long,
        val termEnd: Long,
        val nextPayout: Long,
        val payoutInterval: Long,
        val current: Long
    )

    data class ClaimResult(val canClaim: Boolean, val reason: String?, val amount: Long)

    /**
     * Checks run in this order, so a claim both too early and past term reports "too early", and a
     * bad interval is only reported once the term and balance checks pass.
     */
    fun calculateClaim(input: ScheduleInput): ClaimResult {
        if (input.current < input.nextPayout) return ClaimResult(false, "Рано: период выплаты ещё не наступил", 0)
        if (input.current >= input.termEnd) return ClaimResult(false, "Срок хранилища истёк", 0)
        val available = input.totalDeposited - input.totalClaimed
        if (available <= 0) return ClaimResult(false, "Нет средств к выплате", 0)
        val remaining = input.termEnd - input.current
        /**
         * This guard keeps the divisions by payoutInterval below from dividing by zero or going
         * negative.
         */
        if (input.payoutInterval <= 0) return ClaimResult(false, "Некорректный интервал выплат", 0)
        return if (input.payoutType == 1) { // Linear
            // ceil(remaining / interval) + 1 — весь остаток делится на оставшиеся выплаты
            val total = (remaining + input.payoutInterval - 1) / input.payoutInterval + 1
            // With remaining 250, interval 100 and available 1000: ceil(250/100)+1 = 4 payouts of
            // 250 each.
            val payout = available / total
            if (payout <= 0) ClaimResult(false, "Выплата 0 (проверьте параметры графика)", 0)
            else ClaimResult(true, null, payout)
        } else { // All
            val target = input.totalDeposited * input.payoutPercent / 100
            val periods = remaining / input.payoutInterval
            // With no whole period left, the whole gap to target is paid at once. Otherwise it is
            // spread over the periods: target 500, claimed 100, 2 periods gives 200.
            val payout = if (periods <= 0) (if (target > input.totalClaimed) target - input.totalClaimed else 0)
            else (if (target >= input.totalClaimed) (target - input.totalClaimed) / periods else 0)
            // A positive payout is capped at what is still available.
            if (payout <= 0) ClaimResult(false, "Выплата 0 (проверьте параметры графика)", 0)
            else ClaimResult(true, null, if (payout > available) available else payout)
        }
    }

    // ── Регулярные выплаты ─────────────────────────────────────────────
    /**
     * Доля каждого получателя в basis points (×100).
     * heirCount = число наследников; ownerReceives — создателю тоже доля (если есть наследники).
     * scheme: 0 — поровну из 10000, остаток последнему; иначе каждому percentP×100.
     */
    fun regularBps(heirCount: Int, ownerReceives: Boolean, scheme: Int, percentP: Int): List<Int> {
        // The creator gets a share only when there is at least one heir.
        val creatorN = if (ownerReceives && heirCount > 0) 1 else 0
        val total = heirCount + creatorN
        if (total <= 0) return emptyList()
        return if (scheme == 0) {
            val base = 10000 / total
            // With 3 recipients: base 3333, remainder 1, giving [3333, 3333, 3334], which sums to
            // exactly 10000.
            val remainder = 10000 - base * total
            List(total) { i -> base + (if (i == total - 1) remainder else 0) }
        } else {
            // These shares need not sum to 10000. Three recipients at 20 give 6000 bp in total.
            val per = percentP * 100 // percentP×100 bp
            List(total) { per }
        }
    }

    // ── Сплиты (basis points ×100) ─────────────────────────────

    data class ParticipantShare(
        val name: String,
        val address: String,
        val bp: Int,               // basis points (×100)
        val isCreator: Boolean = false
    )

    data class Participant(
        val name: String,
        val address: String,
        val bp: Int,
        val amountPiconero: Long,
        val isCreator: Boolean = false
    )

    /**
     * Делит amount по долям bp из 10000. Каждый получает floor(bp × amount / 10000),
     * остаток округления до amount × ΣBP / 10000 уходит последнему участнику.
     */
    fun splitByBp(
        amount: Long,
        shares: List<ParticipantShare>
    ): List<Participant> {
        if (shares.isEmpty() || amount <= 0) return emptyList()
        val totalBp = shares.sumOf { it.bp.toLong() }
        if (totalBp <= 0) return emptyList()

        /**
         * Only amount × ΣBP / 10000 is split, so with ΣBP below 10000 part of amount goes to no
         * one.
         */
        val totalAmount = amount * totalBp / 10_000L
        val perParticipant = shares.map { p ->
            p.bp.toLong() * amount / 10_000L
        }
        val remainder = totalAmount - perParticipant.sum()
        val lastIdx = perParticipant.lastIndex
        return shares.mapIndexed { i, p ->
            Participant(
                name = p.name,
                address = p.address,
                bp = p.bp,
                amountPiconero = perParticipant[i] + (if (i == lastIdx) remainder else 0),
                isCreator = p.isCreator
            )
        }
    }

    /**
     * Финальный сплит: heirs (+ creator в конце, если передан) делят ВЕСЬ
     * balance пропорционально bp, при нулевой сумме bp — поровну. Остаток
     * floor-округления уходит последнему в списке.
     */
    fun closeSplit(
        balance: Long,
        heirs: List<ParticipantShare>,
        creator: ParticipantShare? = null
    ): List<Participant> {
        // The creator is appended last, so when present it takes the rounding remainder.
        val all = heirs + listOfNotNull(creator)
        if (all.isEmpty() || balance <= 0) return emptyList()
        val totalBp = all.sumOf { it.bp.toLong() }
        val shares = if (totalBp > 0) {
            // Dividing by totalBp hands out the whole balance whatever the bp sum. Balance 100
            // with bps [1, 1, 1] gives 33, 33, 34.
            all.map { p -> p.bp.toLong() * balance / totalBp }
        } else {
            val perP = balance / all.size
            List(all.size) { perP }
        }
        val remainderShare = balance - shares.sum()
        val lastIdx = shares.lastIndex
        return all.mapIndexed { i, p ->
            Participant(
                name = p.name,
                address = p.address,
                bp = p.bp,
                amountPiconero = shares[i] + (if (i == lastIdx) remainderShare else 0),
                isCreator = p.isCreator
            )
        }
    }
}
