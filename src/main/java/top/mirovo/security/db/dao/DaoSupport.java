package top.mirovo.security.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** The query and update plumbing shared by the hand-written DAO implementations. */
@SuppressWarnings("unchecked")
final class DaoSupport {
  private DaoSupport() {}

  interface RowReader<E> {
    E read(Cursor cursor);
  }

  // Pooled query with its arguments bound in order; a null argument binds NULL.
  static RoomSQLiteQuery query(final String _sql, final Object... _args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _args.length);
    SimpleSQLiteQuery.bind(_statement, _args);
    return _statement;
  }

  // Reads every row without a transaction. _single completes with the first row or null, otherwise
  // with the whole list (empty, never null). The cursor and the query are released on every path.
  static <E, T> Object read(final RoomDatabase __db, final RoomSQLiteQuery _statement,
      final boolean _single, final RowReader<E> _reader, final Continuation<? super T> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<T>() {
      @Override
      @Nullable
      public T call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<E> _result = new ArrayList<E>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(_reader.read(_cursor));
          }
          return (T) (_single ? (_result.isEmpty() ? null : _result.get(0)) : _result);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Single-value query (COUNT or COALESCE), which always yields one row.
  static Object readInt(final RoomDatabase __db, final RoomSQLiteQuery _statement,
      final Continuation<? super Integer> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Binds _args to the shared statement and runs it in its own transaction; the statement is
  // released on every path. Completes with the changed-row count when _count, otherwise with Unit.
  static <T> Object write(final RoomDatabase __db, final SharedSQLiteStatement _shared,
      final boolean _count, final Continuation<? super T> $completion, final Object... _args) {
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

  static SharedSQLiteStatement update(final RoomDatabase __db, final String _query) {
    return new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return _query;
      }
    };
  }
}
