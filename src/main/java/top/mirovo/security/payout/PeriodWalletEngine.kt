package top.mirovo.security.payout

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.ConsensusClient
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Вычисляет СТАТУС выплат по цепи. Кошелёк периода i (спенд-ключ, вью-ключ, адрес)
 * выводится НАТИВНО (pvK2LockWallet) из seed и хеша блока ключевой высоты периода.
 * Без готового хеша — нет выплаты (fail-closed).
 */
object PeriodWalletEngine {

    const val BLOCK_SEC = 120L   // блок Monero

    const val DELTA = 60L
    const val KEY_FLOOR = 30L

    const val V3_CUTOFF_HEIGHT = 2256044L

    /**
     * Расписание записи; null, если у записи нет интервала, срока, высоты
     * публикации или сохранённого времени создания.
     */
    fun schedule(context: Context, record: VaultRecordEntity): Schedule? {
        // All four values must be positive before the creation time is even looked up.
        if (record.payoutInterval > 0 && record.lockEnd > 0 && record.termEnd > 0
            && record.moneroPubHeight > 0
        ) {
            val createdAt = VaultMetaPrefs.getCreatedAt(context, record.commitment)
            if (createdAt <= 0) return null
            // deltaSchema 3 sets both flags, so v3 records also use the v2 base time and delta.
            return Schedule(
                record.moneroPubHeight, createdAt, record.lockEnd,
                record.payoutInterval, record.termEnd,
                record.deltaSchema >= 2, record.deltaSchema >= 3,
            )
        }
        return null
    }

    /**
     * Расписание: NP_i = (v2 ? pubTime : lockEnd) + (i+1)*PI.
     */
    data class Schedule(
        val pubHeight: Long, val pubTime: Long, val lockEnd: Long,
        val pi: Long, val termEnd: Long,
        val v2: Boolean = false, val v3: Boolean = false,
    ) {
        /**
         * NP_i is the start of period i plus one more interval, so period 0 opens one full
         * interval after the base. For example, base=1000 and pi=86400 give np(0)=87400 and
         * np(1)=173800.
         */
        fun np(i: Int): Long = (if (v2) pubTime else lockEnd) + (i + 1L) * pi
        // Номинальная высота разблокировки NP_i от высоты публикации.
        fun unlockHeight(i: Int): Long = pubHeight + (np(i) - pubTime) / BLOCK_SEC
        /**
         * For v2 the offset grows with the interval but never drops below KEY_FLOOR. pi=86400
         * gives 720, and pi=1200 gives 10, which is raised to 30.
         */
        fun delta(): Long = if (v2) maxOf(KEY_FLOOR, pi / BLOCK_SEC) else DELTA
        /**
         * The period wallet is derived from this block's hash, so it cannot exist before that
         * height. v3 uses the unlock height itself, but never less than 30 blocks after
         * publication.
         */
        fun keyTargetHeight(i: Int): Long =
            if (v3) maxOf(pubHeight + KEY_FLOOR, unlockHeight(i))
            else unlockHeight(i) + delta()
        /** Индекс открытого периода на момент now; -1 — открытого периода нет. */
        fun openIndex(now: Long): Int {
            if (pi <= 0 || termEnd <= 0) return -1
            val base = if (v2) pubTime else lockEnd
            if (now < base + pi) return -1                 // период 0 ещё не открылся
            // Period i is open from np(i) until np(i+1). For example, now = base + 2.5*pi gives 2
            // - 1 = 1.
            val i = ((now - base) / pi - 1).toInt()
            // Periods whose NP falls at or after termEnd never open.
            return if (i >= 0 && np(i) < termEnd) i else -1
        }
        /** Ближайший будущий NP до termEnd; 0 — такого нет. */
        fun nextNp(now: Long): Long {
            var i = 0
            while (true) {
                val t = np(i)
                if (t >= termEnd) return 0L
                if (t > now) return t
                i++
            }
        }
    }

    /** Кэш оплаченных периодов (индекс → пиконеро) и хешей блоков (высота → хеш). */
    private val paidCache = java.util.concurrent.ConcurrentHashMap<Int, Long>()
    private val hashCache = java.util.concurrent.ConcurrentHashMap<Long, String>()

    fun clearRamCache() { paidCache.clear(); hashCache.clear() }
    fun paidCached(i: Int): Long? = paidCache[i]
    /**
     * Zero or negative amounts are not cached, so an unpaid period is scanned again next time.
     */
    internal fun rememberPaid(i: Int, pico: Long) { if (pico > 0) paidCache[i] = pico }

