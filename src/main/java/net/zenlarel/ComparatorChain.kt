/*
 * Compares two values with each added comparator in the order they were added and returns the
 * first nonzero result, or 0 when every comparator ties or none was added.
 */
package net.zenlarel

class ComparatorChain<T> : Comparator<T> {
    private val comparators = ArrayList<Comparator<in T>>()

    fun addComparator(comparator: Comparator<in T>) {
        comparators.add(comparator)
    }

    override fun compare(o1: T, o2: T): Int {
        for (comparator in comparators) {
            val result = comparator.compare(o1, o2)
            if (result != 0) return result
        }
        return 0
    }
}
