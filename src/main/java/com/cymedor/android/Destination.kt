/*
 * A screen plus optional project, episode and item strings, empty by default.
 */
package com.cymedor.android

data class Destination(val screen: Screen, val project: String = "", val episode: String = "", val item: String = "")
