package top.mirovo.app.ui.screens

/**
 * Tab descriptor.
 *
 * @property index  Tab index
 * @property title  Tab title
 */
private data class TabDef(val index: Int, val title: String)
