package de.priritor.usersync.api;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pairs one page of content with the count of everything available, so a caller can page without a
 * second query.
 */
public class CollectionAndTotal<T> {
	private final Collection<T> content;
	private final int total;

	public CollectionAndTotal(@Nullable Collection<T> content, int total) {
		this.total = total;

		// A null collection becomes an immutable empty list, so getContent never returns null.
		if (content != null) {
			this.content = content;
		} else {
			this.content = Collections.emptyList();
		}
	}


	/**
	 * Without paging the total is just the collection size, and zero for null.
	 */
	public CollectionAndTotal(@Nullable Collection<T> content) {
		this(content, content == null ? 0 : content.size());
	}

	/**
	 * Count of available content. Does not match the size of the collection if paging is active
	 */
	public int getTotal() {
		return total;
	}


	@Nonnull
	public Collection<T> getContent() {
		return content;
	}
}
