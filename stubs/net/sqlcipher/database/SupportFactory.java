// Stand-in for SQLCipher's SupportFactory (net.zetetic:android-database-sqlcipher), used on the
// test and run class path only. The real factory needs libsqlcipher.so, which is built for Android
// devices and cannot load on the JVM host. This one hands Room the platform SQLite helper
// (Robolectric's SQLite): the database is opened without encryption; the passphrase is only kept.
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    private final byte[] passphrase;
    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SupportFactory(byte[] passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        if (passphrase == null || passphrase.length == 0) {
            throw new IllegalArgumentException("SQLCipher passphrase is empty");
        }
        return delegate.create(configuration);
    }
}
