package com.brireren.app

/**
 * File-private, so same-named TAG constants in other files do not clash.
 */
private const val TAG = "SessionSync"
