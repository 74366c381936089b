/*
 * One provider category: its id and display name. Pseudo-ids such as "" (all), "@favorites" and
 * "@history" stand for the rows the app adds itself.
 */
package com.cyterix.easyplayer

data class Category(val id: String, val name: String)
