// Stand-in for the IDE host: Kotlin helpers on user-data holders.
package com.intellij.openapi.util

/** Removes the value under [key] and returns it. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
