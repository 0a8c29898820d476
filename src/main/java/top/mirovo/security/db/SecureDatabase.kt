/*
 * Opens the single encrypted Room database. It derives a passphrase from the K1 seed and k2, hands
 * it to SQLCipher's SupportFactory and registers the schema migrations. The companion keeps the
 * instance and the passphrase array in @Volatile fields. closeInstance closes the database,
 * zeroizes the passphrase and clears both fields, and open and purgeTailFiles call it first.
 * getInstance returns null before open and after a close.
 */
package top.mirovo.security.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SupportFactory
import top.mirovo.security.MemoryGuard
import top.mirovo.security.db.dao.AppSettingsDao
import top.mirovo.security.db.dao.EmergencyExitLogDao
import top.mirovo.security.db.dao.FeeOperationDao
import top.mirovo.security.db.dao.HeirDao
import top.mirovo.security.db.dao.MoneroBalanceDao
import top.mirovo.security.db.dao.TxHistoryDao
import top.mirovo.security.db.dao.VaultRecordDao
import top.mirovo.security.db.entity.*

/**
 * 整个系统的 Room 数据库（加密）。
 *
 * 口令由 [DatabaseKeyDerivator] 从 K1 种子 + K2 派生。
 */
@Database(
    entities = [
        VaultRecordEntity::class,
        AppSettingsEntity::class,
        EmergencyExitLogEntity::class,
        MoneroBalanceEntity::class,
        HeirEntity::class,
        TxHistoryEntity::class,
        FeeOperationEntity::class
    ],
    version = DatabaseMigrations.LATEST_VERSION,
    exportSchema = false
)
abstract class SecureDatabase : RoomDatabase() {

    abstract fun vaultRecordDao(): VaultRecordDao
    abstract fun appSettingsDao(): AppSettingsDao
    abstract fun emergencyExitLogDao(): EmergencyExitLogDao
    abstract fun moneroBalanceDao(): MoneroBalanceDao
    abstract fun heirDao(): HeirDao
    abstract fun txHistoryDao(): TxHistoryDao
    abstract fun feeOperationDao(): FeeOperationDao

    companion object {
        private const val DB_NAME = "vault.db"

        @Volatile
        private var INSTANCE: SecureDatabase? = null

        /**
         * This is kept so closeInstance can zeroize the same array handed to SupportFactory.
         * isOpen treats null here as closed.
         */
        @Volatile
        private var currentPassphrase: ByteArray? = null

        /**
         * 用给定的 K1、K2 打开库实例。
         *
         * 打开前先调 [closeInstance]——同一进程只保留一个实例。
         *
         * @param context      内部取 applicationContext。
         * @param k1Seed        K1 种子。
         * @param k2           当前心钥 k2。
         */
        fun open(
            context: Context,
            k1Seed: ByteArray,
            k2: ByteArray
        ): SecureDatabase {
            // 先关闭旧实例。
            closeInstance()

            // The same K1 seed and k2 must yield the same passphrase on every open, or SQLCipher
            // cannot read the existing vault.db.
            val passphrase = DatabaseKeyDerivator.derivePassphrase(k1Seed, k2)
            currentPassphrase = passphrase

            val factory = SupportFactory(passphrase)
            // build does not touch the file. Room opens it, checks the key and runs migrations on
            // first database access, so failures surface there rather than in open.
            val db = Room.databaseBuilder(
                context.applicationContext,
                SecureDatabase::class.java,
                DB_NAME
            )
                .openHelperFactory(factory)
                .addMigrations(*DatabaseMigrations.ALL_MIGRATIONS)
                .build()

            INSTANCE = db
            return db
        }

        /**
         * 获取当前已打开的实例；未打开返回 null。
         */
        fun getInstance(): SecureDatabase? = INSTANCE
        // Renamed on the JVM: getInstance() is already the function above.
        val instance: SecureDatabase? @JvmName("instance") get() = getInstance()

        /**
         * 关闭并放弃实例引用，并把 passphrase zeroize。
         */
        fun closeInstance() {
            // The database is closed before the passphrase is wiped. Both fields are then nulled
            // so isOpen reports false.
            INSTANCE?.close()
            INSTANCE = null
            currentPassphrase?.let { MemoryGuard.zeroize(it) }
            currentPassphrase = null
        }

        /**
         * 当前是否有打开的实例及口令。
         */
        fun isOpen(): Boolean = INSTANCE != null && currentPassphrase != null

        /**
         * 关闭实例后删除 `vault.db`，以及同目录下所有以 `vault.db` 开头的文件（WAL/SHM 等）。
         */
        fun purgeTailFiles(context: Context) {
            closeInstance()
            // The loop below also deletes leftovers whose names start with vault.db, such as
            // vault.db-wal or vault.db-shm.
            context.deleteDatabase(DB_NAME)
            val parentFile = context.getDatabasePath(DB_NAME).parentFile
            if (parentFile != null) {
                // listFiles returns null if the directory cannot be read, and then nothing further
                // is deleted. Failures from individual deletes are ignored.
                val files = parentFile.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.name.startsWith(DB_NAME)) {
                            file.delete()
                        }
                    }
                }
            }
        }
    }
}
