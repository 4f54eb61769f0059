/*
 * Stores and reads `PostChild` rows in the `post_child` table through Room. The constructor builds
 * one insertion adapter and two reusable delete statements, all tied to the same `RoomDatabase`.
 * Each write runs inside its own transaction: begin, execute, mark successful, then end in a
 * `finally` block so a failure rolls back. Reads run a pooled query and map each cursor row back
 * into a `PostChild` with the same seven columns the insert writes. Every method first checks,
 * through the database, that it is not called from inside a suspending transaction.
 */
package com.zalvotor.instantsave;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PostChildDao_Impl implements PostChildDao {
    private final RoomDatabase __db;
    /**
     * Fills the seven `?` placeholders, in column order, from one `PostChild`; `insert` uses it.
     */
    private final EntityInsertionAdapter<PostChild> __insertionAdapterOfPostChild;
    /**
     * Compiled once and handed out by `acquire`; each user must `release` it so the next call can
     * reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public PostChildDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfPostChild = new EntityInsertionAdapter<PostChild>(database) {
            public String createQuery() {
                // OR REPLACE means that when a row conflicts on a unique or primary key, such as
                // an existing id, it is deleted and the new row is written in its place instead of
                // failing.
                return "INSERT OR REPLACE INTO `post_child` (`id`,`post_id`,`display_url`,`is_video`,`video_url`,`owner_name`,`owner_profile_pic_url`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, PostChild value) {
                // Nullable fields are bound as SQL NULL. Only `post_id` and `is_video` are
                // primitives and always get a value.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId().longValue());
                }
                stmt.bindLong(2, value.getPostId());
                if (value.getDisplayUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDisplayUrl());
                }
                // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers
                // turn any nonzero value back into true.
                stmt.bindLong(4, value.isVideo() ? 1 : 0);
                if (value.getVideoUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getVideoUrl());
                }
                if (value.getOwnerName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getOwnerName());
                }
                if (value.getOwnerProfilePicUrl() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getOwnerProfilePicUrl());
                }
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM post_child WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE from post_child";
            }
        };
    }

    @Override // com.zalvotor.instantsave.PostChildDao
    public Long insert(PostChild postChild) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the rowid of the written row. An exception skips `setTransactionSuccessful`,
            // so `endTransaction` rolls the insert back.
            long insertionId = this.__insertionAdapterOfPostChild.insertAndReturnId(postChild);
            this.__db.setTransactionSuccessful();
            return Long.valueOf(insertionId);
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.zalvotor.instantsave.PostChildDao
    public void deleteById(Long id) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
        // A null id is bound as NULL, and because `id = NULL` is never true in SQL, this deletes
        // nothing.
        if (id == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, id.longValue());
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released after the transaction ends and inside `finally`, so the shared statement is
            // returned even when the delete throws.
            this.__preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override // com.zalvotor.instantsave.PostChildDao
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement has no placeholders, so it runs as acquired and empties the whole table.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override // com.zalvotor.instantsave.PostChildDao
    public List<PostChild> getAll() {
        // Taken from a pool with zero bind arguments; the `finally` block gives it back.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from post_child", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Columns are looked up by name, so the order `SELECT *` returns does not matter. A
            // missing column throws here, before any row is read.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
            int _cursorIndexOfDisplayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "display_url");
            int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video");
            int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
            int _cursorIndexOfOwnerProfilePicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_profile_pic_url");
            // Sized to the row count. An empty table yields an empty list, never null.
            List<PostChild> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // `id` is checked with `isNull` first because `getLong` cannot represent a missing
                // value; a NULL id becomes a null `Long`.
                _result.add(new PostChild(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)), _cursor.getLong(_cursorIndexOfPostId), _cursor.getString(_cursorIndexOfDisplayUrl), _cursor.getInt(_cursorIndexOfIsVideo) != 0, _cursor.getString(_cursorIndexOfVideoUrl), _cursor.getString(_cursorIndexOfOwnerName), _cursor.getString(_cursorIndexOfOwnerProfilePicUrl)));
            }
            return _result;
        } finally {
            // The cursor is closed before the query goes back to its pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override // com.zalvotor.instantsave.PostChildDao
    public List<PostChild> getByPostId(long postId) {
        // The `1` reserves one bind slot, which the next line fills. For example,
        // `getByPostId(42)` returns every child whose `post_id` is 42, or an empty list if there
        // are none.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from post_child WHERE post_id=?", 1);
        _statement.bindLong(1, postId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
            int _cursorIndexOfDisplayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "display_url");
            int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video");
            int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
            int _cursorIndexOfOwnerProfilePicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_profile_pic_url");
            List<PostChild> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // This is the same row mapping as `getAll`. Any change to the columns has to be
                // made in both readers and in the insert adapter.
                _result.add(new PostChild(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)), _cursor.getLong(_cursorIndexOfPostId), _cursor.getString(_cursorIndexOfDisplayUrl), _cursor.getInt(_cursorIndexOfIsVideo) != 0, _cursor.getString(_cursorIndexOfVideoUrl), _cursor.getString(_cursorIndexOfOwnerName), _cursor.getString(_cursorIndexOfOwnerProfilePicUrl)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
