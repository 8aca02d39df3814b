/*
 * Sorts a list in place by handing it to Collections.sort with the given comparator; the list must
 * allow its elements to be replaced, or the sort throws.
 */
package com.lorvavex.mybuskaki.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ListHelper {

    /**
     * Sort the list in place. The sort is stable, so equal elements keep their order. It works on
     * every API level, unlike List.sort.
     *
     * @param list The list to sort.
     * @param comparator The comparator.
     */
    public static <T> void sort(final List<T> list, final Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }
}
