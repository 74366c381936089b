/*
 * Plain value record of a provider's id, name and URL.
 */
package com.cyterix.easyplayer

data class Provider(val id: String, val name: String, val url: String)
