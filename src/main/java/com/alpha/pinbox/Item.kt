/*
 * Holds one saved entry's fields as a mutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.alpha.pinbox

import kotlinx.serialization.Serializable

/**
 * Input must contain collection_id, id, tags and view because they have no defaults, and
 * collection_id may be null but not absent; every other field falls back to an empty string.
 */
@Serializable
data class Item(
    var backup_url: String = "",

    var brief: String = "",

    var collection_id: String?,

    var content: String = "",

    var created_at: String = "",

    var description: String = "",

    var favicon: String = "",

    var id: Int,

    var item_type: String = "",

    var note: String = "",

    var shortcut_key: String = "",

    var thumbnail: String = "",

    var cover: String = "",

    var image_url: String = "",

    var title: String = "",

    var url: String = "",

    var link: String = "",

    var tags: List<String>,

    var view: Int
)
