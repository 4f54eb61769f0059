/*
 * Models the JSON of a media post page as a tree of nested Kotlin data classes, mapping snake_case
 * JSON keys to camelCase properties through Gson's SerializedName. A parse starts at JsonRoot and
 * reaches the post through entryData, then an element of the PostPage list, then graphql, then
 * shortcodeMedia. Under shortcodeMedia, the display, video, caption, comment, like, owner and
 * child-item branches each have their own nested types. Keys whose contents are not modelled are
 * typed Any, which Gson fills with its generic maps, lists, strings, numbers or booleans. Every
 * constructor parameter lacks a default value, so Gson allocates these objects without running
 * their primary constructors.
 */
package com.zalvotor.instantsave

import com.google.gson.annotations.SerializedName

/**
 * Top-level object of the parsed page data. Gson skips the Kotlin constructor and its null checks,
 * so a key missing from the input leaves a String or object property null at runtime. Boolean and
 * Int properties compile to JVM primitives, so a missing key leaves them false or 0. For example,
 * input without "hostname" yields hostname == null, while input without "supports_es6" yields
 * supportsEs6 == false.
 */
data class JsonRoot(
    @SerializedName("activity_counts")
    val activityCounts: Any,
    @SerializedName("config")
    val config: Config,
    @SerializedName("supports_es6")
    val supportsEs6: Boolean,
    @SerializedName("country_code")
    val countryCode: String,
    @SerializedName("language_code")
    val languageCode: String,
    @SerializedName("locale")
    val locale: String,
    @SerializedName("entry_data")
    val entryData: EntryData,
    @SerializedName("gatekeepers")
    val gatekeepers: Gatekeepers,
    @SerializedName("knobs")
    val knobs: Knobs,
    @SerializedName("hostname")
    val hostname: String,
    @SerializedName("platform")
    val platform: String,
    @SerializedName("rhx_gis")
    val rhxGis: String,
    @SerializedName("nonce")
    val nonce: String,
    @SerializedName("rollout_hash")
    val rolloutHash: String,
    @SerializedName("bundle_variant")
    val bundleVariant: String,
    @SerializedName("probably_has_app")
    val probablyHasApp: Boolean,
    @SerializedName("show_app_install")
    val showAppInstall: Boolean
) {
    /**
     * Holds the csrf_token string and an untyped viewer value. Because viewer is Any, a JSON
     * object under it becomes a Gson LinkedTreeMap, and JSON null stays null.
     */
    data class Config(
        @SerializedName("csrf_token")
        val csrfToken: String,
        @SerializedName("viewer")
        val viewer: Any
    )

    /**
     * Path toward the post. postPage is a list, so reaching the media means indexing into it. An
     * empty JSON array gives an empty list, where taking index 0 throws IndexOutOfBoundsException.
     */
    data class EntryData(
        @SerializedName("PostPage")
        val postPage: List<PostPage>
    ) {
        /**
         * One element of the PostPage array, wrapping the graphql object that carries the media.
         */
        data class PostPage(
            @SerializedName("graphql")
            val graphql: Graphql
        ) {
            /**
             * Wraps shortcode_media. This level mirrors the JSON nesting; without it, Gson would
             * look for shortcode_media one level too high and leave it null.
             */
            data class Graphql(
                @SerializedName("shortcode_media")
                val shortcodeMedia: ShortcodeMedia
            ) {
                /**
                 * The post itself. displayUrl and displayResources describe the image renditions,
                 * isVideo with videoUrl covers a single video, and edgeSidecarToChildren lists the
                 * items of a multi-item post. videoViewCount is a String, and Gson's string
                 * adapter also accepts a JSON number there as text, so 1234 becomes "1234".
                 * takenAtTimestamp is an Int, so a number outside Int range or with a fraction
                 * makes Gson throw and fails the entire parse.
                 */
                data class ShortcodeMedia(
                    @SerializedName("__typename")
                    val typename: String,
                    @SerializedName("id")
                    val id: String,
                    @SerializedName("shortcode")
                    val shortcode: String,
                    @SerializedName("dimensions")
                    val dimensions: Dimensions,
                    @SerializedName("gating_info")
                    val gatingInfo: Any,
                    @SerializedName("media_preview")
                    val mediaPreview: Any,
                    @SerializedName("display_url")
                    val displayUrl: String,
                    @SerializedName("display_resources")
                    val displayResources: List<DisplayResource>,
                    @SerializedName("is_video")
                    val isVideo: Boolean,
                    @SerializedName("video_url")
                    val videoUrl: String,
                    @SerializedName("video_view_count")
                    val videoViewCount: String,
                    @SerializedName("should_log_client_event")
                    val shouldLogClientEvent: Boolean,
                    @SerializedName("tracking_token")
                    val trackingToken: String,
                    @SerializedName("edge_media_to_tagged_user")
                    val edgeMediaToTaggedUser: EdgeMediaToTaggedUser,
                    @SerializedName("edge_media_to_caption")
                    val edgeMediaToCaption: EdgeMediaToCaption,
                    @SerializedName("caption_is_edited")
                    val captionIsEdited: Boolean,
                    @SerializedName("edge_media_to_comment")
                    val edgeMediaToComment: EdgeMediaToComment,
                    @SerializedName("comments_disabled")
                    val commentsDisabled: Boolean,
                    @SerializedName("taken_at_timestamp")
                    val takenAtTimestamp: Int,
                    @SerializedName("edge_media_preview_like")
                    val edgeMediaPreviewLike: EdgeMediaPreviewLike,
                    @SerializedName("edge_media_to_sponsor_user")
                    val edgeMediaToSponsorUser: EdgeMediaToSponsorUser,
                    @SerializedName("location")
                    val location: Any,
                    @SerializedName("viewer_has_liked")
                    val viewerHasLiked: Boolean,
                    @SerializedName("viewer_has_saved")
                    val viewerHasSaved: Boolean,
                    @SerializedName("viewer_has_saved_to_collection")
                    val viewerHasSavedToCollection: Boolean,
                    @SerializedName("viewer_in_photo_of_you")
                    val viewerInPhotoOfYou: Boolean,
                    @SerializedName("owner")
                    val owner: Owner,
                    @SerializedName("is_ad")
                    val isAd: Boolean,
                    @SerializedName("edge_web_media_to_related_media")
                    val edgeWebMediaToRelatedMedia: EdgeWebMediaToRelatedMedia,
                    @SerializedName("edge_sidecar_to_children")
                    val edgeSidecarToChildren: EdgeSidecarToChildren
                ) {
                    // Integer height and width read from dimensions. This type is distinct from
                    // the same-named Dimensions nested in the sidecar Node, so values cannot be
                    // passed between the two without conversion.
                    data class Dimensions(
                        @SerializedName("height")
                        val height: Int,
                        @SerializedName("width")
                        val width: Int
                    )

                    // One rendition of the image: src plus its configured width and height. The
                    // list keeps the JSON array's order because nothing here sorts it. Picking the
                    // largest rendition therefore means comparing configWidth or configHeight
                    // rather than taking an end of the list.
                    data class DisplayResource(
                        @SerializedName("src")
                        val src: String,
                        @SerializedName("config_width")
                        val configWidth: Int,
                        @SerializedName("config_height")
                        val configHeight: Int
                    )

                    // Tagged users are not modelled. Each element of edges is kept as Any, which
                    // for JSON objects means a LinkedTreeMap keyed by the raw JSON names.
                    data class EdgeMediaToTaggedUser(
                        @SerializedName("edges")
                        val edges: List<Any>
                    )

                    // Caption text sits under edges, then node, then text. An empty edges array
                    // means no caption text is reachable, and several edges give several text
                    // pieces in JSON order.
                    data class EdgeMediaToCaption(
                        @SerializedName("edges")
                        val edges: List<Edge>
                    ) {
                        /**
                         * Wrapper matching the JSON edge object around each caption node.
                         */
                        data class Edge(
                            @SerializedName("node")
                            val node: Node
                        ) {
                            /**
                             * Holds only the caption string. Gson skips other keys of the JSON
                             * node because no property maps to them.
                             */
                            data class Node(
                                @SerializedName("text")
                                val text: String
                            )
                        }
                    }

                    // Comment section. count is read as its own field and is not derived from
                    // edges.size, so the two can differ, for example count 120 with 24 edges.
                    data class EdgeMediaToComment(
                        @SerializedName("count")
                        val count: Int,
                        @SerializedName("page_info")
                        val pageInfo: PageInfo,
                        @SerializedName("edges")
                        val edges: List<Edge>
                    ) {
                        /**
                         * Paging values exactly as given in the JSON. hasNextPage is a primitive
                         * and reads false when its key is absent, while endCursor stays null in
                         * that case.
                         */
                        data class PageInfo(
                            @SerializedName("has_next_page")
                            val hasNextPage: Boolean,
                            @SerializedName("end_cursor")
                            val endCursor: String
                        )

                        /**
                         * One comment edge. Its Edge and Node types are separate from the like and
                         * caption classes of the same names; each resolves through its enclosing
                         * class.
                         */
                        data class Edge(
                            @SerializedName("node")
                            val node: Node
                        ) {
                            /**
                             * A single comment with its id, text, author and createdAt. createdAt
                             * is an Int, so it has the same range limit as takenAtTimestamp.
                             */
                            data class Node(
                                @SerializedName("id")
                                val id: String,
                                @SerializedName("text")
                                val text: String,
                                @SerializedName("created_at")
                                val createdAt: Int,
                                @SerializedName("owner")
                                val owner: Owner
                            ) {
                                /**
                                 * Comment author with only id, profile picture URL and username.
                                 * It is a narrower type than the post Owner, and the two are not
                                 * interchangeable.
                                 */
                                data class Owner(
                                    @SerializedName("id")
                                    val id: String,
                                    @SerializedName("profile_pic_url")
                                    val profilePicUrl: String,
                                    @SerializedName("username")
                                    val username: String
                                )
                            }
                        }
                    }

                    // Like preview. count is read separately from the edges list, so code wanting
                    // the total should use count rather than edges.size.
                    data class EdgeMediaPreviewLike(
                        @SerializedName("count")
                        val count: Int,
                        @SerializedName("edges")
                        val edges: List<Edge>
                    ) {
                        /**
                         * Wrapper for one liking user's node.
                         */
                        data class Edge(
                            @SerializedName("node")
                            val node: Node
                        ) {
                            /**
                             * Liking user's id, profile picture URL and username. It maps the same
                             * keys as the comment Owner but is a separate type.
                             */
                            data class Node(
                                @SerializedName("id")
                                val id: String,
                                @SerializedName("profile_pic_url")
                                val profilePicUrl: String,
                                @SerializedName("username")
                                val username: String
                            )
                        }
                    }

                    // Sponsor users are kept untyped; each element arrives as Gson's generic map,
                    // list or primitive.
                    data class EdgeMediaToSponsorUser(
                        @SerializedName("edges")
                        val edges: List<Any>
                    )

                    // Post author. Its Boolean flags are primitives, so a flag absent from the
                    // JSON reads false rather than failing the parse; for example, a missing
                    // is_private gives isPrivate == false.
                    data class Owner(
                        @SerializedName("id")
                        val id: String,
                        @SerializedName("profile_pic_url")
                        val profilePicUrl: String,
                        @SerializedName("username")
                        val username: String,
                        @SerializedName("blocked_by_viewer")
                        val blockedByViewer: Boolean,
                        @SerializedName("followed_by_viewer")
                        val followedByViewer: Boolean,
                        @SerializedName("full_name")
                        val fullName: String,
                        @SerializedName("has_blocked_viewer")
                        val hasBlockedViewer: Boolean,
                        @SerializedName("is_private")
                        val isPrivate: Boolean,
                        @SerializedName("is_unpublished")
                        val isUnpublished: Boolean,
                        @SerializedName("is_verified")
                        val isVerified: Boolean,
                        @SerializedName("requested_by_viewer")
                        val requestedByViewer: Boolean
                    )

                    // Related media is kept as an untyped list, and no shown type looks inside it.
                    data class EdgeWebMediaToRelatedMedia(
                        @SerializedName("edges")
                        val edges: List<Any>
                    )

                    // Children of a multi-item post. For input without this key the property is
                    // null at runtime rather than an empty list, so iterating it needs a null
                    // check first.
                    data class EdgeSidecarToChildren(
                        @SerializedName("edges")
                        val edges: List<Edge>
                    ) {
                        // Wrapper around each child node, matching the edge and node nesting of
                        // the JSON.
                        data class Edge(
                            @SerializedName("node")
                            val node: Node
                        ) {
                            /**
                             * One child item with its own image renditions and, for videos, a
                             * videoUrl. Unlike the parent's Any-typed mediaPreview, this
                             * mediaPreview is a String, so only a JSON string or null is accepted;
                             * an object or array there makes Gson throw. The node has no
                             * view-count or caption fields, which exist only on ShortcodeMedia.
                             */
                            data class Node(
                                @SerializedName("__typename")
                                val typename: String,
                                @SerializedName("id")
                                val id: String,
                                @SerializedName("shortcode")
                                val shortcode: String,
                                @SerializedName("dimensions")
                                val dimensions: Dimensions,
                                @SerializedName("gating_info")
                                val gatingInfo: Any,
                                @SerializedName("media_preview")
                                val mediaPreview: String,
                                @SerializedName("display_url")
                                val displayUrl: String,
                                @SerializedName("display_resources")
                                val displayResources: List<DisplayResource>,
                                @SerializedName("is_video")
                                val isVideo: Boolean,
                                @SerializedName("video_url")
                                val videoUrl: String,
                                @SerializedName("should_log_client_event")
                                val shouldLogClientEvent: Boolean,
                                @SerializedName("tracking_token")
                                val trackingToken: String,
                                @SerializedName("edge_media_to_tagged_user")
                                val edgeMediaToTaggedUser: EdgeMediaToTaggedUser
                            ) {
                                // Child-item dimensions. They have the same fields as
                                // ShortcodeMedia.Dimensions but are a distinct class, so the
                                // generated equals returns false between the two even for equal
                                // numbers.
                                data class Dimensions(
                                    @SerializedName("height")
                                    val height: Int,
                                    @SerializedName("width")
                                    val width: Int
                                )

                                // Child-item renditions, a type separate from the parent's
                                // DisplayResource, though src, configWidth and configHeight map
                                // the same keys.
                                data class DisplayResource(
                                    @SerializedName("src")
                                    val src: String,
                                    @SerializedName("config_width")
                                    val configWidth: Int,
                                    @SerializedName("config_height")
                                    val configHeight: Int
                                )

                                // Tagged users of a child item, kept untyped like the parent's
                                // list.
                                data class EdgeMediaToTaggedUser(
                                    @SerializedName("edges")
                                    val edges: List<Any>
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Boolean flags mapped one to one from same-named JSON keys. Each is a primitive, so a missing
     * key gives false.
     */
    data class Gatekeepers(
        @SerializedName("ld")
        val ld: Boolean,
        @SerializedName("seo")
        val seo: Boolean,
        @SerializedName("seoht")
        val seoht: Boolean,
        @SerializedName("sf")
        val sf: Boolean,
        @SerializedName("saa")
        val saa: Boolean
    )

    /**
     * Three Int values. The first is read from a JSON key containing a colon, which SerializedName
     * accepts because it only matches the string, and the property name drops the colon. A
     * fractional or out-of-range number in any of the three makes Gson throw.
     */
    data class Knobs(
        @SerializedName("acct:ntb")
        val acctntb: Int,
        @SerializedName("cb")
        val cb: Int,
        @SerializedName("captcha")
        val captcha: Int
    )
}
