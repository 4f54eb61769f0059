/*
 * Opens the SQLite database behind the post and post_child tables and hands out one DAO for each.
 * On a fresh database the open helper's delegate creates both tables. On every open it compares
 * each table's live columns with the expected ones and fails with an Expected/Found report on any
 * difference. The invalidation tracker watches both tables, and each DAO is built lazily, at most
 * once. clearAllTables empties both tables in one transaction, then checkpoints the log and,
 * outside any transaction, vacuums the file.
 */
package com.zalvotor.instantsave;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class PostDatabase_Impl extends PostDatabase {
    /**
     * volatile so a thread taking the unlocked fast path in postDao sees a fully built DAO.
     */
    private volatile PostDao _postDao;
    private volatile PostChildDao _postChildDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed to the delegate is the schema version.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT ids are never reused and keep rising, which the DAO's ORDER BY id
                // DESC relies on to list the newest rows first; every other column is NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `post` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `post_id` INTEGER NOT NULL, `share_url` TEXT NOT NULL, `owner_id` INTEGER NOT NULL, `owner_name` TEXT NOT NULL, `owner_profile_pic_url` TEXT NOT NULL)");
                // Rows here refer to a post only through the post_id value; no foreign key is
                // declared, so deleting from post leaves matching post_child rows in place.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `post_child` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `post_id` INTEGER NOT NULL, `display_url` TEXT NOT NULL, `is_video` INTEGER NOT NULL, `video_url` TEXT NOT NULL, `owner_name` TEXT NOT NULL, `owner_profile_pic_url` TEXT NOT NULL)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // IF EXISTS keeps the drop from failing when a table is already gone.
                _db.execSQL("DROP TABLE IF EXISTS `post`");
                _db.execSQL("DROP TABLE IF EXISTS `post_child`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when none were registered, and the loop is then skipped.
                if (mCallbacks != null) {
                    for (Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The opened database is recorded before the tracker is set up and before the
                // callbacks run, so they all work against it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<>(6);
                // Arguments are name, type, NOT NULL flag, position in the primary key (1 for id,
                // 0 for the rest), default value and origin; id is the only nullable column, as in
                // its CREATE statement.
                _columnsPost.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("post_id", new TableInfo.Column("post_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("share_url", new TableInfo.Column("share_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("owner_name", new TableInfo.Column("owner_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPost.put("owner_profile_pic_url", new TableInfo.Column("owner_profile_pic_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoPost = new TableInfo("post", _columnsPost, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // Reads the columns, foreign keys and indexes the file really has; equals compares
                // all of them with the expected TableInfo.
                final TableInfo _existingPost = TableInfo.read(_db, "post");
                if (!_infoPost.equals(_existingPost)) {
                    // post is checked before post_child, so a mismatch here is reported without
                    // post_child being looked at.
                    return new RoomOpenHelper.ValidationResult(false, "post(com.zalvotor.instantsave.Post).\n"
                            + " Expected:\n" + _infoPost + "\n"
                            + " Found:\n" + _existingPost);
                }
                final HashMap<String, TableInfo.Column> _columnsPostChild = new HashMap<>(7);
                _columnsPostChild.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPostChild.put("post_id", new TableInfo.Column("post_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPostChild.put("display_url", new TableInfo.Column("display_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPostChild.put("is_video", new TableInfo.Column("is_video", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPostChild.put("video_url", new TableInfo.Column("video_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPostChild.put("owner_name", new TableInfo.Column("owner_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPostChild.put("owner_profile_pic_url", new TableInfo.Column("owner_profile_pic_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoPostChild = new TableInfo("post_child", _columnsPostChild, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingPostChild = TableInfo.read(_db, "post_child");
                if (!_infoPostChild.equals(_existingPostChild)) {
                    return new RoomOpenHelper.ValidationResult(false, "post_child(com.zalvotor.instantsave.PostChild).\n"
                            + " Expected:\n" + _infoPostChild + "\n"
                            + " Found:\n" + _existingPostChild);
                }
                // Both tables match, so the open goes ahead.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "41b2ce7bf259fb5ec46b682802b78e54");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both table names are watched so observers learn of writes to either; the empty maps
        // declare no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "post", "post_child");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together or, if one throws, neither does.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `post`");
            _db.execSQL("DELETE FROM `post_child`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full checkpoint folds the write-ahead log into the database file; the cursor is
            // closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while the caller still
            // holds an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PostDao postDao() {
        // Fast path without the lock once the DAO exists.
        if (_postDao != null) {
            return _postDao;
        }
        synchronized (this) {
            // Checked again under the lock so two threads that both passed the first check still
            // create only one DAO.
            if (_postDao == null) {
                _postDao = new PostDao_Impl(this);
            }
            return _postDao;
        }
    }

    @Override
    public PostChildDao postChildDao() {
        // Same lazy, once-only creation as postDao, for the child DAO.
        if (_postChildDao != null) {
            return _postChildDao;
        }
        synchronized (this) {
            if (_postChildDao == null) {
                _postChildDao = new PostChildDao_Impl(this);
            }
            return _postChildDao;
        }
    }
}
