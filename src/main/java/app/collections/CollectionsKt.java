/*
 * Kotlin-style list helpers. drop copies a list without its first element, joinTo renders a list
 * as text with separators, and toList copies any Iterable into a list. For no elements, drop and
 * toList return the shared empty list. For one element they return an immutable singleton list.
 * Only two or more elements get a mutable ArrayList, so callers must not assume they can modify
 * the result.
 */
package app.collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import kotlin.jvm.internal.Intrinsics;

public abstract class CollectionsKt extends CollectionsSupport {
    // Returns every element of the list except the first one
    public static List drop(List list) {
        // n is the result length. Sizes 0 and 1 both give n <= 0 and return the empty list without
        // reading any element.
        final int n = list.size() - 1;
        final List empty = kotlin.collections.CollectionsKt.emptyList();
        if (n <= 0) {
            return empty;
        }
        // A two-element list keeps only its element at index 1, wrapped as an immutable singleton.
        if (n == 1) {
            if (list.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            final List single = Collections.singletonList(list.get(list.size() - 1));
            Intrinsics.checkNotNullExpressionValue(single, "singletonList(...)");
            return single;
        }
        // The list is presized to n. For [a, b, c], n = 2, and either loop below copies indexes 1
        // and 2 to give [b, c].
        final ArrayList result = new ArrayList(n);
        // Indexed get is only cheap on RandomAccess lists. Other lists are walked with a list
        // iterator opened at index 1, which skips the first element.
        if (list instanceof RandomAccess) {
            final int size = list.size();
            for (int index = 1; index < size; ++index) {
                result.add(list.get(index));
            }
        }
        else {
            final Iterator iterator = list.listIterator(1);
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }
        }
        return result;
    }

    public static String joinTo(final ArrayList collection, final String separator) throws IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append("");
        final int size = collection.size();
        int n = 0;
        int index = 0;
        while (index < size) {
            final Object next = collection.get(index);
            ++index;
            // n counts the elements seen so far, so the separator goes before every element except
            // the first. For example, [1, 2, 3] with ", " gives "1, 2, 3".
            ++n;
            if (n > 1) {
                sb.append(separator);
            }
            // A Character is appended as a single char, and other non-text objects through
            // toString. CharSequence values and null take the branch below, where StringBuilder
            // writes null as "null".
            if (next != null && (!(next instanceof CharSequence))) {
                if (next instanceof Character) {
                    sb.append((char)next);
                }
                else {
                    sb.append(next.toString());
                }
            }
            else {
                sb.append((CharSequence)next);
            }
        }
        sb.append("");
        return sb.toString();
    }

    public static final List toList(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        final boolean isCollection = iterable instanceof Collection;
        final List empty = kotlin.collections.CollectionsKt.emptyList();
        if (isCollection) {
            final Collection collection = (Collection)iterable;
            // A Collection's size is known without iterating, so it chooses the result form
            // directly.
            switch (collection.size()) {
                default: {
                    return new ArrayList<Object>(collection);
                }
                case 1: {
                    final List single = Collections.singletonList(iterable instanceof List
                            ? ((List)iterable).get(0)
                            : collection.iterator().next());
                    Intrinsics.checkNotNullExpressionValue(single, "singletonList(...)");
                    return single;
                }
                case 0: {
                    return empty;
                }
            }
        }
        else {
            // A plain Iterable has no size, so all elements are drained into an ArrayList first.
            // The same size rules then apply, and for two or more elements that list is returned
            // as is.
            final ArrayList items = new ArrayList();
            final Iterator iterator = iterable.iterator();
            while (iterator.hasNext()) {
                items.add(iterator.next());
            }
            switch (items.size()) {
                default: {
                    return (List)items;
                }
                case 1: {
                    final List single = Collections.singletonList(items.get(0));
                    Intrinsics.checkNotNullExpressionValue(single, "singletonList(...)");
                    return single;
                }
                case 0: {
                    return empty;
                }
            }
        }
    }
}
