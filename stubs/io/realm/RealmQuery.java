// Stand-in for Realm's io.realm.RealmQuery: picks the kept objects of one class by field values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {
    private final Realm.Store _store;
    private final Class<E> _clazz;
    private final Map<String, Object> _equal_to = new LinkedHashMap<String, Object>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        _store = store;
        _clazz = clazz;
    }

    /**
     * Only Integer values are accepted here, while real Realm has overloads for each field type.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        _equal_to.put(fieldName, value);
        return this;
    }

    /**
     * Returns a snapshot here, not live results.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<E>();
        for (E object : _store.list(_clazz)) {
            boolean match = true;
            for (Map.Entry<String, Object> entry : _equal_to.entrySet()) {
                match = match && entry.getValue().equals(value(object, entry.getKey()));
            }
            if (match) {
                found.add(object);
            }
        }
        return new RealmResults<E>(found);
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }
}
