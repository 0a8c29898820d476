/*
 * Caches one balance record, row 1 of monero_balance_cache, and reads or changes it through
 * suspend functions. upsert writes a full entity with an INSERT OR REPLACE adapter in its own
 * transaction. get, updateBalance and clearCache go through the private __query, __read, __write
 * and __update wrappers into DaoSupport, passing __entityCursorConverter to map rows. Both shared
 * statements are built in the constructor and reused on every call.
 */
package top.mirovo.security.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import top.mirovo.security.db.entity.MoneroBalanceEntity;

/**
 * DAO for monero_balance_cache, a single cached row with id 1. updateBalance changes nothing until
 * upsert has created the row, and after clearCache get returns null.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MoneroBalanceDao_Impl implements MoneroBalanceDao {
  private final RoomDatabase __db;

  // Replace semantics: upsert overwrites address, totals, heights and scan time together, which is
  // the only way to set total_received and total_sent.
  private final EntityInsertionAdapter<MoneroBalanceEntity> __insertionAdapterOfMoneroBalanceEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBalance;

  private final SharedSQLiteStatement __preparedStmtOfClearCache;

  public MoneroBalanceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMoneroBalanceEntity = new EntityInsertionAdapter<MoneroBalanceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order must match the value order in bind, since values are bound by position.
        return "INSERT OR REPLACE INTO `monero_balance_cache` (`id`,`address`,`total_received`,`total_sent`,`locked_balance`,`unlocked_balance`,`scanned_height`,`blockchain_height`,`last_scan_at`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MoneroBalanceEntity entity) {
        // Amounts and heights are bound as longs, so no precision is lost between the entity and
        // the table.
        SimpleSQLiteQuery.bind(statement, new Object[] {entity.getId(), entity.getAddress(),
            entity.getTotalReceived(), entity.getTotalSent(), entity.getLockedBalance(),
            entity.getUnlockedBalance(), entity.getScannedHeight(), entity.getBlockchainHeight(),
            entity.getLastScanAt()});
      }
    };
    // The five values are written in one statement, so readers never see a half-updated scan.
    this.__preparedStmtOfUpdateBalance = __update("UPDATE monero_balance_cache SET unlocked_balance = ?, locked_balance = ?, scanned_height = ?, blockchain_height = ?, last_scan_at = ? WHERE id = 1");
    // Once row 1 is deleted, get completes with null and updateBalance affects no rows until the
    // next upsert.
    this.__preparedStmtOfClearCache = __update("DELETE FROM monero_balance_cache WHERE id = 1");
  }

  @Override
  public Object upsert(final MoneroBalanceEntity balance,
      final Continuation<? super Unit> $completion) {
    // Runs on Room's transaction dispatcher; without setTransactionSuccessful the insert would be
    // rolled back in endTransaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMoneroBalanceEntity.insert(balance);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final Continuation<? super MoneroBalanceEntity> $completion) {
    // _single is true, so DaoSupport.read completes with the first mapped row or null when the
    // table is empty.
    return __read(__query("SELECT * FROM monero_balance_cache WHERE id = 1"), true, $completion);
  }

  @Override
  public Object updateBalance(final long unlocked, final long locked, final long scannedHeight,
      final long chainHeight, final long scanAt, final Continuation<? super Unit> $completion) {
    // The arguments must keep this order to match the placeholders: unlocked, locked,
    // scannedHeight, chainHeight, scanAt. _count false makes the call complete with Unit, not the
    // changed-row count.
    return __write(__preparedStmtOfUpdateBalance, false, $completion, unlocked, locked, scannedHeight, chainHeight, scanAt);
  }

  @Override
  public Object clearCache(final Continuation<? super Unit> $completion) {
    // Binds no arguments; the number of deleted rows is discarded.
    return __write(__preparedStmtOfClearCache, false, $completion);
  }

  // DaoSupport.read calls this once per row, so column indexes are looked up again for each row; a
  // missing column throws.
  private MoneroBalanceEntity __entityCursorConverter(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
    final int _cursorIndexOfTotalReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "total_received");
    final int _cursorIndexOfTotalSent = CursorUtil.getColumnIndexOrThrow(_cursor, "total_sent");
    final int _cursorIndexOfLockedBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "locked_balance");
    final int _cursorIndexOfUnlockedBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "unlocked_balance");
    final int _cursorIndexOfScannedHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "scanned_height");
    final int _cursorIndexOfBlockchainHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "blockchain_height");
    final int _cursorIndexOfLastScanAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_scan_at");
    // id is read as an int and every amount, height and timestamp as a long; address has no NULL
    // check.
    return new MoneroBalanceEntity(_cursor.getInt(_cursorIndexOfId),
        _cursor.getString(_cursorIndexOfAddress), _cursor.getLong(_cursorIndexOfTotalReceived),
        _cursor.getLong(_cursorIndexOfTotalSent), _cursor.getLong(_cursorIndexOfLockedBalance),
        _cursor.getLong(_cursorIndexOfUnlockedBalance), _cursor.getLong(_cursorIndexOfScannedHeight),
        _cursor.getLong(_cursorIndexOfBlockchainHeight), _cursor.getLong(_cursorIndexOfLastScanAt));
  }

  // Acquires a pooled query sized to the argument count and binds the arguments in order;
  // DaoSupport.read releases it.
  private static RoomSQLiteQuery __query(final String _sql, final Object... _args) {
    return DaoSupport.query(_sql, _args);
  }

  // T comes from the caller's continuation; DaoSupport.read's unchecked cast yields an entity or
  // null here because _single is true.
  private <T> Object __read(final RoomSQLiteQuery _statement, final boolean _single,
      final Continuation<? super T> $completion) {
    return DaoSupport.read(__db, _statement, _single, this::__entityCursorConverter, $completion);
  }

  // Opens its own transaction around one statement execution and always releases the shared
  // statement.
  private <T> Object __write(final SharedSQLiteStatement _shared, final boolean _count,
      final Continuation<? super T> $completion, final Object... _args) {
    return DaoSupport.write(__db, _shared, _count, $completion, _args);
  }

  private SharedSQLiteStatement __update(final String _query) {
    return DaoSupport.update(__db, _query);
  }

  // No type converters: every column is a primitive or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
