/*
 * Holds an Account together with an id and a label.
 */
package com.cyterix.easyplayer

data class SavedLogin(val id: String, val label: String, val account: Account)
