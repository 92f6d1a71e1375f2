// Host stand-in: the base of active-objects entity interfaces, keyed by K; save() writes the changed values to the row.
package net.java.ao;

/**
 * Declares only save(); the ActiveObjects interface also has getEntityManager, init and others.
 */
public interface RawEntity<K> {
    void save();
}
