package de.priritor.usersync.api;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group as reported by a connector, keeping its raw data as a JSON string rather than parsed.
 */
public class ConnectorGroup {

	@Nonnull
	private final String id;
	
	/**
	 * Prettier name for display in GUI
	 */
	@Nullable
	private final String name;
	
	/**
	 * Kept as text; parsing happens on each call to getGroupDataAsStructuredData, not once here.
	 */
	@Nonnull
	private final String groupDataJson;
	
	public ConnectorGroup(
			@Nonnull String id,
			@Nullable String name,
			@Nonnull String groupDataJson
			) {
		this.id = id;
		this.name = name;
		this.groupDataJson = groupDataJson;
	}
	
	public ConnectorGroup(
			@Nonnull String id,
			@Nullable String name,
			@Nonnull StructuredData groupAttributes
			) {
		this(id, name, JSONUtil.asJson(groupAttributes));
	}

	@Nonnull
	public String getId() {
		return id;
	}
	
	@Nullable
	public String getName() {
		return name;
	}

	/**
	 * Returns the group data as JSON string
	 */
	@Nonnull
	public String getGroupData() {
		return groupDataJson;
	}
	
	/**
	 * Parses the stored JSON again on every call, so callers that need it repeatedly should keep
	 * the returned value.
	 */
	public StructuredData getGroupDataAsStructuredData(){
		return StructuredData.parseJson(getGroupData());
	}

	/**
	 * The group's attributes as the connector read them; parsed again on every call.
	 */
	public StructuredData getGroupAttributes() {
		return getGroupDataAsStructuredData();
	}

}
