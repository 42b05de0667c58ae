/*
 * Holds one nullable, replaceable callback that takes a string-to-boolean map.
 */
package com.brireren.app

class PermissionCallbackHolder {
    var callback: ((Map<String, Boolean>) -> Unit)? = null
}
