/*
 * Orders heir entities by ascending heirIndex, so index 0 sorts before 2, and equal indexes
 * compare as equal.
 */
package top.mirovo.app.ui.viewmodel

import java.util.Comparator

import top.mirovo.security.db.entity.HeirEntity

internal class HeirIndexOrder<T> : Comparator<HeirEntity> {
    override fun compare(a: HeirEntity, b: HeirEntity): Int = a.heirIndex.compareTo(b.heirIndex)
}
