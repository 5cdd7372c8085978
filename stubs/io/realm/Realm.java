// Stand-in for Realm's io.realm.Realm: keeps the model objects in memory and saves them as JSON in a file under the app's files dir.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data here lives in plain objects shared by every Realm on the same file and is written whole to
 * a JSON file at each commit, with no thread confinement, unlike the real native, thread-bound
 * database.
 */
public class Realm implements Closeable {
    private static final Gson GSON = new Gson();
    // file path -> the objects kept in that file
    private static final Map<String, Store> _stores = new HashMap<String, Store>();
    private static Context _context;
    private static RealmConfiguration _default_configuration;

    private final Store _store;

    private Realm(Store store) {
        _store = store;
    }

    public static synchronized void init(Context context) {
        _context = context.getApplicationContext();
        _default_configuration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        _default_configuration = configuration;
    }

    /**
     * Deletes the file even while instances are open, where real Realm throws.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        File file = file(configuration);
        _stores.remove(file.getPath());
        return file.delete();
    }

    public static synchronized Realm getDefaultInstance() {
        if (_default_configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        File file = file(_default_configuration);
        Store store = _stores.get(file.getPath());
        if (store == null) {
            store = new Store(file);
            _stores.put(file.getPath(), store);
        }
        return new Realm(store);
    }

    private static File file(RealmConfiguration configuration) {
        return new File(_context.getFilesDir(), configuration.getRealmFileName());
    }

    /**
     * Only locks the store here; writes outside a transaction are not refused.
     */
    public void beginTransaction() {
        _store._lock.lock();
    }

    public void commitTransaction() {
        try {
            _store.save();
        } finally {
            _store._lock.unlock();
        }
    }

    /**
     * No open transaction is required here, unlike real Realm, which throws outside one.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    for (E other : _store.list(clazz)) {
                        if (primaryKeyValue.equals(field.get(other))) {
                            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                        }
                    }
                    field.set(object, primaryKeyValue);
                }
            }
            _store.add(object);
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(_store, clazz);
    }

    /**
     * Does nothing here, while real Realm releases the instance on close.
     */
    @Override
    public void close() {
    }

    static class Store {
        private final File _file;
        private final List<RealmObject> _objects = new ArrayList<RealmObject>();
        private final ReentrantLock _lock = new ReentrantLock();

        Store(File file) {
            _file = file;
            if (!file.exists()) {
                return;
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    Class<?> clazz = Class.forName(entry.getKey());
                    for (JsonElement element : entry.getValue().getAsJsonArray()) {
                        add((RealmObject) GSON.fromJson(element, clazz));
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void add(RealmObject object) {
            object._store = this;
            _objects.add(object);
        }

        synchronized void remove(RealmObject object) {
            for (Iterator<RealmObject> it = _objects.iterator(); it.hasNext(); ) {
                if (it.next() == object) {
                    it.remove();
                }
            }
        }

        synchronized <E extends RealmObject> List<E> list(Class<E> clazz) {
            List<E> found = new ArrayList<E>();
            for (RealmObject object : _objects) {
                if (object.getClass() == clazz) {
                    found.add(clazz.cast(object));
                }
            }
            return found;
        }

        synchronized void save() {
            JsonObject root = new JsonObject();
            for (RealmObject object : _objects) {
                String name = object.getClass().getName();
                if (!root.has(name)) {
                    root.add(name, new JsonArray());
                }
                root.getAsJsonArray(name).add(GSON.toJsonTree(object));
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(_file), "UTF-8")) {
                GSON.toJson(root, writer);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
