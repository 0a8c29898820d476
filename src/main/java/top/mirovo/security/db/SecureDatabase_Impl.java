/*
 * Defines the Room database that stores seven tables (vault records, transaction history,
 * settings, emergency-exit log, cached balance, heir keys and fee operations) and hands out one
 * data-access object per table. On open, RoomOpenHelper uses the delegate built in
 * createOpenHelper to create, drop, migrate or validate the schema, comparing the stored identity
 * hash with the one passed in. After a database is opened, onOpen stores it in mDatabase and
 * starts the invalidation tracker, which watches all seven tables. Each DAO accessor creates its
 * object lazily once and reuses it afterwards. clearAllTables wipes row data but keeps the schema.
 */
package top.mirovo.security.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.mirovo.security.db.dao.AppSettingsDao;
import top.mirovo.security.db.dao.AppSettingsDao_Impl;
import top.mirovo.security.db.dao.EmergencyExitLogDao;
import top.mirovo.security.db.dao.EmergencyExitLogDao_Impl;
import top.mirovo.security.db.dao.FeeOperationDao;
import top.mirovo.security.db.dao.FeeOperationDao_Impl;
import top.mirovo.security.db.dao.HeirDao;
import top.mirovo.security.db.dao.HeirDao_Impl;
import top.mirovo.security.db.dao.MoneroBalanceDao;
import top.mirovo.security.db.dao.MoneroBalanceDao_Impl;
import top.mirovo.security.db.dao.TxHistoryDao;
import top.mirovo.security.db.dao.TxHistoryDao_Impl;
import top.mirovo.security.db.dao.VaultRecordDao;
import top.mirovo.security.db.dao.VaultRecordDao_Impl;

/**
 * The concrete database class. Every DAO it returns is built around this instance, so all DAOs
 * share its open helper, transactions and invalidation tracker.
 */
public final class SecureDatabase_Impl extends SecureDatabase {
    /**
     * Each DAO field starts null and is filled once by its accessor. The fields are volatile so
     * the unlocked null check in the accessors sees a fully constructed DAO that another thread
     * has published.
     */
    private volatile AppSettingsDao _appSettingsDao;
    private volatile EmergencyExitLogDao _emergencyExitLogDao;
    private volatile FeeOperationDao _feeOperationDao;
    private volatile HeirDao _heirDao;
    private volatile MoneroBalanceDao _moneroBalanceDao;
    private volatile TxHistoryDao _txHistoryDao;
    private volatile VaultRecordDao _vaultRecordDao;

