/*
 * Declares the Room queries on the post table, where both reads return rows sorted by id
 * descending, so the newest inserts come first.
 */
package com.zalvotor.instantsave

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PostDao {

    /**
     * REPLACE overwrites any row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(post: Post): Long

    @Query("SELECT * from post ORDER BY id DESC")
    fun getAll(): List<Post>

    @Query("SELECT * from post WHERE post_id=:postId ORDER BY id DESC")
    fun getByPostId(postId: Long): List<Post>

    @Query("DELETE from post")
    fun deleteAll()

}
