/*
 * Immutable record of four required fields plus an index that defaults to zero.
 */
package top.mirovo.app.ui.screens

data class HeirInfo(
    val name: String,
    val address: String,
    val proportionBp: Int,
    val k2Hash: String,
    val index: Int = 0,
)
