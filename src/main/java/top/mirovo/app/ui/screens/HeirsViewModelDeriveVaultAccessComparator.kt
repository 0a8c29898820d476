package top.mirovo.app.ui.screens

import kotlin.comparisons.compareValues

/**
 * Упорядочивает записи карты по их целочисленному ключу.
 */
class HeirsViewModelDeriveVaultAccessComparator<T> : Comparator<Map.Entry<*, *>> {
     /**
      * Both keys must be Int. Any other key type throws ClassCastException at the cast.
      */
     override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int = compareValues(a.key as Int, b.key as Int) }
