/*
 * Wraps one integer so it is returned as an object with a count field.
 */
package de.priritor.usersync.rest.entities;

public class CountEntity {
    public int count;

    public CountEntity(int count) {
        this.count = count;
    }
}
