package com.zalvotor.instantsave

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "post_child")
data class PostChild (@PrimaryKey(autoGenerate = true) var id: Long?,
                      @ColumnInfo(name = "post_id") var postId: Long,
                      @ColumnInfo(name = "display_url") var displayUrl: String,
                      @ColumnInfo(name = "is_video") var isVideo: Boolean,
                      @ColumnInfo(name = "video_url") var videoUrl: String,
                      @ColumnInfo(name = "owner_name") var ownerName: String,
                      @ColumnInfo(name = "owner_profile_pic_url") var ownerProfilePicUrl: String) {
    /**
     * No-argument form fills every column with an empty or zero value and leaves id null, so Room
     * generates the id on insert.
     */
    constructor(): this(null, 0L, "", false, "", "", "")
}
