/*
 * Stores and loads VaultRecordEntity objects in the SQLite table vault_records through Room. Each
 * operation is a suspending call that takes a Continuation, plus one Flow for live observation.
 * Whole-row writes go through an insert-or-replace adapter and an update adapter keyed on
 * commitment. Narrow writes go through single-purpose shared statements that touch one to three
 * columns, and each write runs in its own transaction. Reads bind arguments into a pooled query,
 * walk the cursor and rebuild entities from all 29 columns by name. Everything shares the one
 * RoomDatabase given to the constructor.
 */
package top.mirovo.security.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import top.mirovo.security.db.entity.VaultRecordEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VaultRecordDao_Impl implements VaultRecordDao {
  // The database that every adapter, shared statement and query in this class is built against.
  // The write methods open and close transactions on it directly. The reads hand it to
  // DBUtil.query and CoroutinesRoom so Room picks the connection and executor for them.
  private final RoomDatabase __db;

  // Full-row writer used only by upsert. Its SQL names all 29 columns, so a column added to the
  // table must be added both to the column list and to bind, in the same position, or values land
  // in the wrong column.
  private final EntityInsertionAdapter<VaultRecordEntity> __insertionAdapterOfVaultRecordEntity;

  // Full-row writer used only by update. Unlike the insertion adapter it never creates a row: it
  // rewrites the one whose commitment equals the entity's own commitment, and does nothing if
  // there is none.
  private final EntityDeletionOrUpdateAdapter<VaultRecordEntity> __updateAdapterOfVaultRecordEntity;

  // Shared statements compile their SQL once and lend the compiled statement out per call through
  // acquire and release. Each write method below borrows exactly one of them, binds its own
  // parameters and hands it back in a finally block so the next caller can reuse it. This one
  // writes only tc and np and leaves every other column of the row as it was.
  private final SharedSQLiteStatement __preparedStmtOfUpdateClaimState;

  // Writes only ru. The two time-based reads split rows on this column: getPayoutsDue wants ru = 0
  // and getFinalizableSaga wants ru > 0, so this statement moves a row from one to the other.
  private final SharedSQLiteStatement __preparedStmtOfSetReservedUntil;

  // Writes the three monero_pub_* columns together. monero_pub_height is the first sort key of
  // getAllOpen and getAllClosed, so changing it can reorder those lists.
  private final SharedSQLiteStatement __preparedStmtOfUpdateMoneroPublication;

  // Writes payout_addr_enc. Whether that column is NULL decides if a row is picked by
  // getPendingPayoutAddressMigration or changed by nullifyMigratedPayoutAddresses.
  private final SharedSQLiteStatement __preparedStmtOfApplyPayoutAddressMigration;

  // The only shared statement with no placeholders. Its caller binds nothing, and it acts on every
  // matching row of the table rather than on one commitment.
  private final SharedSQLiteStatement __preparedStmtOfNullifyMigratedPayoutAddresses;

  // Sets ic to the literal 1. That is the exact value getAllClosed filters on, and every open-row
  // query excludes it by asking for ic = 0.
  private final SharedSQLiteStatement __preparedStmtOfMarkClosed;

  // Deletes the row itself. markClosed, by contrast, keeps the row, so a closed row still shows up
  // in getAllClosed and observeByOwner while a deleted one shows up nowhere.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Only stores references; no SQL runs and nothing is compiled here. Each anonymous adapter or
  // statement supplies its text through createQuery, which Room reads when that statement is first
  // acquired. A malformed query therefore surfaces on first use of the matching method, not at
  // construction.
  public VaultRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous subclass that pairs the INSERT text with a bind routine for VaultRecordEntity. Its
    // insert method acquires the compiled statement, calls bind, executes and releases it, so
    // upsert only has to supply the entity and the surrounding transaction.
    this.__insertionAdapterOfVaultRecordEntity = new EntityInsertionAdapter<VaultRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty-nine column names and twenty-nine placeholders, matched by position: placeholder
        // n receives whatever bind puts at index n. OR REPLACE means that when the new row clashes
        // with an existing row on a uniqueness constraint, SQLite deletes the old row and inserts
        // the new one. Upsert therefore does not fail on a duplicate key, and the old row's values
        // are discarded entirely rather than merged.
        return "INSERT OR REPLACE INTO `vault_records` (`commitment`,`owner`,`td`,`tc`,`te`,`le`,`pi`,`np`,`pt`,`pp`,`ph`,`ph2`,`en`,`er`,`eh`,`hc`,`ru`,`ic`,`vm`,`cv`,`orr`,`hs`,`hp`,`payout_address`,`payout_addr_enc`,`monero_pub_txid`,`monero_pub_height`,`monero_pub_fee`,`ds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 29 placeholders from the entity. Reference-typed values (strings and the byte
      // array) need an explicit null test because bindString and bindBlob take a value. Primitive
      // getters cannot return null and go straight to bindLong. For example, an entity with a null
      // payout hash gets SQL NULL at index 11, not an empty string.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultRecordEntity entity) {
        if (entity.getCommitment() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getCommitment());
        }
        if (entity.getOwner() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwner());
        }
        // Indexes 3 to 10 come from primitive getters. The int-valued ones, such as payout type at
        // 9, are widened to long because every SQLite integer is bound through bindLong.
        statement.bindLong(3, entity.getTotalDeposited());
        statement.bindLong(4, entity.getTotalClaimed());
        statement.bindLong(5, entity.getTermEnd());
        statement.bindLong(6, entity.getLockEnd());
        statement.bindLong(7, entity.getPayoutInterval());
        statement.bindLong(8, entity.getNextPayout());
        statement.bindLong(9, entity.getPayoutType());
        statement.bindLong(10, entity.getPayoutPercent());
        if (entity.getPayoutHash() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPayoutHash());
        }
        if (entity.getProportionsHash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProportionsHash());
        }
        if (entity.getEncryptedVaultNormal() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getEncryptedVaultNormal());
        }
        if (entity.getEncryptedRescue() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getEncryptedRescue());
        }
        if (entity.getEncryptedHeirs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getEncryptedHeirs());
        }
        statement.bindLong(16, entity.getHeirCount());
        statement.bindLong(17, entity.getReservedUntil());
        // SQLite has no boolean type, so the closed flag is stored in ic as 1 or 0. This bind
        // writes only those two values, so the open and closed queries, which use ic = 0 and ic =
        // 1, between them cover every row written by this class.
        final int _tmp = entity.isClosed() ? 1 : 0;
        statement.bindLong(18, _tmp);
        statement.bindLong(19, entity.getVaultMode());
        statement.bindLong(20, entity.getChainVersion());
        statement.bindLong(21, entity.getOwnerReceives());
        statement.bindLong(22, entity.getHeirsScheme());
        statement.bindLong(23, entity.getHeirsPercent());
        // Index 24 takes the plain-text payout address and index 25 the byte-array form. The two
        // are stored independently, and the payout-address migration queries test which of them is
        // NULL or empty.
        if (entity.getPayoutAddress() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getPayoutAddress());
        }
        if (entity.getPayoutAddrEnc() == null) {
          statement.bindNull(25);
        } else {
          // bindBlob stores the bytes as a SQLite BLOB, the only value this class writes that is
          // neither text nor integer. It is read back with getBlob.
          statement.bindBlob(25, entity.getPayoutAddrEnc());
        }
        if (entity.getMoneroPubTxid() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getMoneroPubTxid());
        }
        // monero_pub_height comes from a primitive long, so this column is never written as NULL.
        // It therefore always takes part in the DESC sort of getAllOpen and getAllClosed.
        statement.bindLong(27, entity.getMoneroPubHeight());
        if (entity.getMoneroPubFee() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getMoneroPubFee());
        }
        // Index 29 closes the list and matches the 29th placeholder of createQuery. A placeholder
        // left unbound would be treated as NULL by SQLite.
        statement.bindLong(29, entity.getDeltaSchema());
      }
    };
    // Same pattern for UPDATE. handle acquires the statement, binds the entity, runs
    // executeUpdateDelete and reports how many rows changed.
    this.__updateAdapterOfVaultRecordEntity = new EntityDeletionOrUpdateAdapter<VaultRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets all 29 columns, commitment included, and uses a 30th placeholder for the WHERE
        // clause. Both come from the same getter, so commitment is rewritten with its current
        // value, and a row cannot be moved to a new commitment this way. OR ABORT makes a
        // constraint violation cancel just this statement with an error. A commitment that matches
        // no row is not an error; zero rows change.
        return "UPDATE OR ABORT `vault_records` SET `commitment` = ?,`owner` = ?,`td` = ?,`tc` = ?,`te` = ?,`le` = ?,`pi` = ?,`np` = ?,`pt` = ?,`pp` = ?,`ph` = ?,`ph2` = ?,`en` = ?,`er` = ?,`eh` = ?,`hc` = ?,`ru` = ?,`ic` = ?,`vm` = ?,`cv` = ?,`orr` = ?,`hs` = ?,`hp` = ?,`payout_address` = ?,`payout_addr_enc` = ?,`monero_pub_txid` = ?,`monero_pub_height` = ?,`monero_pub_fee` = ?,`ds` = ? WHERE `commitment` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaultRecordEntity entity) {
        // Indexes 1 to 29 follow exactly the same order and null handling as the insertion
        // adapter's bind. The two bind methods must change together whenever a column is added or
        // reordered.
        if (entity.getCommitment() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getCommitment());
        }
        if (entity.getOwner() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwner());
        }
        statement.bindLong(3, entity.getTotalDeposited());
        statement.bindLong(4, entity.getTotalClaimed());
        statement.bindLong(5, entity.getTermEnd());
        statement.bindLong(6, entity.getLockEnd());
        statement.bindLong(7, entity.getPayoutInterval());
        statement.bindLong(8, entity.getNextPayout());
        statement.bindLong(9, entity.getPayoutType());
        statement.bindLong(10, entity.getPayoutPercent());
        if (entity.getPayoutHash() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPayoutHash());
        }
        if (entity.getProportionsHash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProportionsHash());
        }
        if (entity.getEncryptedVaultNormal() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getEncryptedVaultNormal());
        }
        if (entity.getEncryptedRescue() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getEncryptedRescue());
        }
        if (entity.getEncryptedHeirs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getEncryptedHeirs());
        }
        statement.bindLong(16, entity.getHeirCount());
        statement.bindLong(17, entity.getReservedUntil());
        final int _tmp = entity.isClosed() ? 1 : 0;
        statement.bindLong(18, _tmp);
        statement.bindLong(19, entity.getVaultMode());
        statement.bindLong(20, entity.getChainVersion());
        statement.bindLong(21, entity.getOwnerReceives());
        statement.bindLong(22, entity.getHeirsScheme());
        statement.bindLong(23, entity.getHeirsPercent());
        if (entity.getPayoutAddress() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getPayoutAddress());
        }
        if (entity.getPayoutAddrEnc() == null) {
          statement.bindNull(25);
        } else {
          statement.bindBlob(25, entity.getPayoutAddrEnc());
        }
        if (entity.getMoneroPubTxid() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getMoneroPubTxid());
        }
        statement.bindLong(27, entity.getMoneroPubHeight());
        if (entity.getMoneroPubFee() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getMoneroPubFee());
        }
        statement.bindLong(29, entity.getDeltaSchema());
        // Index 30 feeds the WHERE clause. A null commitment binds NULL, and commitment = NULL is
        // never true in SQL, so such an entity updates no row at all.
        if (entity.getCommitment() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getCommitment());
        }
      }
    };
    this.__preparedStmtOfUpdateClaimState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // tc and np are written by one statement, so the new claimed total and the new next-payout
        // time land together or not at all. tc is replaced, not added to, so the caller passes the
        // new running total rather than the amount just claimed.
        final String _query = "UPDATE vault_records SET tc = ?, np = ? WHERE commitment = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetReservedUntil = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets ru for one commitment. Passing 0 removes the row from getFinalizableSaga and makes
        // it eligible for getPayoutsDue again, provided it is open and due.
        final String _query = "UPDATE vault_records SET ru = ? WHERE commitment = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMoneroPublication = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The three publication columns are replaced together. monero_pub_height is bound from a
        // long, while txid and fee may be bound as NULL to clear them.
        final String _query = "UPDATE vault_records SET monero_pub_txid = ?, monero_pub_height = ?, monero_pub_fee = ? WHERE commitment = ?";
        return _query;
      }
    };
    this.__preparedStmtOfApplyPayoutAddressMigration = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Touches only payout_addr_enc and leaves payout_address as it is. After this runs, a row
        // can hold both forms until nullifyMigratedPayoutAddresses blanks the plain one.
        final String _query = "UPDATE vault_records SET payout_addr_enc = ? WHERE commitment = ?";
        return _query;
      }
    };
    this.__preparedStmtOfNullifyMigratedPayoutAddresses = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Blanks payout_address to an empty string, not NULL, on every row that already has
        // payout_addr_enc set and whose address is not yet empty. A comparison with NULL yields
        // NULL, so rows whose payout_address is NULL are skipped by != ''. Example: for rows (enc
        // set, 'x'), (enc set, '') and (enc NULL, 'y'), only the first changes, giving a count of
        // 1.
        final String _query = "UPDATE vault_records SET payout_address = '' WHERE payout_addr_enc IS NOT NULL AND payout_address != ''";
        return _query;
      }
    };
    this.__preparedStmtOfMarkClosed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Uses the literal 1. Running it on an already closed row leaves the value unchanged. No
        // statement here sets ic back to 0; only a full upsert or update carrying isClosed false
        // does that.
        final String _query = "UPDATE vault_records SET ic = 1 WHERE commitment = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the row permanently. Afterwards getByCommitment returns null for that
        // commitment, and the Flow from observeByOwner emits a list without it.
        final String _query = "DELETE FROM vault_records WHERE commitment = ?";
        return _query;
      }
    };
  }

  // Writes one entity through the insertion adapter. CoroutinesRoom.execute with true runs the
  // callable on Room's transaction path, off the caller's thread. It then resumes the coroutine
  // with Unit, or with the exception the write threw.
  @Override
  public Object upsert(final VaultRecordEntity record,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction begins, setTransactionSuccessful is called only after the insert
        // returns, and endTransaction runs in finally. If insert throws, the success mark is never
        // set, so endTransaction rolls the write back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfVaultRecordEntity.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites an existing row in full. handle returns the number of rows changed, and this method
  // does not pass it on. An entity whose commitment is absent from the table therefore finishes
  // normally without creating anything; upsert is the path that creates missing rows.
  @Override
  public Object update(final VaultRecordEntity record,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfVaultRecordEntity.handle(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Narrow alternative to update: only tc and np change. Other columns that were changed since the
  // caller loaded its entity, such as ru or ic, keep their current values instead of being
  // overwritten.
  @Override
  public Object updateClaimState(final String commitment, final long totalClaimed,
      final long nextPayout, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire lends out the shared compiled statement; Room hands out a separate one if it is
        // already lent. Every placeholder is bound below before the statement runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateClaimState.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, totalClaimed);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nextPayout);
        _argIndex = 3;
        // The commitment fills the WHERE placeholder, the third ? in the SQL, so it is bound last.
        // If it is null, nothing matches and no row changes, without any error.
        if (commitment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, commitment);
        }
        // Two nested finally blocks. The inner one ends the transaction, rolling back if
        // executeUpdateDelete threw. The outer one returns the statement in every case, so a
        // failed update does not leave it lent out.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateClaimState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reserves a row until a given time by setting ru. Example with now = 1000: ru = 1500 keeps the
  // row out of getPayoutsDue whatever its np. getFinalizableSaga(1000) skips it and
  // getFinalizableSaga(1500) returns it. Setting ru back to 0 reverses both effects.
  @Override
  public Object setReservedUntil(final String commitment, final long reservedUntil,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetReservedUntil.acquire();
        int _argIndex = 1;
        // ru is the first placeholder and commitment the second, the order in which they appear in
        // the SQL text.
        _stmt.bindLong(_argIndex, reservedUntil);
        _argIndex = 2;
        if (commitment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, commitment);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetReservedUntil.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records or clears publication details for one commitment. Passing null for txid or fee stores
  // NULL. height has no null form, so a cleared publication still carries whatever height the
  // caller passes, and that height still drives the sort of getAllOpen and getAllClosed.
  @Override
  public Object updateMoneroPublication(final String commitment, final String txid, final long height,
      final String fee, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMoneroPublication.acquire();
        // Bind order follows the SQL: txid at 1, height at 2 and fee at 3 in the SET clause, then
        // commitment at 4 in the WHERE clause. Swapping two text indexes would put each value in
        // the other's column without any error.
        int _argIndex = 1;
        if (txid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, txid);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, height);
        _argIndex = 3;
        if (fee == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fee);
        }
        _argIndex = 4;
        if (commitment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, commitment);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateMoneroPublication.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores the byte form of the payout address for one row. Passing a null blob writes NULL. That
  // puts the row back into getPendingPayoutAddressMigration if its payout_address is still
  // non-empty, and keeps nullifyMigratedPayoutAddresses from touching it.
  @Override
  public Object applyPayoutAddressMigration(final String commitment, final byte[] blob,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyPayoutAddressMigration.acquire();
        int _argIndex = 1;
        // A null blob is bound as SQL NULL, not as an empty BLOB, so the IS NULL tests in the
        // migration queries treat the row as not yet migrated.
        if (blob == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, blob);
        }
        _argIndex = 2;
        if (commitment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, commitment);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfApplyPayoutAddressMigration.release(_stmt);
        }
      }
    }, $completion);
  }

  // Blanks plain payout addresses on all rows that already carry the byte form, and reports how
  // many rows changed. It works over the whole table, so it fits after applyPayoutAddressMigration
  // has run for each row returned by getPendingPayoutAddressMigration. A row that has not yet been
  // given a blob keeps its address.
  @Override
  public Object nullifyMigratedPayoutAddresses(
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Nothing to bind; the statement runs exactly as compiled.
        final SupportSQLiteStatement _stmt = __preparedStmtOfNullifyMigratedPayoutAddresses.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows the UPDATE changed, boxed here to Integer.
            // A second call right after returns 0, because the != '' condition no longer holds for
            // the rows just blanked.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfNullifyMigratedPayoutAddresses.release(_stmt);
        }
      }
    }, $completion);
  }

  // Closing drops the row from getAllOpen, getOpenByOwner, getPayoutsDue and countOpen, which all
  // require ic = 0, and adds it to getAllClosed. getFinalizableSaga and observeByOwner do not look
  // at ic, so a closed row can still appear there.
  @Override
  public Object markClosed(final String commitment, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkClosed.acquire();
        int _argIndex = 1;
        if (commitment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, commitment);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkClosed.release(_stmt);
        }
      }
    }, $completion);
  }

  // Nothing in this class restores a deleted row. A null commitment deletes nothing, because
  // commitment = NULL never matches.
  @Override
  public Object delete(final String commitment, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        if (commitment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, commitment);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one row by commitment. The coroutine resumes with the entity, or with null when no
  // row matches.
  @Override
  public Object getByCommitment(final String commitment,
      final Continuation<? super VaultRecordEntity> $completion) {
    // LIMIT 1 stops SQLite after the first matching row. There is no ORDER BY, so the query itself
    // does not decide which row that is.
    final String _sql = "SELECT * FROM vault_records WHERE commitment = ? LIMIT 1";
    // acquire takes the SQL and the number of placeholders, here 1, and lends a pooled query
    // object. The argument is bound now, on the caller's thread, while the query itself runs later
    // inside the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (commitment == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, commitment);
    }
    // The cancellation signal is handed to CoroutinesRoom.execute, which links it to the calling
    // coroutine, so cancelling the coroutine can cancel the pending read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a read, so Room does not wrap it in a transaction. The callable runs on
    // Room's executor rather than on the caller's thread.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VaultRecordEntity>() {
      @Override
      @Nullable
      public VaultRecordEntity call() throws Exception {
        // DBUtil.query runs the bound query. false asks for the cursor as returned rather than a
        // copy held in memory, and null passes no extra cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per cursor, not once per row.
          // getColumnIndexOrThrow throws if a name is missing, so renaming a table column without
          // renaming it in each read here fails the read instead of returning wrong data.
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final VaultRecordEntity _result;
          // moveToFirst returns false on an empty result, which leads to the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpCommitment;
            // Nullable text columns are tested with isNull first, so a SQL NULL becomes a Java
            // null instead of passing through getString.
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            // Numeric columns are read straight into primitives with no NULL test. They are the
            // columns both adapters always fill with bindLong.
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            // ic becomes a boolean again through != 0, so any nonzero integer reads as closed.
            // Values written by this class are only 0 and 1.
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            // The byte-array column goes through the same NULL test as the text columns, giving a
            // null array for a row that has no byte form.
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            // Arguments are passed in the constructor's parameter order, which here equals the
            // column order of the INSERT: commitment first, ds last. Reordering the entity's
            // constructor parameters needs the same change in every one of these calls.
            _result = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
          } else {
            // No matching row yields null, which is why call is marked @Nullable.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released back to the pool. Both happen in
          // finally, so an exception while reading a row still frees them.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Open rows of one owner, earliest te first. A null owner binds NULL, and owner = NULL never
  // matches, so the result is an empty list rather than the rows that have no owner.
  @Override
  public Object getOpenByOwner(final String owner,
      final Continuation<? super List<VaultRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM vault_records WHERE owner = ? AND ic = 0 ORDER BY te ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          // The list is sized up front from getCount, so adding rows does not reallocate. An empty
          // result gives an empty list, never null.
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          // A fresh cursor starts before the first row, so moveToNext both advances and reports
          // whether a row exists. The loop ends when it returns false.
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            // Each row becomes a new entity appended in cursor order, so the te ASC ordering of
            // the SQL is the order of the returned list.
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // All open rows across owners, highest publication height first. Example: rows with
  // (monero_pub_height, te) of (10, 5), (0, 9) and (10, 7) come back as (10, 7), (10, 5), (0, 9).
  // Height decides first, and te only breaks ties.
  @Override
  public Object getAllOpen(
      final Continuation<? super List<VaultRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM vault_records WHERE ic = 0 ORDER BY monero_pub_height DESC, te DESC";
    // Zero placeholders, so nothing is bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Mirror of getAllOpen with ic = 1 and the same ordering. It matches exactly 1, the value
  // markClosed writes and the value the adapters write for a true isClosed flag.
  @Override
  public Object getAllClosed(
      final Continuation<? super List<VaultRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM vault_records WHERE ic = 1 ORDER BY monero_pub_height DESC, te DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of every row of one owner, open and closed alike, latest te first. Unlike the
  // one-shot reads, no query runs until the Flow is collected, and it runs again each time
  // vault_records changes.
  @Override
  public Flow<List<VaultRecordEntity>> observeByOwner(final String owner) {
    final String _sql = "SELECT * FROM vault_records WHERE owner = ? ORDER BY te DESC";
    // The query is acquired and its owner bound once, when observeByOwner is called. The same
    // object is then reused for every rerun of the Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    // The table list tells Room which table to watch. Any write to vault_records through this
    // database, including the writes in this class, triggers a new run of call and a new emitted
    // list. false means the query runs outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"vault_records"}, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        // Each rerun queries with the same bound owner, and the cursor reflects the table as it
        // stands at that run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The query object has to stay alive because
          // call runs again for every change to the table.
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized, which happens once the
      // Flow and its callable are unreachable and the garbage collector reclaims them. Until then
      // the query stays lent out.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Open, unreserved rows whose np is at or before now. Example with now = 1000: np 900 is
  // returned, np 1000 is returned because the test is <=, and np 1001 is not. A row with ru = 1500
  // or ic = 1 is left out whatever its np. There is no ORDER BY, so the list comes back in
  // whatever order SQLite produces.
  @Override
  public Object getPayoutsDue(final long now,
      final Continuation<? super List<VaultRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM vault_records WHERE np <= ? AND ic = 0 AND ru = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // now is compared directly with np, so it has to use the same units and clock as the values
    // written to np through updateClaimState or the adapters.
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Rows whose reservation time has arrived: ru must be positive and not after now. Example with
  // now = 1000: ru 0 is excluded as unreserved, ru 999 and 1000 are returned, and ru 1001 is not.
  // There is no ic condition, so closed rows qualify too. getPayoutsDue needs ru = 0, so no row is
  // in both results.
  @Override
  public Object getFinalizableSaga(final long now,
      final Continuation<? super List<VaultRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM vault_records WHERE ru > 0 AND ru <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The one argument is the upper bound. The lower bound is the literal 0 in the SQL, so ru
    // values of zero or below are never returned.
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Rows still waiting for a byte-form payout address: payout_addr_enc is NULL and payout_address
  // is non-empty. A NULL payout_address fails != '', because a comparison with NULL is never true,
  // so such rows are not returned. Once applyPayoutAddressMigration stores a blob for a row, that
  // row leaves this list.
  @Override
  public Object getPendingPayoutAddressMigration(
      final Continuation<? super List<VaultRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM vault_records WHERE payout_addr_enc IS NULL AND payout_address != ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VaultRecordEntity>>() {
      @Override
      @NonNull
      public List<VaultRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "commitment");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfTotalDeposited = CursorUtil.getColumnIndexOrThrow(_cursor, "td");
          final int _cursorIndexOfTotalClaimed = CursorUtil.getColumnIndexOrThrow(_cursor, "tc");
          final int _cursorIndexOfTermEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "te");
          final int _cursorIndexOfLockEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
          final int _cursorIndexOfPayoutInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
          final int _cursorIndexOfNextPayout = CursorUtil.getColumnIndexOrThrow(_cursor, "np");
          final int _cursorIndexOfPayoutType = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
          final int _cursorIndexOfPayoutPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "pp");
          final int _cursorIndexOfPayoutHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph");
          final int _cursorIndexOfProportionsHash = CursorUtil.getColumnIndexOrThrow(_cursor, "ph2");
          final int _cursorIndexOfEncryptedVaultNormal = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
          final int _cursorIndexOfEncryptedRescue = CursorUtil.getColumnIndexOrThrow(_cursor, "er");
          final int _cursorIndexOfEncryptedHeirs = CursorUtil.getColumnIndexOrThrow(_cursor, "eh");
          final int _cursorIndexOfHeirCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hc");
          final int _cursorIndexOfReservedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "ru");
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfVaultMode = CursorUtil.getColumnIndexOrThrow(_cursor, "vm");
          final int _cursorIndexOfChainVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "cv");
          final int _cursorIndexOfOwnerReceives = CursorUtil.getColumnIndexOrThrow(_cursor, "orr");
          final int _cursorIndexOfHeirsScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "hs");
          final int _cursorIndexOfHeirsPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfPayoutAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_address");
          final int _cursorIndexOfPayoutAddrEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "payout_addr_enc");
          final int _cursorIndexOfMoneroPubTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_txid");
          final int _cursorIndexOfMoneroPubHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_height");
          final int _cursorIndexOfMoneroPubFee = CursorUtil.getColumnIndexOrThrow(_cursor, "monero_pub_fee");
          final int _cursorIndexOfDeltaSchema = CursorUtil.getColumnIndexOrThrow(_cursor, "ds");
          final List<VaultRecordEntity> _result = new ArrayList<VaultRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaultRecordEntity _item;
            final String _tmpCommitment;
            if (_cursor.isNull(_cursorIndexOfCommitment)) {
              _tmpCommitment = null;
            } else {
              _tmpCommitment = _cursor.getString(_cursorIndexOfCommitment);
            }
            final String _tmpOwner;
            if (_cursor.isNull(_cursorIndexOfOwner)) {
              _tmpOwner = null;
            } else {
              _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            }
            final long _tmpTotalDeposited;
            _tmpTotalDeposited = _cursor.getLong(_cursorIndexOfTotalDeposited);
            final long _tmpTotalClaimed;
            _tmpTotalClaimed = _cursor.getLong(_cursorIndexOfTotalClaimed);
            final long _tmpTermEnd;
            _tmpTermEnd = _cursor.getLong(_cursorIndexOfTermEnd);
            final long _tmpLockEnd;
            _tmpLockEnd = _cursor.getLong(_cursorIndexOfLockEnd);
            final long _tmpPayoutInterval;
            _tmpPayoutInterval = _cursor.getLong(_cursorIndexOfPayoutInterval);
            final long _tmpNextPayout;
            _tmpNextPayout = _cursor.getLong(_cursorIndexOfNextPayout);
            final int _tmpPayoutType;
            _tmpPayoutType = _cursor.getInt(_cursorIndexOfPayoutType);
            final int _tmpPayoutPercent;
            _tmpPayoutPercent = _cursor.getInt(_cursorIndexOfPayoutPercent);
            final String _tmpPayoutHash;
            if (_cursor.isNull(_cursorIndexOfPayoutHash)) {
              _tmpPayoutHash = null;
            } else {
              _tmpPayoutHash = _cursor.getString(_cursorIndexOfPayoutHash);
            }
            final String _tmpProportionsHash;
            if (_cursor.isNull(_cursorIndexOfProportionsHash)) {
              _tmpProportionsHash = null;
            } else {
              _tmpProportionsHash = _cursor.getString(_cursorIndexOfProportionsHash);
            }
            final String _tmpEncryptedVaultNormal;
            if (_cursor.isNull(_cursorIndexOfEncryptedVaultNormal)) {
              _tmpEncryptedVaultNormal = null;
            } else {
              _tmpEncryptedVaultNormal = _cursor.getString(_cursorIndexOfEncryptedVaultNormal);
            }
            final String _tmpEncryptedRescue;
            if (_cursor.isNull(_cursorIndexOfEncryptedRescue)) {
              _tmpEncryptedRescue = null;
            } else {
              _tmpEncryptedRescue = _cursor.getString(_cursorIndexOfEncryptedRescue);
            }
            final String _tmpEncryptedHeirs;
            if (_cursor.isNull(_cursorIndexOfEncryptedHeirs)) {
              _tmpEncryptedHeirs = null;
            } else {
              _tmpEncryptedHeirs = _cursor.getString(_cursorIndexOfEncryptedHeirs);
            }
            final int _tmpHeirCount;
            _tmpHeirCount = _cursor.getInt(_cursorIndexOfHeirCount);
            final long _tmpReservedUntil;
            _tmpReservedUntil = _cursor.getLong(_cursorIndexOfReservedUntil);
            final boolean _tmpClosed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfClosed);
            _tmpClosed = _tmp != 0;
            final int _tmpVaultMode;
            _tmpVaultMode = _cursor.getInt(_cursorIndexOfVaultMode);
            final int _tmpChainVersion;
            _tmpChainVersion = _cursor.getInt(_cursorIndexOfChainVersion);
            final int _tmpOwnerReceives;
            _tmpOwnerReceives = _cursor.getInt(_cursorIndexOfOwnerReceives);
            final int _tmpHeirsScheme;
            _tmpHeirsScheme = _cursor.getInt(_cursorIndexOfHeirsScheme);
            final int _tmpHeirsPercent;
            _tmpHeirsPercent = _cursor.getInt(_cursorIndexOfHeirsPercent);
            final String _tmpPayoutAddress;
            if (_cursor.isNull(_cursorIndexOfPayoutAddress)) {
              _tmpPayoutAddress = null;
            } else {
              _tmpPayoutAddress = _cursor.getString(_cursorIndexOfPayoutAddress);
            }
            final byte[] _tmpPayoutAddrEnc;
            if (_cursor.isNull(_cursorIndexOfPayoutAddrEnc)) {
              _tmpPayoutAddrEnc = null;
            } else {
              _tmpPayoutAddrEnc = _cursor.getBlob(_cursorIndexOfPayoutAddrEnc);
            }
            final String _tmpMoneroPubTxid;
            if (_cursor.isNull(_cursorIndexOfMoneroPubTxid)) {
              _tmpMoneroPubTxid = null;
            } else {
              _tmpMoneroPubTxid = _cursor.getString(_cursorIndexOfMoneroPubTxid);
            }
            final long _tmpMoneroPubHeight;
            _tmpMoneroPubHeight = _cursor.getLong(_cursorIndexOfMoneroPubHeight);
            final String _tmpMoneroPubFee;
            if (_cursor.isNull(_cursorIndexOfMoneroPubFee)) {
              _tmpMoneroPubFee = null;
            } else {
              _tmpMoneroPubFee = _cursor.getString(_cursorIndexOfMoneroPubFee);
            }
            final int _tmpDeltaSchema;
            _tmpDeltaSchema = _cursor.getInt(_cursorIndexOfDeltaSchema);
            _item = new VaultRecordEntity(_tmpCommitment,_tmpOwner,_tmpTotalDeposited,_tmpTotalClaimed,_tmpTermEnd,_tmpLockEnd,_tmpPayoutInterval,_tmpNextPayout,_tmpPayoutType,_tmpPayoutPercent,_tmpPayoutHash,_tmpProportionsHash,_tmpEncryptedVaultNormal,_tmpEncryptedRescue,_tmpEncryptedHeirs,_tmpHeirCount,_tmpReservedUntil,_tmpClosed,_tmpVaultMode,_tmpChainVersion,_tmpOwnerReceives,_tmpHeirsScheme,_tmpHeirsPercent,_tmpPayoutAddress,_tmpPayoutAddrEnc,_tmpMoneroPubTxid,_tmpMoneroPubHeight,_tmpMoneroPubFee,_tmpDeltaSchema);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows with ic = 0, the same set getAllOpen returns, without loading them.
  @Override
  public Object countOpen(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM vault_records WHERE ic = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row even for an empty table, so having no open rows gives 0. The
          // null branch is taken only if the cursor has no first row or that value is NULL.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getInt(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed. Every entity field is a String, a primitive number, a boolean
  // stored as 0 or 1, or a byte array, and this class binds and reads each of them directly.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
