/*
 * Fetches Monero stagenet funds status for heir payouts and relays signed transactions, with
 * retries on a server channel and then on a native gateway channel. fundsStatusCached puts a
 * ten-minute cache in front of fundsStatusRetried, keyed by envelope; the three volatile cache
 * fields are read and written only under synchronized(this). The suspend entry points move their
 * work to Dispatchers.IO, which matters because fundsStatusRetried and relaySignedTx block with
 * Thread.sleep between attempts.
 */
package top.mirovo.security.heir

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.payout.PayoutCalculator

object HeirPayoutService {

    /**
     * 10 * 60_000 ms is 600_000 ms, ten minutes.
     */
    private const val FUNDS_CACHE_TTL_MS = 10 * 60_000L
    /**
     * Stays null until the first successful fetch, so a cache hit always needs an earlier fetch.
     */
    @Volatile private var fundsCache: MoneroConfigPublisher.FundsStatus? = null
    /**
     * Time of the last store, from System.currentTimeMillis, used for the TTL check.
     */
    @Volatile private var fundsCacheAt: Long = 0L
    /** Ключ конверта, для которого сохранён fundsCache: кэш отдаётся только при совпадении ключа. */
    @Volatile private var fundsCacheKey: String = ""

    /**
     * Снимок funds_status для plan-экрана: при allowCache отдаёт кэш того же конверта не старше
     * FUNDS_CACHE_TTL_MS, иначе запрашивает заново и обновляет кэш.
     */
    internal fun fundsStatusCached(spendKey: ByteArray, viewKey: ByteArray, scanFrom: Long, envelopeKey: String, allowCache: Boolean): MoneroConfigPublisher.FundsStatus {
        // Value, key and time are read and written together, so a hit never pairs another
        // envelope's funds with this key.
        if (allowCache) synchronized(this) {
            val c = fundsCache
            // The age check is strict: a value stored at T is served at T+599_999 ms but refetched
            // at T+600_000 ms. A hit for a different envelopeKey is also a miss.
            if (c != null && fundsCacheKey == envelopeKey && System.currentTimeMillis() - fundsCacheAt < FUNDS_CACHE_TTL_MS) {
                PvLog.log("CLOSE", "b233 funds_status из кэша plan (возраст ${(System.currentTimeMillis() - fundsCacheAt) / 1000} с, конверт ${envelopeKey.take(12)}…, unlocked=${c.unlockedPiconero})")
                return c
            }
        }
        // The fetch runs outside the lock, so a slow network call does not hold up other callers.
        // Two concurrent misses may both fetch, and the last writer wins. If this throws, the
        // cache stays unchanged.
        val s = fundsStatusRetried(spendKey, viewKey, scanFrom)
        synchronized(this) {
            fundsCache = s
            fundsCacheKey = envelopeKey
            fundsCacheAt = System.currentTimeMillis()
        }
        // Runs after every successful fetch, including those with allowCache false. It records
        // unlocked plus locked piconero for the envelope.
        MoneroConfigPublisher.rememberGoodFunds(envelopeKey, s.unlockedPiconero + s.lockedPiconero)
        return s
    }

    /** Похоже ли сообщение об ошибке на сетевой сбой (поиск подстрок без учёта регистра). */
    fun isNetworkError(msg: String?): Boolean {
        if (msg.isNullOrBlank()) return false
        // Lowercasing makes the substring match case-insensitive; for example, "Read timed out"
        // matches "timed out".
        val m = msg.lowercase()
        return listOf("interfaceerror", "hyper", "rustls",
            "connection reset", "peer closed connection", "unexpected eof", "unexpected-eof",
            "read timed out", "timed out", "timeout", "unknownhost", "unable to resolve",
            "connection refused", "econnrefused", "econnreset", "connection closed",
            "broken pipe", "sockettimeout", "connectexception", "failed to connect",
            "unreachable", "broken connection", "сервер недоступен", "сеть перегружена",
            "broadcast failed", "end of file")
            .any { m.contains(it) }
    }