    /**
     * Builds the SQLite open helper for this database. The RoomOpenHelper receives the schema
     * version, a delegate holding the DDL and validation logic, the current identity hash and a
     * second legacy hash. When the file is opened, RoomOpenHelper calls createAllTables and
     * onCreate for a new file, runs migrations or dropAllTables when the version differs, and
     * calls onValidateSchema; onOpen runs last in each case. The result is wrapped by the factory
     * from the configuration, so the underlying SQLite implementation is whatever the builder
     * supplied.
     */
    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 13 given to the delegate is the schema version. A database file whose stored version
        // differs from it goes through migration instead of simple validation.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase _db) {
                // vault_records is keyed by the commitment text rather than a numeric id, so
                // inserting a second row with the same commitment conflicts with the existing one.
                // Only payout_addr_enc may be null; every other column must be given a value.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `vault_records` (`commitment` TEXT NOT NULL, `owner` TEXT NOT NULL, `td` INTEGER NOT NULL, `tc` INTEGER NOT NULL, `te` INTEGER NOT NULL, `le` INTEGER NOT NULL, `pi` INTEGER NOT NULL, `np` INTEGER NOT NULL, `pt` INTEGER NOT NULL, `pp` INTEGER NOT NULL, `ph` TEXT NOT NULL, `ph2` TEXT NOT NULL, `en` TEXT NOT NULL, `er` TEXT NOT NULL, `eh` TEXT NOT NULL, `hc` INTEGER NOT NULL, `ru` INTEGER NOT NULL, `ic` INTEGER NOT NULL, `vm` INTEGER NOT NULL, `cv` INTEGER NOT NULL, `orr` INTEGER NOT NULL, `hs` INTEGER NOT NULL, `hp` INTEGER NOT NULL, `payout_address` TEXT NOT NULL, `payout_addr_enc` BLOB, `monero_pub_txid` TEXT NOT NULL, `monero_pub_height` INTEGER NOT NULL, `monero_pub_fee` TEXT NOT NULL, `ds` INTEGER NOT NULL, PRIMARY KEY(`commitment`))");
                // The three single-column indexes on owner, te and np are non-unique, so many
                // vault rows may share a value in any of them.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_records_owner` ON `vault_records` (`owner`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_records_te` ON `vault_records` (`te`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_records_np` ON `vault_records` (`np`)");
                // tx_history, emergency_exit_log, heir_keys and fee_operations use an
                // AUTOINCREMENT id, so SQLite never reuses an id, even after the highest row has
                // been deleted. None of the tables declares a foreign key, so a commitment stored
                // here is not checked against vault_records, and deleting a vault row leaves its
                // related rows in place.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tx_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `commitment` TEXT NOT NULL, `tx_hash` TEXT, `tx_type` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `status` INTEGER NOT NULL, `block_height` INTEGER, `error` TEXT, `xmr_rate_cents` INTEGER NOT NULL)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_tx_history_commitment` ON `tx_history` (`commitment`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_tx_history_timestamp` ON `tx_history` (`timestamp`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_tx_history_status` ON `tx_history` (`status`)");
                // app_settings and monero_balance_cache have a plain INTEGER NOT NULL primary key
                // without AUTOINCREMENT. Their id therefore serves as a fixed key chosen by the
                // inserting code, not a running counter.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` INTEGER NOT NULL, `tor_enabled` INTEGER NOT NULL, `rpc_endpoint_primary` TEXT NOT NULL, `rpc_endpoint_fallback` TEXT, `zeko_sequencer_url` TEXT, `language` TEXT NOT NULL, `auto_lock_seconds` INTEGER NOT NULL, `biometric_required` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `emergency_exit_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `commitment` TEXT NOT NULL, `stage` INTEGER NOT NULL, `action` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `details` TEXT, `tx_hash` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_emergency_exit_log_commitment` ON `emergency_exit_log` (`commitment`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_emergency_exit_log_stage` ON `emergency_exit_log` (`stage`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_emergency_exit_log_timestamp` ON `emergency_exit_log` (`timestamp`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `monero_balance_cache` (`id` INTEGER NOT NULL, `address` TEXT NOT NULL, `total_received` INTEGER NOT NULL, `total_sent` INTEGER NOT NULL, `locked_balance` INTEGER NOT NULL, `unlocked_balance` INTEGER NOT NULL, `scanned_height` INTEGER NOT NULL, `blockchain_height` INTEGER NOT NULL, `last_scan_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `heir_keys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `commitment` TEXT NOT NULL, `heir_index` INTEGER NOT NULL, `name` TEXT NOT NULL, `monero_address` TEXT NOT NULL, `heir_addr_enc` BLOB, `proportion` INTEGER NOT NULL, `encrypted_heir_pubkey` TEXT NOT NULL, `k2_hash` TEXT NOT NULL, `is_active` INTEGER NOT NULL, `added_at` INTEGER NOT NULL)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_heir_keys_commitment` ON `heir_keys` (`commitment`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_heir_keys_heir_index` ON `heir_keys` (`heir_index`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `fee_operations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `commitment` TEXT NOT NULL, `op_type` TEXT NOT NULL, `fee_usd` INTEGER NOT NULL, `fee_piconero` INTEGER NOT NULL, `xmr_usd_rate` REAL NOT NULL, `admin_address_masked` TEXT NOT NULL, `vault_monero_address` TEXT, `net_deposit_piconero` INTEGER NOT NULL, `tx_hash` TEXT NOT NULL, `mode` TEXT NOT NULL, `status` TEXT NOT NULL, `details` TEXT, `created_at` INTEGER NOT NULL)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fee_operations_commitment` ON `fee_operations` (`commitment`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fee_operations_created_at` ON `fee_operations` (`created_at`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fee_operations_mode` ON `fee_operations` (`mode`)");
                // room_master_table holds the identity hash of this schema. INSERT OR REPLACE with
                // a fixed id keeps exactly one row, so recreating the tables overwrites the hash
                // instead of adding a second one. RoomOpenHelper reads this row on later opens and
                // compares it with the hash passed to its constructor.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here is the same string passed to RoomOpenHelper below. If the
                // two ever differ, the next open treats the file as belonging to another schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9638b35e4bdc26889d4b94761caec2a3')");
            }

            // Drops the seven entity tables when a destructive migration is applied, leaving
            // room_master_table in place. RoomOpenHelper then calls createAllTables, which
            // replaces the identity row. Registered callbacks are told of the destructive
            // migration only after the drops, so they see the empty file.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `vault_records`");
                _db.execSQL("DROP TABLE IF EXISTS `tx_history`");
                _db.execSQL("DROP TABLE IF EXISTS `app_settings`");
                _db.execSQL("DROP TABLE IF EXISTS `emergency_exit_log`");
                _db.execSQL("DROP TABLE IF EXISTS `monero_balance_cache`");
                _db.execSQL("DROP TABLE IF EXISTS `heir_keys`");
                _db.execSQL("DROP TABLE IF EXISTS `fee_operations`");
                List<? extends RoomDatabase.Callback> list = SecureDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onDestructiveMigration(_db);
                    }
                }
            }

            // Runs after createAllTables for a new database file and lets each registered callback
            // act on it, for example to seed rows. mCallbacks may be null when the builder was
            // given none, which is why it is checked first.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase _db) {
                List<? extends RoomDatabase.Callback> list = SecureDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onCreate(_db);
                    }
                }
            }

            // Runs on every successful open after creation, migration or validation. mDatabase
            // must be set before the invalidation tracker is initialised, because the tracker
            // prepares its tracking state on this connection. Callbacks run last, so they see a
            // database whose change tracking is already active.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase _db) {
                SecureDatabase_Impl.this.mDatabase = _db;
                SecureDatabase_Impl.this.internalInitInvalidationTracker(_db);
                List<? extends RoomDatabase.Callback> list = SecureDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onOpen(_db);
                    }
                }
            }

            // Runs before migrations and removes Room's full-text-search sync triggers so
            // migrations can change tables freely. None of the tables created above are full-text
            // tables.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Intentionally empty: no post-migration work is needed because no full-text tables
            // need their sync triggers recreated.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Checks that the on-disk schema matches what the DAOs expect, one table at a time,
            // and returns at the first mismatch with a message containing both the expected and
            // the found description. For example, if a file's tx_history lacked xmr_rate_cents,
            // TableInfo.read would report nine columns against the ten expected here, equals would
            // fail, and the returned invalid result makes RoomOpenHelper throw instead of opening
            // the database. A valid result is returned only after all seven tables match.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The map capacity equals the number of columns put into it. In each Column, the
                // boolean is the NOT NULL flag and the following integer is the column's position
                // in the primary key (1 for the key column, 0 otherwise). The null means no
                // DEFAULT clause is expected.
                HashMap<String, TableInfo.Column> _columnsVaultRecords = new HashMap<>(29);
                _columnsVaultRecords.put("commitment", new TableInfo.Column("commitment", "TEXT", true, 1, null, 1));
                _columnsVaultRecords.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("td", new TableInfo.Column("td", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("tc", new TableInfo.Column("tc", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("te", new TableInfo.Column("te", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("pi", new TableInfo.Column("pi", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("np", new TableInfo.Column("np", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("pt", new TableInfo.Column("pt", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("pp", new TableInfo.Column("pp", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("ph", new TableInfo.Column("ph", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("ph2", new TableInfo.Column("ph2", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("en", new TableInfo.Column("en", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("er", new TableInfo.Column("er", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("eh", new TableInfo.Column("eh", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("hc", new TableInfo.Column("hc", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("ru", new TableInfo.Column("ru", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("ic", new TableInfo.Column("ic", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("vm", new TableInfo.Column("vm", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("cv", new TableInfo.Column("cv", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("orr", new TableInfo.Column("orr", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("hs", new TableInfo.Column("hs", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("hp", new TableInfo.Column("hp", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("payout_address", new TableInfo.Column("payout_address", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("payout_addr_enc", new TableInfo.Column("payout_addr_enc", "BLOB", false, 0, null, 1));
                _columnsVaultRecords.put("monero_pub_txid", new TableInfo.Column("monero_pub_txid", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("monero_pub_height", new TableInfo.Column("monero_pub_height", "INTEGER", true, 0, null, 1));
                _columnsVaultRecords.put("monero_pub_fee", new TableInfo.Column("monero_pub_fee", "TEXT", true, 0, null, 1));
                _columnsVaultRecords.put("ds", new TableInfo.Column("ds", "INTEGER", true, 0, null, 1));
                // vault_records declares no foreign keys, so the expected set is empty; a foreign
                // key found on disk would make equals fail.
                HashSet<TableInfo.ForeignKey> _foreignKeysVaultRecords = new HashSet<>(0);
                // Each Index is non-unique and covers one ascending column. The names must match
                // the CREATE INDEX statements, because a renamed index counts as a schema
                // mismatch.
                HashSet<TableInfo.Index> _indicesVaultRecords = new HashSet<>(3);
                _indicesVaultRecords.add(new TableInfo.Index("index_vault_records_owner", false, Arrays.asList("owner"), Arrays.asList("ASC")));
                _indicesVaultRecords.add(new TableInfo.Index("index_vault_records_te", false, Arrays.asList("te"), Arrays.asList("ASC")));
                _indicesVaultRecords.add(new TableInfo.Index("index_vault_records_np", false, Arrays.asList("np"), Arrays.asList("ASC")));
                TableInfo _infoVaultRecords = new TableInfo("vault_records", _columnsVaultRecords, _foreignKeysVaultRecords, _indicesVaultRecords);
                // TableInfo.read queries the live file for its columns, foreign keys and indexes,
                // so this comparison reflects the actual schema, not the DDL above.
                TableInfo _existingVaultRecords = TableInfo.read(_db, "vault_records");
                if (!_infoVaultRecords.equals(_existingVaultRecords)) {
                    return new RoomOpenHelper.ValidationResult(false, "vault_records(top.mirovo.security.db.entity.VaultRecordEntity).\n Expected:\n" + _infoVaultRecords + "\n Found:\n" + _existingVaultRecords);
                }
                // tx_history permits null only in tx_hash, block_height and error, matching its
                // CREATE TABLE statement.
                HashMap<String, TableInfo.Column> _columnsTxHistory = new HashMap<>(10);
                _columnsTxHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTxHistory.put("commitment", new TableInfo.Column("commitment", "TEXT", true, 0, null, 1));
                _columnsTxHistory.put("tx_hash", new TableInfo.Column("tx_hash", "TEXT", false, 0, null, 1));
                _columnsTxHistory.put("tx_type", new TableInfo.Column("tx_type", "INTEGER", true, 0, null, 1));
                _columnsTxHistory.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, 1));
                _columnsTxHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsTxHistory.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsTxHistory.put("block_height", new TableInfo.Column("block_height", "INTEGER", false, 0, null, 1));
                _columnsTxHistory.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, 1));
                _columnsTxHistory.put("xmr_rate_cents", new TableInfo.Column("xmr_rate_cents", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysTxHistory = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesTxHistory = new HashSet<>(3);
                _indicesTxHistory.add(new TableInfo.Index("index_tx_history_commitment", false, Arrays.asList("commitment"), Arrays.asList("ASC")));
                _indicesTxHistory.add(new TableInfo.Index("index_tx_history_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
                _indicesTxHistory.add(new TableInfo.Index("index_tx_history_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
                TableInfo _infoTxHistory = new TableInfo("tx_history", _columnsTxHistory, _foreignKeysTxHistory, _indicesTxHistory);
                TableInfo _existingTxHistory = TableInfo.read(_db, "tx_history");
                if (!_infoTxHistory.equals(_existingTxHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "tx_history(top.mirovo.security.db.entity.TxHistoryEntity).\n Expected:\n" + _infoTxHistory + "\n Found:\n" + _existingTxHistory);
                }
                // app_settings has no indexes. The empty index set means any index found on disk
                // fails validation.
                HashMap<String, TableInfo.Column> _columnsAppSettings = new HashMap<>(9);
                _columnsAppSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsAppSettings.put("tor_enabled", new TableInfo.Column("tor_enabled", "INTEGER", true, 0, null, 1));
                _columnsAppSettings.put("rpc_endpoint_primary", new TableInfo.Column("rpc_endpoint_primary", "TEXT", true, 0, null, 1));
                _columnsAppSettings.put("rpc_endpoint_fallback", new TableInfo.Column("rpc_endpoint_fallback", "TEXT", false, 0, null, 1));
                _columnsAppSettings.put("zeko_sequencer_url", new TableInfo.Column("zeko_sequencer_url", "TEXT", false, 0, null, 1));
                _columnsAppSettings.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
                _columnsAppSettings.put("auto_lock_seconds", new TableInfo.Column("auto_lock_seconds", "INTEGER", true, 0, null, 1));
                _columnsAppSettings.put("biometric_required", new TableInfo.Column("biometric_required", "INTEGER", true, 0, null, 1));
                _columnsAppSettings.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysAppSettings = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesAppSettings = new HashSet<>(0);
                TableInfo _infoAppSettings = new TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings);
                TableInfo _existingAppSettings = TableInfo.read(_db, "app_settings");
                if (!_infoAppSettings.equals(_existingAppSettings)) {
                    return new RoomOpenHelper.ValidationResult(false, "app_settings(top.mirovo.security.db.entity.AppSettingsEntity).\n Expected:\n" + _infoAppSettings + "\n Found:\n" + _existingAppSettings);
                }
                // The emergency_exit_log expectations have seven columns, with details and tx_hash
                // nullable, plus three indexes.
                HashMap<String, TableInfo.Column> _columnsEmergencyExitLog = new HashMap<>(7);
                _columnsEmergencyExitLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsEmergencyExitLog.put("commitment", new TableInfo.Column("commitment", "TEXT", true, 0, null, 1));
                _columnsEmergencyExitLog.put("stage", new TableInfo.Column("stage", "INTEGER", true, 0, null, 1));
                _columnsEmergencyExitLog.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
                _columnsEmergencyExitLog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsEmergencyExitLog.put("details", new TableInfo.Column("details", "TEXT", false, 0, null, 1));
                _columnsEmergencyExitLog.put("tx_hash", new TableInfo.Column("tx_hash", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysEmergencyExitLog = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesEmergencyExitLog = new HashSet<>(3);
                _indicesEmergencyExitLog.add(new TableInfo.Index("index_emergency_exit_log_commitment", false, Arrays.asList("commitment"), Arrays.asList("ASC")));
                _indicesEmergencyExitLog.add(new TableInfo.Index("index_emergency_exit_log_stage", false, Arrays.asList("stage"), Arrays.asList("ASC")));
                _indicesEmergencyExitLog.add(new TableInfo.Index("index_emergency_exit_log_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
                TableInfo _infoEmergencyExitLog = new TableInfo("emergency_exit_log", _columnsEmergencyExitLog, _foreignKeysEmergencyExitLog, _indicesEmergencyExitLog);
                TableInfo _existingEmergencyExitLog = TableInfo.read(_db, "emergency_exit_log");
                if (!_infoEmergencyExitLog.equals(_existingEmergencyExitLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "emergency_exit_log(top.mirovo.security.db.entity.EmergencyExitLogEntity).\n Expected:\n" + _infoEmergencyExitLog + "\n Found:\n" + _existingEmergencyExitLog);
                }
                // monero_balance_cache has nine non-null columns and no indexes. Every balance and
                // height field must be present in every row.
                HashMap<String, TableInfo.Column> _columnsMoneroBalanceCache = new HashMap<>(9);
                _columnsMoneroBalanceCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsMoneroBalanceCache.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("total_received", new TableInfo.Column("total_received", "INTEGER", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("total_sent", new TableInfo.Column("total_sent", "INTEGER", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("locked_balance", new TableInfo.Column("locked_balance", "INTEGER", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("unlocked_balance", new TableInfo.Column("unlocked_balance", "INTEGER", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("scanned_height", new TableInfo.Column("scanned_height", "INTEGER", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("blockchain_height", new TableInfo.Column("blockchain_height", "INTEGER", true, 0, null, 1));
                _columnsMoneroBalanceCache.put("last_scan_at", new TableInfo.Column("last_scan_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysMoneroBalanceCache = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesMoneroBalanceCache = new HashSet<>(0);
                TableInfo _infoMoneroBalanceCache = new TableInfo("monero_balance_cache", _columnsMoneroBalanceCache, _foreignKeysMoneroBalanceCache, _indicesMoneroBalanceCache);
                TableInfo _existingMoneroBalanceCache = TableInfo.read(_db, "monero_balance_cache");
                if (!_infoMoneroBalanceCache.equals(_existingMoneroBalanceCache)) {
                    return new RoomOpenHelper.ValidationResult(false, "monero_balance_cache(top.mirovo.security.db.entity.MoneroBalanceEntity).\n Expected:\n" + _infoMoneroBalanceCache + "\n Found:\n" + _existingMoneroBalanceCache);
                }
                // heir_keys allows null only in heir_addr_enc. Its two indexes match the CREATE
                // INDEX statements for commitment and heir_index.
                HashMap<String, TableInfo.Column> _columnsHeirKeys = new HashMap<>(11);
                _columnsHeirKeys.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsHeirKeys.put("commitment", new TableInfo.Column("commitment", "TEXT", true, 0, null, 1));
                _columnsHeirKeys.put("heir_index", new TableInfo.Column("heir_index", "INTEGER", true, 0, null, 1));
                _columnsHeirKeys.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsHeirKeys.put("monero_address", new TableInfo.Column("monero_address", "TEXT", true, 0, null, 1));
                _columnsHeirKeys.put("heir_addr_enc", new TableInfo.Column("heir_addr_enc", "BLOB", false, 0, null, 1));
                _columnsHeirKeys.put("proportion", new TableInfo.Column("proportion", "INTEGER", true, 0, null, 1));
                _columnsHeirKeys.put("encrypted_heir_pubkey", new TableInfo.Column("encrypted_heir_pubkey", "TEXT", true, 0, null, 1));
                _columnsHeirKeys.put("k2_hash", new TableInfo.Column("k2_hash", "TEXT", true, 0, null, 1));
                _columnsHeirKeys.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, 1));
                _columnsHeirKeys.put("added_at", new TableInfo.Column("added_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysHeirKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesHeirKeys = new HashSet<>(2);
                _indicesHeirKeys.add(new TableInfo.Index("index_heir_keys_commitment", false, Arrays.asList("commitment"), Arrays.asList("ASC")));
                _indicesHeirKeys.add(new TableInfo.Index("index_heir_keys_heir_index", false, Arrays.asList("heir_index"), Arrays.asList("ASC")));
                TableInfo _infoHeirKeys = new TableInfo("heir_keys", _columnsHeirKeys, _foreignKeysHeirKeys, _indicesHeirKeys);
                TableInfo _existingHeirKeys = TableInfo.read(_db, "heir_keys");
                if (!_infoHeirKeys.equals(_existingHeirKeys)) {
                    return new RoomOpenHelper.ValidationResult(false, "heir_keys(top.mirovo.security.db.entity.HeirEntity).\n Expected:\n" + _infoHeirKeys + "\n Found:\n" + _existingHeirKeys);
                }
                // fee_operations is the only table with a REAL column, xmr_usd_rate. The type
                // string must read exactly REAL for the comparison to pass.
                HashMap<String, TableInfo.Column> _columnsFeeOperations = new HashMap<>(14);
                _columnsFeeOperations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFeeOperations.put("commitment", new TableInfo.Column("commitment", "TEXT", true, 0, null, 1));
                _columnsFeeOperations.put("op_type", new TableInfo.Column("op_type", "TEXT", true, 0, null, 1));
                _columnsFeeOperations.put("fee_usd", new TableInfo.Column("fee_usd", "INTEGER", true, 0, null, 1));
                _columnsFeeOperations.put("fee_piconero", new TableInfo.Column("fee_piconero", "INTEGER", true, 0, null, 1));
                _columnsFeeOperations.put("xmr_usd_rate", new TableInfo.Column("xmr_usd_rate", "REAL", true, 0, null, 1));
                _columnsFeeOperations.put("admin_address_masked", new TableInfo.Column("admin_address_masked", "TEXT", true, 0, null, 1));
                _columnsFeeOperations.put("vault_monero_address", new TableInfo.Column("vault_monero_address", "TEXT", false, 0, null, 1));
                _columnsFeeOperations.put("net_deposit_piconero", new TableInfo.Column("net_deposit_piconero", "INTEGER", true, 0, null, 1));
                _columnsFeeOperations.put("tx_hash", new TableInfo.Column("tx_hash", "TEXT", true, 0, null, 1));
                _columnsFeeOperations.put("mode", new TableInfo.Column("mode", "TEXT", true, 0, null, 1));
                _columnsFeeOperations.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                _columnsFeeOperations.put("details", new TableInfo.Column("details", "TEXT", false, 0, null, 1));
                _columnsFeeOperations.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysFeeOperations = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesFeeOperations = new HashSet<>(3);
                _indicesFeeOperations.add(new TableInfo.Index("index_fee_operations_commitment", false, Arrays.asList("commitment"), Arrays.asList("ASC")));
                _indicesFeeOperations.add(new TableInfo.Index("index_fee_operations_created_at", false, Arrays.asList("created_at"), Arrays.asList("ASC")));
                _indicesFeeOperations.add(new TableInfo.Index("index_fee_operations_mode", false, Arrays.asList("mode"), Arrays.asList("ASC")));
                TableInfo _infoFeeOperations = new TableInfo("fee_operations", _columnsFeeOperations, _foreignKeysFeeOperations, _indicesFeeOperations);
                TableInfo _existingFeeOperations = TableInfo.read(_db, "fee_operations");
                if (!_infoFeeOperations.equals(_existingFeeOperations)) {
                    return new RoomOpenHelper.ValidationResult(false, "fee_operations(top.mirovo.security.db.entity.FeeOperationEntity).\n Expected:\n" + _infoFeeOperations + "\n Found:\n" + _existingFeeOperations);
                }
                // Reached only when all seven tables match, which lets RoomOpenHelper go on to
                // write the identity row if needed and call onOpen.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9638b35e4bdc26889d4b94761caec2a3", "8c1b711cb1b4d3472e7357bd3fecbe77");
        // The configuration passes the name and context from the Room builder and installs
        // openHelper as the callback. All schema decisions described above then happen inside the
        // helper returned by the factory.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * The tracker watches the seven entity tables by name, so writes to any of them notify
     * observers such as reactive queries. The two maps are empty because no table has full-text
     * shadow tables and no database views are declared.
     */
    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "vault_records", "tx_history", "app_settings", "emergency_exit_log", "monero_balance_cache", "heir_keys", "fee_operations");
    }

    /**
     * Deletes every row from the seven tables but leaves the tables, indexes and identity row
     * intact. It must be called off the main thread, and the assertion enforces this. The deletes
     * run in one transaction, so either all tables are emptied or, if a statement throws, none
     * are.
     */
    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // endTransaction sits in finally so the transaction is closed even when a delete throws.
        // In that case setTransactionSuccessful is skipped and the deletes roll back.
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `vault_records`");
            _db.execSQL("DELETE FROM `tx_history`");
            _db.execSQL("DELETE FROM `app_settings`");
            _db.execSQL("DELETE FROM `emergency_exit_log`");
            _db.execSQL("DELETE FROM `monero_balance_cache`");
            _db.execSQL("DELETE FROM `heir_keys`");
            _db.execSQL("DELETE FROM `fee_operations`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint copies the logged changes into the main database file. The
            // returned cursor is closed at once because only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. When clearAllTables was called within an
            // outer transaction, the rebuild that shrinks the file is skipped, while the row
            // deletes still stand.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Maps each DAO interface to the type converter classes its implementation needs. Room checks
     * this against the converters supplied to the builder, so a DAO that needs a converter nobody
     * provided fails when the database is built rather than at query time.
     */
    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(VaultRecordDao.class, VaultRecordDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(TxHistoryDao.class, TxHistoryDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(AppSettingsDao.class, AppSettingsDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(EmergencyExitLogDao.class, EmergencyExitLogDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(MoneroBalanceDao.class, MoneroBalanceDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(HeirDao.class, HeirDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(FeeOperationDao.class, FeeOperationDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * No auto-migration specs are declared, so the returned set is empty.
     */
    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    /**
     * Returns an empty list, so moving from an older schema version depends on whatever migrations
     * or fallback the builder configured.
     */
    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }

    /**
     * Uses double-checked locking. The first read without a lock returns an existing DAO cheaply.
     * Otherwise the null check is repeated inside synchronized(this), so two threads racing on
     * first use build only one VaultRecordDao_Impl, and both get that instance. The remaining
     * accessors follow the same pattern and all lock on this database object.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public VaultRecordDao vaultRecordDao() {
        VaultRecordDao vaultRecordDao;
        if (this._vaultRecordDao != null) {
            return this._vaultRecordDao;
        }
        synchronized (this) {
            if (this._vaultRecordDao == null) {
                this._vaultRecordDao = new VaultRecordDao_Impl(this);
            }
            // The instance is read into a local while the lock is still held, so the returned
            // value is the one this thread saw published.
            vaultRecordDao = this._vaultRecordDao;
        }
        return vaultRecordDao;
    }

    /**
     * Same lazy, single-instance construction as vaultRecordDao. A TxHistoryDao_Impl is created
     * once and shared by all callers.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public TxHistoryDao txHistoryDao() {
        TxHistoryDao txHistoryDao;
        if (this._txHistoryDao != null) {
            return this._txHistoryDao;
        }
        synchronized (this) {
            if (this._txHistoryDao == null) {
                this._txHistoryDao = new TxHistoryDao_Impl(this);
            }
            txHistoryDao = this._txHistoryDao;
        }
        return txHistoryDao;
    }

    /**
     * Lazily builds and caches one AppSettingsDao_Impl, with the same unlocked fast path and
     * locked second check.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public AppSettingsDao appSettingsDao() {
        AppSettingsDao appSettingsDao;
        if (this._appSettingsDao != null) {
            return this._appSettingsDao;
        }
        synchronized (this) {
            if (this._appSettingsDao == null) {
                this._appSettingsDao = new AppSettingsDao_Impl(this);
            }
            appSettingsDao = this._appSettingsDao;
        }
        return appSettingsDao;
    }

    /**
     * Lazily builds and caches one EmergencyExitLogDao_Impl under the same locking scheme.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public EmergencyExitLogDao emergencyExitLogDao() {
        EmergencyExitLogDao emergencyExitLogDao;
        if (this._emergencyExitLogDao != null) {
            return this._emergencyExitLogDao;
        }
        synchronized (this) {
            if (this._emergencyExitLogDao == null) {
                this._emergencyExitLogDao = new EmergencyExitLogDao_Impl(this);
            }
            emergencyExitLogDao = this._emergencyExitLogDao;
        }
        return emergencyExitLogDao;
    }

    /**
     * Lazily builds and caches one MoneroBalanceDao_Impl under the same locking scheme.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public MoneroBalanceDao moneroBalanceDao() {
        MoneroBalanceDao moneroBalanceDao;
        if (this._moneroBalanceDao != null) {
            return this._moneroBalanceDao;
        }
        synchronized (this) {
            if (this._moneroBalanceDao == null) {
                this._moneroBalanceDao = new MoneroBalanceDao_Impl(this);
            }
            moneroBalanceDao = this._moneroBalanceDao;
        }
        return moneroBalanceDao;
    }

    /**
     * Lazily builds and caches one HeirDao_Impl under the same locking scheme.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public HeirDao heirDao() {
        HeirDao heirDao;
        if (this._heirDao != null) {
            return this._heirDao;
        }
        synchronized (this) {
            if (this._heirDao == null) {
                this._heirDao = new HeirDao_Impl(this);
            }
            heirDao = this._heirDao;
        }
        return heirDao;
    }

    /**
     * Lazily builds and caches one FeeOperationDao_Impl. It shares the database-wide lock, so
     * first-time creation of different DAOs is serialised, while later calls skip the lock
     * entirely.
     */
    @Override // top.mirovo.security.db.SecureDatabase
    public FeeOperationDao feeOperationDao() {
        FeeOperationDao feeOperationDao;
        if (this._feeOperationDao != null) {
            return this._feeOperationDao;
        }
        synchronized (this) {
            if (this._feeOperationDao == null) {
                this._feeOperationDao = new FeeOperationDao_Impl(this);
            }
            feeOperationDao = this._feeOperationDao;
        }
        return feeOperationDao;
    }
}
