package collections.arrays

import java.util.Arrays

/**
 * Returns an array containing all of the elements of this collection.
 *
 * The returned array preserves the element order of this collection.
 */
fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    // An empty collection returns the shared zero-length array rather than allocating.
    if (size == 0) return EMPTY_ARRAY
    val iterator = this.iterator()
    // The iterator can be empty even when size was nonzero, so the collection may have changed
    // since size was read.
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var i = 0
    var result: Array<Any?> = arrayOfNulls(size)
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            // check if there's more to iterate
            if (!iterator.hasNext()) return result
            // Grows by about 1.5x, e.g. i = 10 gives (31 ushr 1) = 15. For very large i, i * 3 + 1
            // overflows and the result can end up no larger than i.
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // some weird Collection implementation is in place, so either throw OOME or limit by max array size:
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            // Reached only when the iterator yields more elements than size reported.
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than size: trim to the count actually read.
            return result.copyOf(i)
        }
    }
}

/**
 * Zero length, so sharing one instance across calls cannot expose writes.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)
/**
 * Returns an array containing all of the elements of this collection.
 *
 * If the size of this collection is greater than the size of the specified [array],
 * the returned array is newly allocated and has the size of this collection.
 * If this collection fits in the specified [array] with room to spare
 * (i.e., the array has more elements than this collection),
 * the element in the array immediately following the end of the collection is set to `null`.
 * This is useful in determining the length of this collection *only* if
 * the caller knows that this collection does not contain any `null` elements.
 *
 * @return an array containing all of the elements of this collection.
 */
fun <T> Collection<T>.toArray(array: Array<T>): Array<T> {
    val size = size
    if (size == 0) {
        // Sets the slot after the last element (index 0 here) to null, as documented.
        if (array.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            (array as Array<T?>)[0] = null
        }
        return array
    }

    val iterator = this.iterator()
    // Number of elements can be changed by concurrent modification
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            (array as Array<T?>)[0] = null
        }
        return array
    }

    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T>
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            // check if there's more to iterate
            if (!iterator.hasNext()) return result
            // Concurrent modification happened, size here is only an estimation:
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // some weird Collection implementation is in place, so either throw OOME or limit by max array size:
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            return if (result === array) {
                @Suppress("UNCHECKED_CAST")
                (array as Array<T?>)[i] = null // null-terminate
                array
            } else {
                // A newly allocated result is trimmed rather than null-terminated.
                Arrays.copyOf(result, i)
            }
        }
    }
}
