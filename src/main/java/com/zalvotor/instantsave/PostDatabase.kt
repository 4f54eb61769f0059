/*
 * Builds a single Room database file, post.db, holding the Post and PostChild tables, and hands
 * out one DAO for each table through a lazily created, shared instance.
 */
package com.zalvotor.instantsave

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(version = 1, entities = arrayOf(Post::class, PostChild::class), exportSchema = false)
abstract class PostDatabase: RoomDatabase() {

    abstract fun postDao(): PostDao
    abstract fun postChildDao(): PostChildDao

    companion object {

        @Volatile
        private var instance: PostDatabase? = null

        /**
         * The second null check inside synchronized stops two threads from each building a
         * database, and applicationContext keeps the instance from holding an Activity.
         */
        fun getInstance(context: Context): PostDatabase? {
            if (instance == null) {
                synchronized(PostDatabase::class) {
                    if (instance == null) instance = Room.databaseBuilder(context.applicationContext, PostDatabase::class.java, "post.db").build()
                }
            }
            return instance
        }

        /**
         * Drops the cached reference without closing the database, so the next getInstance call
         * builds a new one.
         */
        fun destroyInstance() {
            instance = null
        }

    }

}
