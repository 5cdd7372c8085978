// Stand-in for Realm's io.realm.RealmObject: base class of the kept model objects.
package io.realm;

public abstract class RealmObject {
    transient Realm.Store _store;

    public final void deleteFromRealm() {
        _store.remove(this);
    }
}
