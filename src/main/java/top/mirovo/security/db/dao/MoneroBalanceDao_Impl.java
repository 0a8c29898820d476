package top.mirovo.security.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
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

  private final EntityInsertionAdapter<MoneroBalanceEntity> __insertionAdapterOfMoneroBalanceEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBalance;

  private final SharedSQLiteStatement __preparedStmtOfClearCache;

  public MoneroBalanceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMoneroBalanceEntity = new EntityInsertionAdapter<MoneroBalanceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `monero_balance_cache` (`id`,`address`,`total_received`,`total_sent`,`locked_balance`,`unlocked_balance`,`scanned_height`,`blockchain_height`,`last_scan_at`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MoneroBalanceEntity entity) {
        SimpleSQLiteQuery.bind(statement, new Object[] {entity.getId(), entity.getAddress(),
            entity.getTotalReceived(), entity.getTotalSent(), entity.getLockedBalance(),
            entity.getUnlockedBalance(), entity.getScannedHeight(), entity.getBlockchainHeight(),
            entity.getLastScanAt()});
      }
    };
    // The five values are written in one statement, so readers never see a half-updated scan.
    this.__preparedStmtOfUpdateBalance = __update("UPDATE monero_balance_cache SET unlocked_balance = ?, locked_balance = ?, scanned_height = ?, blockchain_height = ?, last_scan_at = ? WHERE id = 1");
    this.__preparedStmtOfClearCache = __update("DELETE FROM monero_balance_cache WHERE id = 1");
  }

  @Override
  public Object upsert(final MoneroBalanceEntity balance,
      final Continuation<? super Unit> $completion) {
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
    return __read(__query("SELECT * FROM monero_balance_cache WHERE id = 1"), true, $completion);
  }

  @Override
  public Object updateBalance(final long unlocked, final long locked, final long scannedHeight,
      final long chainHeight, final long scanAt, final Continuation<? super Unit> $completion) {
    return __write(__preparedStmtOfUpdateBalance, false, $completion, unlocked, locked, scannedHeight, chainHeight, scanAt);
  }

  @Override
  public Object clearCache(final Continuation<? super Unit> $completion) {
    return __write(__preparedStmtOfClearCache, false, $completion);
  }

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
    return new MoneroBalanceEntity(_cursor.getInt(_cursorIndexOfId),
        _cursor.getString(_cursorIndexOfAddress), _cursor.getLong(_cursorIndexOfTotalReceived),
        _cursor.getLong(_cursorIndexOfTotalSent), _cursor.getLong(_cursorIndexOfLockedBalance),
        _cursor.getLong(_cursorIndexOfUnlockedBalance), _cursor.getLong(_cursorIndexOfScannedHeight),
        _cursor.getLong(_cursorIndexOfBlockchainHeight), _cursor.getLong(_cursorIndexOfLastScanAt));
  }

  // Pooled query with its arguments bound in order; a null argument binds NULL.
  private static RoomSQLiteQuery __query(final String _sql, final Object... _args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _args.length);
    SimpleSQLiteQuery.bind(_statement, _args);
    return _statement;
  }

  // Reads every row without a transaction. _single completes with the first row or null, otherwise
  // with the whole list (empty, never null). The cursor and the query are released on every path.
  private <T> Object __read(final RoomSQLiteQuery _statement, final boolean _single,
      final Continuation<? super T> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<T>() {
      @Override
      @Nullable
      public T call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<MoneroBalanceEntity> _result = new ArrayList<MoneroBalanceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter(_cursor));
          }
          return (T) (_single ? (_result.isEmpty() ? null : _result.get(0)) : _result);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Binds _args to the shared statement and runs it in its own transaction; the statement is
  // released on every path. Completes with the changed-row count when _count, otherwise with Unit.
  private <T> Object __write(final SharedSQLiteStatement _shared, final boolean _count,
      final Continuation<? super T> $completion, final Object... _args) {
    return CoroutinesRoom.execute(__db, true, new Callable<T>() {
      @Override
      @NonNull
      public T call() throws Exception {
        final SupportSQLiteStatement _stmt = _shared.acquire();
        SimpleSQLiteQuery.bind(_stmt, _args);
        try {
          __db.beginTransaction();
          try {
            final Integer _changed = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return (T) (_count ? _changed : Unit.INSTANCE);
          } finally {
            __db.endTransaction();
          }
        } finally {
          _shared.release(_stmt);
        }
      }
    }, $completion);
  }

  private SharedSQLiteStatement __update(final String _query) {
    return new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
