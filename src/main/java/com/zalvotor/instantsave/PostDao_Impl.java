/*
 * Stores and reads rows of the post table. insert adds or replaces one Post and returns its row
 * id, deleteAll empties the table, and getAll and getByPostId return posts with the highest id
 * first. Both writes run in a transaction that commits only when the statement completes, and both
 * reads go through query, which turns each cursor row back into a Post. Every public method first
 * asserts it is not inside a suspending transaction, and each statement borrowed here is released
 * before the call returns.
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

public final class PostDao_Impl implements PostDao {
    private final RoomDatabase __db;
    /**
     * Holds the insert statement and binds a Post's six fields to its placeholders in column
     * order.
     */
    private final EntityInsertionAdapter<Post> __insertionAdapterOfPost;
    /**
     * One delete statement reused across calls; deleteAll borrows it with acquire and must hand it
     * back with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public PostDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfPost = new EntityInsertionAdapter<Post>(database) {
            public String createQuery() {
                // OR REPLACE makes a Post whose id already exists overwrite that row instead of
                // failing.
                return "INSERT OR REPLACE INTO `post` (`id`,`post_id`,`share_url`,`owner_id`,`owner_name`,`owner_profile_pic_url`) VALUES (?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Post value) {
                // A null id binds NULL, so the AUTOINCREMENT key picks the next id; a set id
                // targets that row.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId().longValue());
                }
                stmt.bindLong(2, value.getPostId());
                // A null string binds NULL, but the table declares share_url, owner_name and
                // owner_profile_pic_url NOT NULL with no default, so SQLite rejects such an
                // insert.
                if (value.getShareUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getShareUrl());
                }
                stmt.bindLong(4, value.getOwnerId());
                if (value.getOwnerName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getOwnerName());
                }
                if (value.getOwnerProfilePicUrl() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getOwnerProfilePicUrl());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE from post";
            }
        };
    }

    @Override // com.zalvotor.instantsave.PostDao
    public long insert(Post post) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long insertionId = this.__insertionAdapterOfPost.insertAndReturnId(post);
            this.__db.setTransactionSuccessful();
            return insertionId;
        } finally {
            // If the insert threw, setTransactionSuccessful was never reached, so ending the
            // transaction rolls it back.
            this.__db.endTransaction();
        }
    }

    @Override // com.zalvotor.instantsave.PostDao
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released only after the transaction ends, so the next deleteAll can reuse the same
            // statement.
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override // com.zalvotor.instantsave.PostDao
    public List<Post> getAll() {
        // AUTOINCREMENT ids only grow, so rows with ids 1, 2, 3 come back as 3, 2, 1, newest
        // insert first.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from post ORDER BY id DESC", 0);
        return query(_statement);
    }

    @Override // com.zalvotor.instantsave.PostDao
    public List<Post> getByPostId(long postId) {
        // post_id has no unique constraint, so several rows may match; no match gives an empty
        // list.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from post WHERE post_id=? ORDER BY id DESC", 1);
        _statement.bindLong(1, postId);
        return query(_statement);
    }

    private List<Post> query(RoomSQLiteQuery _statement) {
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, and a missing column
            // throws.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
            int _cursorIndexOfShareUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "share_url");
            int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
            int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
            int _cursorIndexOfOwnerProfilePicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_profile_pic_url");
            List<Post> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // id is checked for NULL first because getLong would read NULL as 0, while Post
                // takes a nullable id.
                _result.add(new Post(_cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId)), _cursor.getLong(_cursorIndexOfPostId), _cursor.getString(_cursorIndexOfShareUrl), _cursor.getLong(_cursorIndexOfOwnerId), _cursor.getString(_cursorIndexOfOwnerName), _cursor.getString(_cursorIndexOfOwnerProfilePicUrl)));
            }
            return _result;
        } finally {
            // Runs on success and failure alike; the query object goes back to Room's pool, so it
            // must not be used afterward.
            _cursor.close();
            _statement.release();
        }
    }
}
