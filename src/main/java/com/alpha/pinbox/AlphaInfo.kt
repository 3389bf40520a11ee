/*
 * Serializable pair of user id and bearer token, decoded from stored JSON.
 */
package com.alpha.pinbox

import kotlinx.serialization.Serializable

@Serializable
data class AlphaInfo(var uid: String, var token: String)
