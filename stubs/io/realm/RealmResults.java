// Stand-in for Realm's query results (see Realm.java).
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String field, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        // Ignores sortOrder, sorting ascending; Realm honours it.
        sorted.sort(Comparator.comparing(object -> (Comparable<Object>) object.get(field)));
        return sorted;
    }
}