    /**
     * funds_status: до 3 попыток через сервер (при 429 — сразу к JNI-каналу), затем до 2 попыток
     * через JNI-канал. Несетевые ошибки сервера пробрасываются сразу.
     */
    internal fun fundsStatusRetried(spendKey: ByteArray, viewKey: ByteArray, scanFrom: Long): MoneroConfigPublisher.FundsStatus {
        // Placeholder that gives lastErr a non-null type. Each failing JNI attempt overwrites it,
        // so the error thrown at the end always comes from the second JNI attempt.
        var lastErr: Exception = Exception("funds_status: оба канала недоступны")
        for (i in 1..3) {
            try {
                return MoneroConfigPublisher.fundsStatusViaServer(spendKey, viewKey, scanFrom, 0L)
            } catch (e: MoneroConfigPublisher.RateLimitException) {
                PvLog.log("CLOSE", "b233 funds_status сервер: 429 (retry_after ${e.retryAfterSec} с) → JNI-канал")
                // A 429 response skips the remaining server attempts and their sleeps and goes
                // straight to the JNI channel.
                break
            } catch (e: Exception) {
                lastErr = e
                // && binds tighter than ||, so this reads as (PublishException of kind "network")
                // or (a network-like message). Any other error is rethrown here and never reaches
                // the JNI fallback.
                if (e is MoneroConfigPublisher.PublishException && e.kind == "network" || isNetworkError(e.message)) {
                    PvLog.log("CLOSE", "b233 funds_status сервер: попытка $i/3: ${e.message ?: "?"}")
                    if (i < 3) {
                        try {
                            // Waits 2000 ms after attempt 1 and 4000 ms after attempt 2, with no
                            // wait after attempt 3, so the server phase waits at most 6 s. An
                            // interrupt is swallowed and Thread.sleep has already cleared the
                            // thread's interrupt flag.
                            Thread.sleep(2000L * i)
                        } catch (ignored: InterruptedException) {
                        }
                    }
                } else throw e
            }
        }
        // Unlike the server loop, every exception is retried here, with a fixed 3000 ms gap
        // between the two attempts.
        for (i in 1..2) {
            try {
                return MoneroConfigPublisher.fundsStatus("https://xmr-gateway.example/monero-stagenet", spendKey, viewKey, scanFrom, 0L)
            } catch (e: Exception) {
                lastErr = e
                PvLog.log("CLOSE", "b233 funds_status JNI: попытка $i/2: ${e.message ?: "?"}")
                if (i < 2) {
                    try {
                        Thread.sleep(3000L)
                    } catch (ignored: InterruptedException) {
                    }
                }
            }
        }
        throw lastErr
    }

    /** Конверт по txid транзакции. */
    suspend fun fetchEnvelopeByTxid(txHash: String): ByteArray? = withContext(Dispatchers.IO) {
        // withContext(Dispatchers.IO) keeps the blocking work off the caller's thread.
        // fetchBalance and fundsStatusFresh below follow the same pattern.
        HeirPayoutServiceFetchEnvelopeByTxid(txHash)()
    }

    /** Баланс кошелька по ключам. */
    suspend fun fetchBalance(spendKey: ByteArray, viewKey: ByteArray, vaultAddress: String, scanFrom: Long = 0L): Pair<Long, Long>? =
        withContext(Dispatchers.IO) { HeirPayoutServiceFetchBalance(spendKey, viewKey, scanFrom, vaultAddress)() }

    /** funds_status без кэша. */
    suspend fun fundsStatusFresh(spendKey: ByteArray, viewKey: ByteArray, vaultAddress: String, scanFrom: Long = 0L): MoneroConfigPublisher.FundsStatus =
        withContext(Dispatchers.IO) { HeirPayoutServiceFundsStatusFresh(spendKey, viewKey, scanFrom, vaultAddress)() }

    /**
     * План закрытия без отправки транзакции: доли, комиссия и суммы для предпросмотра.
     * error≠null, если план составить не удалось.
     */
    data class ClosePlan(
        val ok: Boolean,
        val error: String? = null,
        val zeroBalance: Boolean = false,
        val totalUnspent: Long = 0L,
        val lockedIncluded: Long = 0L,
        val feeAtomic: Long = 0L,
        val base: Long = 0L,
        val participants: List<PayoutCalculator.Participant> = emptyList(),
    )

    suspend fun closePlan(spendKey: ByteArray, viewKey: ByteArray, vaultAddress: String, shares: List<PayoutCalculator.ParticipantShare>, scanFrom: Long = 0L, prefetched: MoneroConfigPublisher.FundsStatus? = null): ClosePlan = withContext(Dispatchers.IO) { closePlanBlock(spendKey, viewKey, scanFrom, vaultAddress, shares, prefetched) }

