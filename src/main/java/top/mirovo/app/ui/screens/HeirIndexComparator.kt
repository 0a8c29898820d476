/*
 * Orders heirs by heirIndex; non-HeirEntity elements fail the cast.
 */
package top.mirovo.app.ui.screens

import top.mirovo.security.db.entity.HeirEntity

class HeirIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as HeirEntity).heirIndex, (b as HeirEntity).heirIndex)
}
