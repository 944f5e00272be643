// Stand-in for the Realm database, whose Android library loads a native engine the JVM can't run:
// one in-memory store with just the calls this app makes.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static final List<RealmObject> store = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        RealmQuery<E> query = new RealmQuery<>();
        for (RealmObject object : store) {
            if (clazz.isInstance(object)) {
                query.results.add(clazz.cast(object));
            }
        }
        return query;
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public void insert(RealmObject object) {
        store.add(object);
    }

    public void deleteAll() {
        store.clear();
    }

    public void close() {
    }
}
