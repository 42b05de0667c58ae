/*
 * Immutable pair of a URL string and an integer id, compared by value.
 */
package com.brireren.app

data class Navigation(
    val url: String,
    val id: Int,
)
