package top.mirovo.security.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.mirovo.security.db.entity.*

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecureDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val k1 = ByteArray(32) { 1 }
    private val k2 = ByteArray(32) { 2 }
    private val c = "c".repeat(64)

    private fun vault(addr: String = "5owner") = VaultRecordEntity(c, "o", 0, 0, 1000, 0, 0, 0, 1, 0,
        "", "", "", "", "", 2, 0, false, payoutAddress = addr)

    @After fun close() = SecureDatabase.closeInstance()

    @Test fun storesAndReadsBackThroughEveryDao() = runBlocking {
        val db = SecureDatabase.open(ctx, k1, k2)
        assertEquals(db, SecureDatabase.instance)
        db.vaultRecordDao().upsert(vault())
        assertEquals(c, db.vaultRecordDao().getAllOpen().firstOrNull()?.commitment)

        val tx = db.txHistoryDao()
        val id = tx.insert(TxHistoryEntity(0, c, "t1", 1, 500, 10, 1, null, null))
        val failed = tx.insert(TxHistoryEntity(0, c, null, 2, 7, 11, 1, null, null))
        tx.updateStatus(id, TxHistoryEntity.STATUS_CONFIRMED, "t1", 99L)
        tx.markFailed(failed, error = "boom")
        assertEquals(1, tx.countConfirmedByType(c, 1))
        assertEquals(listOf(3 to "boom", 2 to null), tx.getAllByCommitment(c).map { it.status to it.error })
        assertEquals(99L, tx.observeByCommitment(c).first().last().blockHeight)
        assertEquals(listOf(failed), tx.getByStatus(3).map { it.id })

        // PAS migration in PasRuntimeMigrator's order: blob first, open address blanked after.
        val heirs = db.heirDao()
        val h1 = heirs.upsert(HeirEntity(0, c, 1, "A", "5a", null, 60, "pk", addedAt = 5))
        heirs.upsert(HeirEntity(0, c, 0, "B", "5b", null, 40, "pk", addedAt = 5))
        assertEquals(listOf("B", "A"), heirs.getByCommitment(c).map { it.name })
        assertEquals(100, heirs.getTotalProportion(c))
        assertEquals(2, heirs.getPendingAddressMigration().size)
        heirs.applyAddressMigration(h1, byteArrayOf(9))
        assertEquals(listOf("B"), heirs.getPendingAddressMigration().map { it.name })
        assertEquals(1, heirs.nullifyMigratedAddresses())
        assertEquals(0, heirs.nullifyMigratedAddresses())
        val a = heirs.getByCommitment(c).first { it.id == h1 }
        assertEquals("", a.moneroAddress); assertArrayEquals(byteArrayOf(9), a.heirAddrEnc)
        heirs.deactivate(h1)
        assertEquals(1, heirs.countActive(c))

        val bal = db.moneroBalanceDao()
        bal.upsert(MoneroBalanceEntity(1, "5v", 10, 0, 0, 0, 0, 0, 0))
        bal.updateBalance(7, 3, 120, 130, 1234)
        val b = bal.get()!!
        assertEquals(listOf(7L, 3L, 120L, 130L, 1234L, 10L),
            listOf(b.unlockedBalance, b.lockedBalance, b.scannedHeight, b.blockchainHeight, b.lastScanAt, b.totalReceived))
        bal.clearCache()
        assertNull(bal.get())

        val settings = db.appSettingsDao()
        settings.setLanguage("en")
        assertNull(settings.get())
        settings.upsert(AppSettingsEntity(rpcEndpointPrimary = "http://node.example", rpcEndpointFallback = null,
            zekoSequencerUrl = null, createdAt = 1))
        settings.setLanguage("en")
        assertEquals("en", settings.get()?.language)

        val log = db.emergencyExitLogDao()
        log.insert(EmergencyExitLogEntity(0, c, 1, "first", 100))
        log.insert(EmergencyExitLogEntity(0, c, 1, "second", 200, txHash = "t2"))
        assertEquals("second", log.getLatestByStage(c, 1)?.action)
        assertEquals(2, log.countByStage(c, 1))

        val fees = db.feeOperationDao()
        fees.insert(FeeOperationEntity(0, c, "deposit", 5, 33, 150.5, "5ad…", null, 967, "t1", "stagenet", "pending"))
        assertEquals(1, fees.updateStatusByTxHash("t1", "done"))
        assertEquals(listOf("done" to 150.5), fees.getByCommitment(c).map { it.status to it.xmrUsdRate })
    }

    @Test fun version12FileMigratesAndPassesSchemaValidation() = runBlocking {
        SecureDatabase.open(ctx, k1, k2).vaultRecordDao().upsert(vault())
        SecureDatabase.closeInstance()
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("vault.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("ALTER TABLE vault_records DROP COLUMN ds")
            it.version = 12
        }
        val rec = SecureDatabase.open(ctx, k1, k2).vaultRecordDao().getByCommitment(c)!!
        assertEquals(1, rec.deltaSchema)
    }

    @Test fun passphraseIsFixedHkdfOfK1AndK2() {
        val p = DatabaseKeyDerivator.derivePassphrase(k1, k2)
        assertEquals("695c8fcbfbad3c540e1139fe180b8497174d8452d3593e2191f31ab1fe40bc25",
            p.joinToString("") { "%02x".format(it) })
    }
}
