// Stand-in for Realm's io.realm.RealmResults: the objects a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * These are fixed lists: unlike real Realm's auto-updating results, later writes do not show up in
 * them.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> _objects;

    RealmResults(List<E> objects) {
        _objects = objects;
    }

    @Override
    public E get(int location) {
        return _objects.get(location);
    }

    @Override
    public int size() {
        return _objects.size();
    }

    public E first() {
        if (_objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return _objects.get(0);
    }

    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<E>(_objects);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                int result = ((Comparable<Object>) RealmQuery.value(a, fieldName)).compareTo(RealmQuery.value(b, fieldName));
                return (sortOrder == Sort.ASCENDING) ? result : -result;
            }
        });
        return new RealmResults<E>(sorted);
    }

    /**
     * No transaction is required here, unlike in real Realm.
     */
    public boolean deleteAllFromRealm() {
        for (E object : _objects) {
            object.deleteFromRealm();
        }
        boolean deleted = !_objects.isEmpty();
        _objects.clear();
        return deleted;
    }
}
