/*
 * Orders heir entities by ascending heirIndex through compareValues, so sorting yields index
 * order.
 */
package top.mirovo.app.ui.viewmodel

import kotlin.comparisons.compareValues

import top.mirovo.security.db.entity.HeirEntity

private class HeirIndexComparator<T> : Comparator<HeirEntity> {
    override fun compare(a: HeirEntity, b: HeirEntity) = compareValues(a.heirIndex, b.heirIndex)
}
