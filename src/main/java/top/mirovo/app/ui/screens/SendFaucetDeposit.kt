/*
 * Requests faucet funding to an address, records it as pending history, then waits for the
 * transaction to reach a block while updating shared Compose state. Blocking calls run on
 * Dispatchers.IO. sendStage moves to 3 while polling, to 4 once credited, and back to 0 on timeout
 * or failure. After inclusion, the fetched total deposited is copied into the record and
 * balanceTick is bumped.
 */
package top.mirovo.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.PvLog
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.FaucetClient

/**
 * Отправка faucet-депозита: requestFunding → pending-история → до ~60 мин ожидания включения в блок.
 */
internal suspend fun sendFaucetDeposit(
    piconero: Long,
    s: Strings.Bundle,
    addr: String,
    record: MutableState<VaultRecordEntity?>,
    sendTxid: MutableState<String?>,
    sendStage: MutableState<Int>,
    sendWaitSec: MutableState<Int>,
    amountText: MutableState<String>,
    successMessage: MutableState<String?>,
    balanceTick: MutableState<Int>,
    errorMessage: MutableState<String?>
) {
    try {
        val txid = withContext(Dispatchers.IO) {
            FaucetClient.requestFunding(addr, piconero)
        }
        PvLog.log("DEPOSIT", "faucet accepted: tx=${txid.take(12)}…, amount=$piconero piconero")
        val pendingId = withContext(Dispatchers.IO) {
            // Returns -1 if the database or record is missing or this txid is already stored as
            // type 1; that value is still passed to fetchNewTd.
            insertPendingHistory(txid, piconero, record)
        }
        sendTxid.value = txid
        sendStage.value = 3 // 3 = ждём включения
        // Опрос высоты блока каждые 30 с до включения в блок.
        val incHorizon = 120 // 120×30 s = 60 мин
        val blockHeightRef = Ref.LongRef()
        var bi = 1
        // Runs rounds bi = 1..120, showing the elapsed seconds before each 30 s sleep: 30 in the
        // first round, 3600 in the last.
        while (bi < incHorizon + 1) {
            sendWaitSec.value = bi * 30
            delay(30_000)
            val h = withContext(Dispatchers.IO) {
                txBlockHeight(txid)
            }
            if (h > 0) {
                blockHeightRef.element = h
                break
            }
            bi++
        }
        // The ref keeps its default 0 when no round saw a positive height.
        if (blockHeightRef.element <= 0) {
            // Не подтвердилось за 60 мин — депозит остаётся pending.
            PvLog.log("DEPOSIT", "пополнение остаётся PENDING: $piconero piconero, tx=${txid.take(12)}…")
            sendStage.value = 0
            amountText.value = ""
            successMessage.value = s.depositTwPending.replaceFirst("%s", txid.take(16)) + "…"
            return
        }
        val newTd = withContext(Dispatchers.IO) {
            fetchNewTd(piconero, pendingId, txid, blockHeightRef, record)
        }
        record.value = record.value?.copy(totalDeposited = newTd)
        sendStage.value = 4 // 4 = credited
        // Placeholders fill in order: amount in XMR, block height, then the first 16 txid
        // characters.
        successMessage.value = s.depositTwIncluded.replaceFirst("%s", pnrToXmr4(piconero))
            .replaceFirst("%s", blockHeightRef.element.toString())
            .replaceFirst("%s", txid.take(16)) + "…"
        amountText.value = ""
        balanceTick.value = balanceTick.value + 1
        PvLog.log("DEPOSIT", "пополнение учтено: +$piconero piconero, block=${blockHeightRef.element}, td=${newTd}")
    } catch (e: Exception) {
        // Cancellation of this coroutine also arrives as an Exception, so it lands here too.
        sendStage.value = 0
        PvLog.log("DEPOSIT", "faucet send: ${e.message ?: "?"}")
        errorMessage.value = e.message
    }
}
