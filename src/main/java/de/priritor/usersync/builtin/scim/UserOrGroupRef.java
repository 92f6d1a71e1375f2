package de.priritor.usersync.builtin.scim;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A generic reference to a Scim User or Group.
 * <p>Note: it's possible to have a Group and User with the same id, therefore this needs to be a class.</p>
 */
public class UserOrGroupRef {
	@Nonnull
	private final String id;
	@Nonnull
	private final Type type;

	/**
	 * Private so the type is fixed through the two factory methods.
	 */
	private UserOrGroupRef(@Nonnull String id, @Nonnull Type type) {
		this.id = id;
		this.type = type;
	}

	@Nonnull
	public static UserOrGroupRef createUserRef(@Nonnull String id) {
		return new UserOrGroupRef(id, Type.USER);
	}

	@Nonnull
	public static UserOrGroupRef createGroupRef(@Nonnull String id) {
		return new UserOrGroupRef(id, Type.GROUP);
	}

	@Nonnull
	public String getId() {
		return id;
	}

	@Nonnull
	public Type getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		UserOrGroupRef other = (UserOrGroupRef) obj;
		// Both type and id must match; a user and a group with the same id stay distinct as map
		// keys.
		return type == other.type && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping hash-based collections consistent.
		return Objects.hash(id, type);
	}

	enum Type {
		USER("User"),
		/**
		 * The value is the display name of the resource type.
		 */
		GROUP("Group");

		@Nonnull
		private final String value;

		Type(@Nonnull String value) {
			this.value = value;
		}

		@Nonnull
		public String getValue() {
			return value;
		}
	}
}
