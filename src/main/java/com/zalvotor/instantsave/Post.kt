/*
 * Room entity for the "post" table, one row per saved post holding its share URL and owner
 * details.
 */
package com.zalvotor.instantsave

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "post")
data class Post(

    @PrimaryKey(autoGenerate = true)
    var id: Long?,

    @ColumnInfo(name = "post_id")
    var postId: Long,

    @ColumnInfo(name = "share_url")
    var shareUrl: String,

    @ColumnInfo(name = "owner_id")
    var ownerId: Long,

    @ColumnInfo(name = "owner_name")
    var ownerName: String,

    @ColumnInfo(name = "owner_profile_pic_url")
    var ownerProfilePicUrl: String

) {
    constructor() : this(null, 0L, "", 0L, "", "")
}
