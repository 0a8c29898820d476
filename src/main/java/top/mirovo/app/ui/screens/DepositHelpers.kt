package top.mirovo.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import java.util.Locale
import kotlin.jvm.internal.Ref
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroRpcClient

/** Helpers of the deposit screen pieces (amounts, clipboard, keys, chain checks, td updates). */

internal fun pnrToXmr4(piconero: Long): String = String.format(Locale.US, "%.4f", piconero / 1e12)

internal fun pnrToXmr(piconero: Long): String = BigDecimal.valueOf(piconero, 12).stripTrailingZeros().toPlainString()

/** Decimal XMR text to piconero; -1 when it does not parse (e.g. several '.'). */
internal fun parsePiconero(text: String): Long =
    try { BigDecimal(text.trim()).movePointRight(12).toBigInteger().toLong() } catch (e: Exception) { -1L }

internal fun copyToClipboard(context: Context, bundle: Strings.Bundle, copiedMessage: MutableState<String>, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("address", text))
    copiedMessage.value = bundle.depositCopied
}

/** (spend key, view key, address) of the vault from the session keys; the caller wipes the keys. */
internal fun deriveVaultKeys(context: Context): Triple<ByteArray, ByteArray, String>? {
    val (k1, k2) = KeyRetriever(context).retrieveEncryptedKeys() ?: return null
    val seed = ByteArray(32); val sk = ByteArray(32); val vk = ByteArray(32); val buf = ByteArray(100)
    try {
        PvKeySchemeV2.vaultKey(k1, k2, seed)
        NativeBridge.pvMoneroDeriveSpendKey(seed, sk)
        NativeBridge.pvMoneroDeriveViewKey(seed, vk)
        val n = NativeBridge.pvMoneroAddressFromKeys(sk, vk, buf)
        if (n <= 0) { MemoryGuard.zeroize(sk); MemoryGuard.zeroize(vk); return null }
        return Triple(sk, vk, String(buf, 0, n, Charsets.UTF_8))
    } finally { listOf(k1, k2, seed, buf).forEach { MemoryGuard.zeroize(it) } }
}

/** A typed tx hash counts only when the vault service finds the transaction on chain. */
internal fun verifyExternalDeposit(hash: String): Boolean =
    hash.matches(Regex("[0-9a-fA-F]{64}")) && MoneroConfigPublisher.txCheckViaServer(hash).found

/** Inclusion height of [txid], or 0 while it is in the pool or unknown. */
internal suspend fun txBlockHeight(txid: String): Long =
    MoneroRpcClient().getTransactionsRaw(listOf(txid)).firstOrNull()
        ?.takeIf { !it.optBoolean("in_pool", true) }?.optLong("block_height", 0L) ?: 0L

/** Adds [piconero] to the stored record's td and returns the new td. */
internal suspend fun computeNewTd(rec: VaultRecordEntity, piconero: Long, @Suppress("UNUSED_PARAMETER") hash: String): Long {
    val dao = (SecureDatabase.getInstance() ?: error("Database not open")).vaultRecordDao()
    val cur = dao.getByCommitment(rec.commitment) ?: rec
    val td = cur.totalDeposited + piconero
    dao.upsert(cur.copy(totalDeposited = td))
    return td
}

/** Credits an included faucet deposit: td += [piconero], pending row [pendingId] confirmed at its height. */
internal suspend fun fetchNewTd(piconero: Long, pendingId: Long, txid: String, blockHeightRef: Ref.LongRef, record: MutableState<VaultRecordEntity?>): Long {
    val rec = record.value ?: error("no vault")
    val td = computeNewTd(rec, piconero, txid)
    if (pendingId != -1L) SecureDatabase.getInstance()?.txHistoryDao()?.updateStatus(pendingId, TxHistoryEntity.STATUS_CONFIRMED, txid, blockHeightRef.element)
    return td
}
