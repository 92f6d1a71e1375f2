/*
 * Wraps a single int so that it serializes as an object with a count property.
 */
package de.priritor.usersync.rest.entities;

public class CountEntity {
	private final int count;

	public CountEntity( int count ) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
