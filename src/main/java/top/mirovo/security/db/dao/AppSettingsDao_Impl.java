/*
 * Keeps one row of app settings in a Room table and exposes it through suspend functions. The
 * constructor builds an INSERT OR REPLACE adapter for full-row writes and four single-column
 * UPDATE statements through DaoSupport.update. upsert writes the whole entity. Each setter boxes
 * its value and passes it to __execute, which binds it, runs the update on the shared statement
 * and then releases it. get maps the row back to an entity, turning stored integers into booleans.
 * A setter only has an effect after upsert has written row 1.
 */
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import top.mirovo.security.db.entity.AppSettingsEntity;

/**
 * DAO for app_settings, a single row with id 1. Each setter is one shared UPDATE on that row, so it
 * changes nothing until upsert has created it. Writes run in their own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppSettingsDao_Impl implements AppSettingsDao {
  // The one database behind every statement, transaction and cursor in this DAO.
  private final RoomDatabase __db;

  // INSERT OR REPLACE means a second upsert overwrites every column of row 1, created_at included,
  // with the new entity's values.
  private final EntityInsertionAdapter<AppSettingsEntity> __insertionAdapterOfAppSettingsEntity;

  // Shared statements are compiled once and reused: acquire hands out the cached statement and
  // release returns it, so each setter must release after use.
  private final SharedSQLiteStatement __preparedStmtOfSetTorEnabled;

  private final SharedSQLiteStatement __preparedStmtOfSetLanguage;

  private final SharedSQLiteStatement __preparedStmtOfSetAutoLock;

  private final SharedSQLiteStatement __preparedStmtOfSetBiometricRequired;

  // The constructor only stores the SQL text; Room compiles a shared statement when it is first
  // acquired.
  public AppSettingsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppSettingsEntity = new EntityInsertionAdapter<AppSettingsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The nine columns are in the same order as the values bound in bind, because binding is
        // by position.
        return "INSERT OR REPLACE INTO `app_settings` (`id`,`tor_enabled`,`rpc_endpoint_primary`,`rpc_endpoint_fallback`,`zeko_sequencer_url`,`language`,`auto_lock_seconds`,`biometric_required`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Booleans are stored as 1 or 0.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AppSettingsEntity entity) {
        // Binding starts at index 1 in array order; nullable fields such as the fallback endpoint
        // or sequencer URL bind NULL when absent.
        SimpleSQLiteQuery.bind(statement, new Object[] {entity.getId(), entity.getTorEnabled(),
            entity.getRpcEndpointPrimary(), entity.getRpcEndpointFallback(),
            entity.getZekoSequencerUrl(), entity.getLanguage(), entity.getAutoLockSeconds(),
            entity.getBiometricRequired(), entity.getCreatedAt()});
      }
    };
    // For example, setTorEnabled(true) binds 1 here, which get reads back as true through the != 0
    // test.
    this.__preparedStmtOfSetTorEnabled = __update("UPDATE app_settings SET tor_enabled = ? WHERE id = 1");
    this.__preparedStmtOfSetLanguage = __update("UPDATE app_settings SET language = ? WHERE id = 1");
    this.__preparedStmtOfSetAutoLock = __update("UPDATE app_settings SET auto_lock_seconds = ? WHERE id = 1");
    this.__preparedStmtOfSetBiometricRequired = __update("UPDATE app_settings SET biometric_required = ? WHERE id = 1");
  }

  // Wraps the text in a SharedSQLiteStatement tied to __db through the DaoSupport helper.
  private SharedSQLiteStatement __update(final String _query) {
    return DaoSupport.update(__db, _query);
  }

  @Override
  public Object upsert(final AppSettingsEntity settings,
      final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction dispatcher and suspends the caller
    // until it completes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAppSettingsEntity.insert(settings);
          // Only this call makes endTransaction commit; if insert throws, it is skipped and the
          // insert is rolled back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setTorEnabled(final boolean enabled, final Continuation<? super Unit> $completion) {
    return __execute(__preparedStmtOfSetTorEnabled, enabled, $completion);
  }

  @Override
  public Object setLanguage(final String lang, final Continuation<? super Unit> $completion) {
    return __execute(__preparedStmtOfSetLanguage, lang, $completion);
  }

  // No range check: 0 or a negative number of seconds is stored unchanged.
  @Override
  public Object setAutoLock(final int seconds, final Continuation<? super Unit> $completion) {
    return __execute(__preparedStmtOfSetAutoLock, seconds, $completion);
  }

  @Override
  public Object setBiometricRequired(final boolean required,
      final Continuation<? super Unit> $completion) {
    return __execute(__preparedStmtOfSetBiometricRequired, required, $completion);
  }

  // Binds the single value of a setter, runs it in a transaction and always releases the statement.
  private Object __execute(final SharedSQLiteStatement _shared, final Object _value,
      final Continuation<? super Unit> $completion) {
    // Setters share this path, so they are serialized the same way as upsert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = _shared.acquire();
        SimpleSQLiteQuery.bind(_stmt, new Object[] {_value});
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded; when row 1 does not exist it is 0 and the
            // setter completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outer finally returns the statement even when the update or the
          // commit throws, so the next setter can reuse it.
          _shared.release(_stmt);
        }
      }
    }, $completion);
  }

  // Null until upsert has written row 1.
  @Override
  public Object get(final Continuation<? super AppSettingsEntity> $completion) {
    final String _sql = "SELECT * FROM app_settings WHERE id = 1";
    // The query has no bind arguments, so the pooled query is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine abort a running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a plain read with no transaction, run on Room's query dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AppSettingsEntity>() {
      @Override
      @Nullable
      public AppSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved before moveToFirst, so a missing column throws even when
          // the table is empty.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "tor_enabled");
          final int _cursorIndexOfRpcEndpointPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "rpc_endpoint_primary");
          final int _cursorIndexOfRpcEndpointFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "rpc_endpoint_fallback");
          final int _cursorIndexOfZekoSequencerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "zeko_sequencer_url");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfAutoLockSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_lock_seconds");
          final int _cursorIndexOfBiometricRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "biometric_required");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          if (!_cursor.moveToFirst()) {
            return null;
          }
          // Stored 0/1 integers become booleans here, for example biometric_required 1 gives true.
          // rpc_endpoint_primary and language are read without a NULL check, unlike the fallback
          // and sequencer columns.
          return new AppSettingsEntity(_cursor.getInt(_cursorIndexOfId),
              _cursor.getInt(_cursorIndexOfTorEnabled) != 0,
              _cursor.getString(_cursorIndexOfRpcEndpointPrimary),
              _cursor.isNull(_cursorIndexOfRpcEndpointFallback) ? null : _cursor.getString(_cursorIndexOfRpcEndpointFallback),
              _cursor.isNull(_cursorIndexOfZekoSequencerUrl) ? null : _cursor.getString(_cursorIndexOfZekoSequencerUrl),
              _cursor.getString(_cursorIndexOfLanguage),
              _cursor.getInt(_cursorIndexOfAutoLockSeconds),
              _cursor.getInt(_cursorIndexOfBiometricRequired) != 0,
              _cursor.getLong(_cursorIndexOfCreatedAt));
        } finally {
          // The cursor is closed and the pooled query returned on every path, including exceptions
          // from the mapping.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to an int, long, boolean or String
  // with no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
