/*
 * Wraps a single integer so it is returned as an object with a count member.
 */
package de.priritor.usersync.rest.entities;

public class CountEntity
{
    private final int count;

    public CountEntity(int count) {this.count = count;}

    public int getCount()
    {
        return count;
    }
}
