package com.brireren.app

/**
 * A failed page load, reduced to what the error page / reload handling needs.
 */
data class PageError(
    val isNetwork: Boolean,
    val code: Int,
    val url: String? = null,
    /** Server answered with an error status. */
    val isHttp: Boolean = false,
) {
    /**
     * Negative codes, so they never equal an HTTP status code.
     */
    companion object {
        /** Render-process crash/kill as an error code, so the same callbacks route it. */
        const val RENDER_CRASHED = -100
        const val RENDER_KILLED = -101
    }
}