    /** Закрытие хранилища с выплатой долей участникам. */
    suspend fun closeVault(context: Context, spendKey: ByteArray, viewKey: ByteArray, vaultAddress: String, shares: List<PayoutCalculator.ParticipantShare>, scanFrom: Long = 0L, verify: PayoutVerify? = null): BatchResult = withContext(Dispatchers.IO) { closeVaultBlock(context, shares, spendKey, viewKey, scanFrom, vaultAddress, verify) }

    /**
     * Результат выплаты: успех, хеш транзакции, участники, сумма и текст ошибки.
     * @property closedWithoutPayout true, если хранилище закрыто без выплаты.
     */
    data class BatchResult(
        val success: Boolean,
        val txHash: String? = null,
        val participants: List<PayoutCalculator.Participant> = emptyList(),
        val totalPiconero: Long = 0L,
        val errorMessage: String? = null,
        val closedWithoutPayout: Boolean = false,
        val note: String? = null,
    )

    /** Данные для проверки выплаты: конверт, seed32, k2 и режим. */
    data class PayoutVerify(
        val envelope: ByteArray,
        val seed32: ByteArray,
        val k2: ByteArray,
        val mode: Int,
    )

    /** Выплата участникам по готовому списку. */
    suspend fun executePayments(
        context: Context,
        spendKey: ByteArray,
        viewKey: ByteArray,
        vaultAddress: String,
        participants: List<PayoutCalculator.Participant>,
        scanFrom: Long = 0L,
        verify: PayoutVerify? = null,
    ): BatchResult = withContext(Dispatchers.IO) { HeirPayoutServiceExecutePayments(context, participants, spendKey, viewKey, scanFrom, vaultAddress, verify)() }

    /** Перевод amountPiconero на destAddress; сдача — на changeAddress. */
    suspend fun sweepToAddress(
        context: Context,
        spendKey: ByteArray,
        viewKey: ByteArray,
        changeAddress: String,
        destAddress: String,
        amountPiconero: Long,
        scanFrom: Long = 0L,
    ): BatchResult = withContext(Dispatchers.IO) { sweepToAddressBlock(context, amountPiconero, spendKey, viewKey, scanFrom, changeAddress, destAddress) }

    /** Отправка подписанной транзакции через нативный relay: до 3 попыток, txid из ответа либо null. */
    internal fun relaySignedTx(txHex: String): String? {
        var lastErr: Exception? = null
        for (attempt in 1..3) {
            try {
                // n is treated as a byte count in out. Only a positive n is decoded and searched
                // for a txid.
                val out = ByteArray(4096)
                val n = NativeBridge.pvMcfgPublishRelay(
                    "https://xmr-gateway.example/monero-stagenet".toByteArray(Charsets.UTF_8),
                    txHex.toByteArray(Charsets.UTF_8), MoneroConfigPublisher.NET_STAGENET, out)
                if (n > 0) {
                    val resp = String(out, 0, n, Charsets.UTF_8)
                    // The pattern needs lowercase hex and no space after the colon.
                    // {"txid":"ab12"} yields ab12, while {"txid": "ab12"} or uppercase hex gives
                    // null, and the attempt counts as failed.
                    val txid = Regex("\"txid\":\"([a-f0-9]+)\"").find(resp)?.groupValues?.get(1)
                    if (txid != null) return txid
                }
                // Reached when n <= 0 or when the response has no matching txid. The attempt is
                // then retried like an exception.
                lastErr = Exception("relay rc=$n")
                PvLog.log("CLOSE", "relay попытка $attempt/3: rc=$n")
            } catch (e: Exception) {
                lastErr = e
                PvLog.log("CLOSE", "relay попытка $attempt/3: ${e.message ?: "?"}")
            }
            if (attempt < 3) {
                try {
                    // Same backoff as the server channel: 2000 ms, then 4000 ms, and no wait after
                    // the third attempt.
                    Thread.sleep(2000L * attempt)
                } catch (ignored: InterruptedException) {
                }
            }
        }
        PvLog.log("CLOSE", "relay: 3 попытки исчерпаны (${lastErr?.message ?: "?"})")
        // Failure is reported as null rather than thrown, so callers must check the result. The
        // last error is only logged.
        return null
    }
}
