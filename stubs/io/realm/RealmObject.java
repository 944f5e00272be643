// Stand-in for Realm's model base class (see Realm.java).
package io.realm;

public abstract class RealmObject {

    Object get(String field) {
        try {
            java.lang.reflect.Field f = getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
