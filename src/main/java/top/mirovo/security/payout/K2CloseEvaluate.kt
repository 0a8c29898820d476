/*
 * Decides whether a vault's K2 close can go ahead and returns a CloseEval that a screen can show,
 * with all work on the IO dispatcher. The steps run in a fixed order. First the term end is
 * checked and the unlock heights are computed. Then the network is read from the vault address and
 * the consensus client is asked whether the pin height has been reached. Next the block hash at
 * that height is fetched and the unlock wallet is derived from the seed and that hash. Finally
 * both wallets are scanned and the result is classified, with scan exceptions turned into an
 * "error" result.
 */
package top.mirovo.security.payout

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.ConsensusClient
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.payout.K2CloseEngine.CloseEval

/**
 * Оценка K2-закрытия для UI: срок, расчётная высота разблокировки, средства кошелька
 * разблокировки и транзитного кошелька хранилища.
 */
internal suspend fun K2CloseEngine.evaluateBody(
  context: Context,
  record: VaultRecordEntity,
  vaultAddress: String,
  seed32: ByteArray,
  vaultSpend: ByteArray,
  vaultView: ByteArray,
): CloseEval = withContext(Dispatchers.IO) {
  // Unix seconds; a termEnd of zero or less skips the due check entirely.
  val nowSec = System.currentTimeMillis() / 1000
  // До term_end закрытие не оценивается.
  if (record.termEnd > 0 && nowSec < record.termEnd) {
    return@withContext CloseEval("not_due", 0, 0, 0, 0, false, "", 0, 0, 0, 0, false, null)
  }
  val createdAt = VaultMetaPrefs.getCreatedAt(context, record.commitment)
  // The pair gives openAfter, which later becomes the unlock wallet's scan start height, and pinH,
  // whose block hash seeds the wallet; null means no publication point exists.
  val (openAfter, pinH) = closeHeights(record, createdAt)
    ?: return@withContext CloseEval("error", 0, 0, 0, 0, false, "", 0, 0, 0, 0, false, "Расчётная высота разблокировки недоступна (нет точки публикации)")

  val netCode = MoneroConfigPublisher.netCodeFromAddress(vaultAddress)
    ?: return@withContext CloseEval("error", openAfter, pinH, 0, 0, false, "", 0, 0, 0, 0, false, "Сеть адреса не распознана")
  val net = netCode.toByte()

  val status = ConsensusClient.check(context, net, pinH, record.moneroPubHeight)
  // For example, consensus 1000 and pinH 1010 give 10 blocks left; an unknown (0) or passed height
  // gives 0.
  val blocksLeft = if (status.consensusHeight > 0 && pinH > status.consensusHeight) pinH - status.consensusHeight else 0L
  // With no network the result is "waiting_block" with the boolean flag set and all heights left
  // at zero.
  if (status.reason == "no_net") {
    return@withContext CloseEval("waiting_block", openAfter, pinH, 0, 0, true, "", 0, 0, 0, 0, false, null)
  }
  if (!status.reached) {
    return@withContext CloseEval("waiting_block", openAfter, pinH, status.consensusHeight, blocksLeft, false, "", 0, 0, 0, 0, false, null)
  }

  // Хэш блока на высоте разблокировки (из кэша, если уже получен).
  val blockHash = PeriodWalletEngine.blockHashCached(context, net, pinH, record.moneroPubHeight)
    ?: return@withContext CloseEval("waiting_block", openAfter, pinH, status.consensusHeight, blocksLeft, false, "", 0, 0, 0, 0, false, null)

  // Derivation index 0; a null wallet is reported as an error instead of waiting.
  val pw = PeriodWalletEngine.derivePeriodWalletNative(net, seed32, blockHash, 0)
    ?: return@withContext CloseEval("error", openAfter, pinH, 0, 0, false, "", 0, 0, 0, 0, false, "Кошелёк разблокировки не материализован (К2-замок)")
  try {
    try {
      // Скан кошелька разблокировки: средства и подтверждения в одном ответе.
      val fs = HeirPayoutService.fundsStatusFresh(pw.spend, pw.view, pw.address, openAfter)
      // Mempool spends count too, so a payout that is only broadcast already marks the wallet as
      // paid.
      val paid = fs.mempoolSpentPiconero + fs.spentPiconero
      val totalPw = fs.unlockedPiconero + fs.lockedPiconero
      // Транзитный скан кошелька хранилища; -1 — скан не удался.
      var transit = -1L
      try {
        val scanFloor = VaultMetaPrefs.scanFloor(context, record.commitment, record.moneroPubHeight, null)
        val df = HeirPayoutService.fundsStatusFresh(vaultSpend, vaultView, vaultAddress, scanFloor)
        transit = df.unlockedPiconero + df.lockedPiconero
      } catch (e: Exception) {
        PvLog.log("K2CLOSE", "evaluate: транзитный скан: ${e.message ?: "?"}")
      }
      // Order matters: "already_paid" wins even when the transit scan failed; for example totalPw
      // 5 with transit 3 gives "sweep_done".
      val state = when {
        paid > 0 -> "already_paid"
        transit < 0 -> "transit_scan_failed"
        totalPw <= 0 && transit <= 0 -> "empty"
        totalPw > 0 && transit < totalPw -> "sweep_done"
        else -> "ready"
      }
      // This is the smallest confirmation count among incoming transfers, or 0 when there are no
      // funds or no transfers.
      val minConf = if (totalPw > 0) fs.incoming.minOfOrNull { it.confirmations } ?: 0L else 0L
      if (state == "transit_scan_failed") {
        return@withContext CloseEval("error", openAfter, pinH, 0, 0, false, pw.address, 0, totalPw, paid, 0, false,
          "Транзитный скан средств недоступен (лимит сервера/нет связи): повторите через минуту. "
          + "Закрытие НЕ выполнено, средства в безопасности.")
      }
      // Не меньше 90% средств кошелька разблокировки уже разблокировано.
      val mostlyUnlocked = totalPw > 0 && fs.unlockedPiconero > 0 && fs.unlockedPiconero * 10 >= 9 * totalPw
      CloseEval(
        state, openAfter, pinH, 0, 0, false,
        pw.address, transit,
        totalPw, paid, minConf,
        mostlyUnlocked, null,
      )
    } catch (e: Exception) {
      // Any exception from the unlock wallet scan or classification becomes an "error" state that
      // carries its message.
      CloseEval("error", openAfter, pinH, 0, 0, false, "", 0, 0, 0, 0, false, "Скан кошелька разблокировки: ${e.message ?: "?"}")
    }
  } finally {
    // Runs on every path after derivation, including early returns and caught errors, so the
    // derived keys are always cleared.
    pw.zeroize()
  }
}
