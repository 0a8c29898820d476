/*
 * Upgrades the stored Room schema one version at a time. Each Migration object covers one version
 * pair and sends raw SQL through execSQL. Room applies the registered steps in order from the
 * installed version up to LATEST_VERSION, so each step can rely on the tables and columns left by
 * the steps before it. After the last step, Room checks every table against its entity, so the
 * column names, types and nullability written here must match those entities. ALL_MIGRATIONS is
 * the array SecureDatabase passes to its builder, and a step takes effect only once it is listed
 * there.
 */
package top.mirovo.security.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room Schema 迁移。
 */
object DatabaseMigrations {

    const val LATEST_VERSION = 13

    /**
     * 版本 1 到版本 2：
     * - 新增 emergency_exit_log 表
     * - 新增 fork_exit_timer 表
     * - 新增 monero_balance_cache 表
     * - vault_records 增加 last_synced_slot / last_claim_count 字段
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        // The CREATE statements use IF NOT EXISTS, so a table that is already present is left as
        // it is. The ALTER statements at the end have no such guard and fail if the column already
        // exists.
        override fun migrate(database: SupportSQLiteDatabase) {
            // 紧急退出日志表
                    database.execSQL(
                        """
                CREATE TABLE IF NOT EXISTS emergency_exit_log (
                    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                    commitment TEXT NOT NULL,
                    stage INTEGER NOT NULL,
                    action TEXT NOT NULL,
                    timestamp INTEGER NOT NULL,
                    details TEXT,
                    tx_hash TEXT
                )
                        """.trimIndent()
                    )
            // These are single-column indexes on commitment, stage and timestamp, each guarded
            // like the table itself.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_emergency_exit_log_commitment ON emergency_exit_log(commitment)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_emergency_exit_log_stage ON emergency_exit_log(stage)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_emergency_exit_log_timestamp ON emergency_exit_log(timestamp)")

            // Fork-driven exit timer
                    database.execSQL(
                        """
                CREATE TABLE IF NOT EXISTS fork_exit_timer (
                    id INTEGER NOT NULL PRIMARY KEY,
                    state INTEGER NOT NULL,
                    countdown_started_at INTEGER,
                    countdown_expires_at INTEGER,
                    auto_exited_at INTEGER,
                    cancelled_at INTEGER,
                    apk_version_at_start TEXT,
                    forked_circuit_version TEXT,
                    exited_commitment TEXT,
                    monero_tx_hash TEXT,
                    countdown_duration_ms INTEGER NOT NULL
                )
                        """.trimIndent()
                    )

            // Monero 余额缓存
                    database.execSQL(
                        """
                CREATE TABLE IF NOT EXISTS monero_balance_cache (
                    id INTEGER NOT NULL PRIMARY KEY,
                    address TEXT NOT NULL,
                    total_received INTEGER NOT NULL,
                    total_sent INTEGER NOT NULL,
                    locked_balance INTEGER NOT NULL,
                    unlocked_balance INTEGER NOT NULL,
                    scanned_height INTEGER NOT NULL,
                    blockchain_height INTEGER NOT NULL,
                    last_scan_at INTEGER NOT NULL
                )
                        """.trimIndent()
                    )

                    // SQLite accepts ADD COLUMN with NOT NULL only when a non-null DEFAULT is
                    // given, so every existing vault row gets 0 in both new columns.
                    database.execSQL("ALTER TABLE vault_records ADD COLUMN last_synced_slot INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN last_claim_count INTEGER NOT NULL DEFAULT 0")
            // This must run after the ALTER above, because the index names last_synced_slot and
            // would fail on a table without that column.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_vault_records_last_synced_slot ON vault_records(last_synced_slot)")
        }
    }

    /**
     * 版本 2 到版本 3 升级：
     * - 新增 heir_keys 表（继承人）
     * - 新增 qr_gifts 表（赠与记录）
     */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        // Only new tables are created here, so rows already stored in other tables are untouched.
        override fun migrate(database: SupportSQLiteDatabase) {
            // 继承人表
                    database.execSQL(
                        """
                CREATE TABLE IF NOT EXISTS heir_keys (
                    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                    commitment TEXT NOT NULL,
                    heir_index INTEGER NOT NULL,
                    name TEXT NOT NULL,
                    monero_address TEXT NOT NULL,
                    proportion INTEGER NOT NULL,
                    encrypted_heir_pubkey TEXT NOT NULL,
                    is_active INTEGER NOT NULL DEFAULT 1,
                    added_at INTEGER NOT NULL
                )
                        """.trimIndent()
                    )
            // Heir rows inserted without is_active take 1 from that column's DEFAULT.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_heir_keys_commitment ON heir_keys(commitment)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_heir_keys_heir_index ON heir_keys(heir_index)")

            // 赠与记录
                    database.execSQL(
                        """
                CREATE TABLE IF NOT EXISTS qr_gifts (
                    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                    commitment TEXT NOT NULL,
                    nonce TEXT NOT NULL,
                    amount INTEGER NOT NULL,
                    recipient_address TEXT,
                    qr_data TEXT NOT NULL,
                    status INTEGER NOT NULL,
                    created_at INTEGER NOT NULL,
                    claimed_at INTEGER,
                    expires_at INTEGER NOT NULL,
                    gift_tx_hash TEXT
                )
                        """.trimIndent()
                    )
            // MIGRATION_8_9 removes qr_gifts again, and SQLite drops these indexes together with
            // the table.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_qr_gifts_commitment ON qr_gifts(commitment)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_qr_gifts_nonce ON qr_gifts(nonce)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_qr_gifts_status ON qr_gifts(status)")
        }
    }

    // 手续费操作日志表
    val MIGRATION_4_5 = object : Migration(4, 5) {
        // This creates a new table only, so no existing data is rewritten.
        override fun migrate(database: SupportSQLiteDatabase) {
            // The amount columns are INTEGER, while xmr_usd_rate is REAL, so the rate is stored as
            // a floating-point value.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS fee_operations (
                    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                    commitment TEXT NOT NULL,
                    op_type TEXT NOT NULL,
                    fee_usd INTEGER NOT NULL,
                    fee_piconero INTEGER NOT NULL,
                    xmr_usd_rate REAL NOT NULL,
                    admin_address_masked TEXT NOT NULL,
                    vault_monero_address TEXT,
                    net_deposit_piconero INTEGER NOT NULL,
                    tx_hash TEXT NOT NULL,
                    mode TEXT NOT NULL,
                    status TEXT NOT NULL,
                    details TEXT,
                    created_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            database.execSQL("CREATE INDEX IF NOT EXISTS index_fee_operations_commitment ON fee_operations(commitment)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_fee_operations_created_at ON fee_operations(created_at)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_fee_operations_mode ON fee_operations(mode)")
        }
    }

    /**
     * 迁移 5→6：
     * - vault_records 增加 vm/orr/hs/hp 四列
     * - heir_keys 增加 k2_hash 列
     * 所有新增列均有 DEFAULT，不影响既有记录。
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        // Every new column is NOT NULL with a DEFAULT, so existing rows are filled during the
        // ALTER. vm, hs and hp become 0, orr becomes 1, and k2_hash becomes empty text.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE vault_records ADD COLUMN vm INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN orr INTEGER NOT NULL DEFAULT 1")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN hs INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN hp INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE heir_keys ADD COLUMN k2_hash TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * 迁移 6→7：vault_records 新增 payout_address 列，默认空串。
     */
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing vault rows get empty text here. MIGRATION_9_10 later adds payout_addr_enc
            // next to this column without touching it.
            database.execSQL("ALTER TABLE vault_records ADD COLUMN payout_address TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * 迁移 7→8：vault_records 新增 monero_pub_txid / monero_pub_height / monero_pub_fee 三列。
     */
    val MIGRATION_7_8 = object : Migration(7, 8) {
        // The two text columns default to empty text and monero_pub_height defaults to 0. Note
        // that monero_pub_fee is TEXT, not INTEGER.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE vault_records ADD COLUMN monero_pub_txid TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN monero_pub_height INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN monero_pub_fee TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * 迁移 8→9：删除 pending_tx_queue、chain_state_cache 与 qr_gifts 表。
     */
    val MIGRATION_8_9 = object : Migration(8, 9) {
        // IF EXISTS turns each drop into a no-op when the table is absent, so this step does not
        // fail on databases that never had one of them. Any rows in these tables are lost.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("DROP TABLE IF EXISTS pending_tx_queue")
            database.execSQL("DROP TABLE IF EXISTS chain_state_cache")
            database.execSQL("DROP TABLE IF EXISTS qr_gifts")
        }
    }

    /**
     * 迁移 9→10：新增 heir_addr_enc 列到 heir_keys 表 + payout_addr_enc 列到 vault_records 表。
     * 仅加列，不填充。
     */
    val MIGRATION_9_10 = object : Migration(9, 10) {
        // These BLOB columns are nullable and have no DEFAULT, so every existing row reads NULL in
        // them until a value is written.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE heir_keys ADD COLUMN heir_addr_enc BLOB")
            database.execSQL("ALTER TABLE vault_records ADD COLUMN payout_addr_enc BLOB")
        }
    }

    /**
     * 迁移 10→11：删除 fork_exit_timer 表。
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        // This removes the table created in MIGRATION_1_2, together with its rows. IF EXISTS keeps
        // the step from failing when the table is absent.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("DROP TABLE IF EXISTS fork_exit_timer")
        }
    }

    /**
     * 迁移 11→12：vault_records 增加 cv 列（circuitVersion），默认 14。
     */
    val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Every existing vault row receives 14 in cv, and later inserts that omit cv get the
            // same value.
            database.execSQL("ALTER TABLE vault_records ADD COLUMN cv INTEGER NOT NULL DEFAULT 14")
        }
    }

    /**
     * 迁移 12→13：vault_records 增加 ds 列（delegationScope），默认 1。
     */
    val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Every existing vault row receives 1 in ds.
            database.execSQL("ALTER TABLE vault_records ADD COLUMN ds INTEGER NOT NULL DEFAULT 1")
        }
    }

    /**
     * 打开数据库时注册的全部迁移。
     */
    val ALL_MIGRATIONS = arrayOf(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
        MIGRATION_9_10,
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13
    )
}