    class PeriodKeys(
        val spend: ByteArray, val view: ByteArray, val address: String,
    ) { fun zeroize() { MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view) } }

    /**
     * Кошелёк периода i из seed32 и хеша блока — выводится в нативном коде
     * (pvK2LockWallet). null при ошибке.
     */
    fun derivePeriodWalletNative(
        net: Byte, seed32: ByteArray, blockHashHex: String, index: Int,
    ): PeriodKeys? {
        // seed32 и blockHash уходят только в нативный код.
        val out = ByteArray(32)
        val viewOut = ByteArray(32)
        val addr = ByteArray(100)
        val rc = try {
            // out receives the spend key, viewOut the view key and addr the address bytes. A
            // positive rc is the address length.
            NativeBridge.pvK2LockWallet(
                net, seed32, blockHashHex.toByteArray(), index, out, viewOut, addr,
            )
        } catch (e: Throwable) {
            // Ошибка нативной библиотеки — fail-closed, без кошелька.
            PvLog.log("P289", "pvK2LockWallet: ${e.message ?: "?"}")
            return null
        }
        if (rc <= 0) {
            PvLog.log("P289", "pvK2LockWallet rc=$rc (index=$index)")
            return null
        }
        // Only the first rc bytes of the 100-byte buffer hold the address.
        return PeriodKeys(out, viewOut, String(addr, 0, rc))
    }

    /**
     * Хеш блока заданной высоты — только при успешном ответе с проверенным PoW.
     * Удачный ответ кэшируется в RAM; null — хеш недоступен.
     */
    suspend fun blockHashCached(
        context: Context, net: Byte, height: Long, floor: Long,
    ): String? = withContext(Dispatchers.IO) {
        hashCache[height]?.let { return@withContext it }
        val s = ConsensusClient.blockHash(context, net, height, floor)
        // A hash is accepted only when the response succeeded and its PoW was verified. Anything
        // else counts as unavailable.
        val h = if (s.ok && s.powVerified) s.hashHex else null
        // Only accepted hashes are cached, so an unavailable height is asked again on the next
        // call.
        if (h != null) hashCache[height] = h
        if (h == null) {
            PvLog.log("P288", "blockHash($height): reason=${s.reason ?: "?"} elapsed=${s.elapsedMs}ms")
        }
        h
    }

    /**
     * Исходящие суммы кошелька с высоты scanFrom: (spent, mempoolSpent) в пиконеро,
     * по свежему скану.
     */
    suspend fun walletOutgoingPiconero(
        spend: ByteArray, view: ByteArray, address: String, scanFrom: Long,
    ): Pair<Long, Long> = withContext(Dispatchers.IO) {
        val s = HeirPayoutService.fundsStatusFresh(spend, view, address, scanFrom)
        Pair(s.spentPiconero, s.mempoolSpentPiconero)
    }

    data class ChainEval(
        val status: String,
        val periodIndex: Int = -1,
        val periodAddress: String = "",
        val duePiconero: Long = 0L,
        val tdPiconero: Long = 0L,
        val tcPiconero: Long = 0L,
        val nextNpSec: Long = 0L,
        val nextDuePiconero: Long = 0L,
        val unlockHeight: Long = 0L,
        val message: String? = null,
    )

    /**
     * Главный оценщик. Проход по периодам 0..openIndex суммирует исходящие платежи
     * кошельков периодов. Возвращаемый статус:
     *  waiting_period / waiting_block / ready / pending / error.
     */
    suspend fun evaluate(
        context: Context,
        record: VaultRecordEntity,
        seed32: ByteArray,
        vaultSpend: ByteArray,
        vaultView: ByteArray,
        vaultAddress: String,
        legacyFloorPiconero: Long,
        /** Учитывать списанное с транзитного кошелька (spent + mempoolSpent) как уже выплаченное. */
        countTransitSpentAsPaid: Boolean = false,
    ): ChainEval = withContext(Dispatchers.IO) {
        val sched = schedule(context, record)
            ?: return@withContext ChainEval("error", message = "Расписание периодов недоступно (нет точки публикации)")

        val netCode = MoneroConfigPublisher.netCodeFromAddress(vaultAddress)
            ?: return@withContext ChainEval("error", message = "Сеть адреса не распознана")
        val net = netCode.toByte()

        val now = System.currentTimeMillis() / 1000

        val scanFloor = VaultMetaPrefs.scanFloor(context, record.commitment, record.moneroPubHeight, null)
        val funds = try {
            HeirPayoutService.fundsStatusFresh(vaultSpend, vaultView, vaultAddress, scanFloor)
        } catch (e: Exception) {
            return@withContext ChainEval("error", message = "Скан транзитного недоступен: ${e.message ?: "?"}")
        }
        /**
         * Outgoing amounts are added back so that td reflects everything deposited, not what is
         * left after payouts.
         */
        val td = funds.unlockedPiconero + funds.lockedPiconero +
            funds.spentPiconero + funds.mempoolSpentPiconero
        val transitSpent = if (countTransitSpentAsPaid)
            funds.spentPiconero + funds.mempoolSpentPiconero else 0L
        /**
         * The reported paid total is never below the legacy floor, nor below the transit spend
         * when that is counted.
         */
        val feFloor = maxOf(legacyFloorPiconero, transitSpent)
        val hasOutgoing = funds.spentPiconero > 0 || funds.mempoolSpentPiconero > 0

        // Открытый по часам период; -1 = период 0 ещё не открылся.
        val openI = sched.openIndex(now)
        if (openI < 0) {
            val next = sched.nextNp(now)
            val tc = if (!hasOutgoing) 0L else {
                // Сумма из кэша оплаченных — только если известны все индексы.
                val last = maxOf(openI, 0)
                var sum = 0L
                var complete = false
                for (k in 0..last) {
                    val p = paidCache[k] ?: break
                    sum += p
                    if (k == last) complete = openI >= 0
                }
                if (complete) sum else feFloor
            }
            // Even without outgoing funds, the paid total is never reported below feFloor.
            val tcNow = maxOf(tc, feFloor)
            return@withContext ChainEval(
                "waiting_period", tdPiconero = td, tcPiconero = tcNow,
                nextNpSec = next,
                nextDuePiconero = if (next > 0) dueAt(sched, record, td, tcNow, next) else 0L,
            )
        }

        var tcSum = 0L
        var pending = false
        var waitHeight = 0L
        for (i in 0..openI) {
            // A cached period is counted without fetching a hash or scanning its wallet.
            val cached = paidCache[i]
            if (cached != null) {
                tcSum += cached
                continue
            }
            val keyH = sched.keyTargetHeight(i)
            val hash = blockHashCached(context, net, keyH, record.moneroPubHeight)
            // A closed period must be summed to get the total paid. A missing hash there is an
            // error, while for the open period it only means waiting for the block.
            if (hash == null) {
                // Для открытого периода хеш ещё может появиться — ждём блок.
                if (i == openI) {
                    waitHeight = keyH
                    break
                }
                return@withContext ChainEval(
                    "error", message = "Хеш блока периода $i недоступен (нет кворума §41.9) — повторите позже"
                )
            }
            val keys = derivePeriodWalletNative(net, seed32, hash, i)
                ?: return@withContext ChainEval(
                    "error", message = "кошелёк периода $i не материализован (К2-натив)"
                )
            try {
                val (spent, mempool) = walletOutgoingPiconero(
                    keys.spend, keys.view, keys.address, sched.unlockHeight(i)
                )
                val out = spent + mempool
                if (out > 0) {
                    // A payment seen only in the mempool is not cached: it may still drop.
                    if (spent > 0L) rememberPaid(i, out)
                    tcSum += out
                    // Выплата открытого периода есть только в mempool — ждём подтверждения.
                    if (i == openI && spent == 0L && mempool > 0) pending = true
                }
            } catch (e: Exception) {
                return@withContext ChainEval("error", message = "скан кошелька периода $i: ${e.message ?: "?"}")
            } finally {
                // Keys are wiped on every exit from this iteration, including errors and early
                // returns.
                keys.zeroize()
            }
        }

        if (waitHeight > 0) {
            return@withContext ChainEval(
                "waiting_block", openI, tdPiconero = td, tcPiconero = maxOf(tcSum, feFloor),
                unlockHeight = waitHeight,
            )
        }
        val tcNow = maxOf(tcSum, feFloor)
        /**
         * A confirmed, non-zero payment for the open period moves the status on to the next
         * period.
         */
        if (!pending && (paidCache[openI] ?: 0L) > 0) {
            // Открытый период уже оплачен — ждём следующий.
            val nextI = openI + 1
            // The next NP is reported only if it falls before termEnd. Otherwise 0 means there are
            // no more periods.
            val np = if (sched.np(nextI) < sched.termEnd) sched.np(nextI) else 0L
            return@withContext ChainEval(
                "waiting_period", tdPiconero = td, tcPiconero = tcNow,
                nextNpSec = np,
                nextDuePiconero = if (np > 0) dueAt(sched, record, td, tcNow, np) else 0L,
            )
        }
        if (pending) {
            return@withContext ChainEval("pending", openI, tdPiconero = td, tcPiconero = tcNow)
        }
        /**
         * The amount is computed at the open period's NP, net of everything paid so far.
         */
        val due = dueAt(sched, record, td, tcNow, sched.np(openI))
        if (due <= 0) {
            return@withContext ChainEval("error", message = "Выплата 0 (проверьте параметры графика)")
        }
        ChainEval(
            "ready", openI, duePiconero = due, tdPiconero = td, tcPiconero = tcNow,
            unlockHeight = sched.keyTargetHeight(openI),
        )
    }

    /** Сумма к выплате на момент np при внесённом td и уже выплаченном tcTotal. */
    fun dueAt(sch: Schedule, record: VaultRecordEntity, td: Long, tcTotal: Long, np: Long): Long =
        PayoutCalculator.calculateClaim(
            PayoutCalculator.ScheduleInput(
                record.payoutType, record.payoutPercent, td, tcTotal,
                sch.termEnd, np, sch.pi, np,
            )
        ).amount
}
