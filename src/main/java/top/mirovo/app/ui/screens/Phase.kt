package top.mirovo.app.ui.screens

/** Фаза экрана. */
internal enum class Phase { CHECKING, PERMISSION, NEED_FILE, BROWSE, BLOCKED, DONE }
