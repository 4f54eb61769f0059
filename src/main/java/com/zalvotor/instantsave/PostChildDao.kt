/*
 * Declares the Room queries on the post_child table: insert or replace, list every row or one
 * post's rows, and delete one row by id or all rows.
 */
package com.zalvotor.instantsave

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PostChildDao {

    /**
     * With REPLACE, a row whose id already exists is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(postChild: PostChild): Long?

    @Query("SELECT * from post_child")
    fun getAll(): List<PostChild>

    @Query("SELECT * from post_child WHERE post_id=:postId")
    fun getByPostId(postId: Long): List<PostChild>

    @Query("DELETE FROM post_child WHERE id = :id")
    fun deleteById(id: Long?)

    @Query("DELETE from post_child")
    fun deleteAll()

}
