// Stand-in for Realm's query (see Realm.java): filters the store's objects by a field's value.
package io.realm;

public class RealmQuery<E extends RealmObject> {

    final RealmResults<E> results = new RealmResults<>();

    public RealmQuery<E> equalTo(String field, String value) {
        results.removeIf(object -> !java.util.Objects.equals(object.get(field), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return results;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }
}
