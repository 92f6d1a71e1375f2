/*
 * Wraps a directory with two relative links built from its id: id 3 gives _self "/directory/3" and
 * _users "/user/3".
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;

@JsonAutoDetect
public class ExtendedDirectoryEntity {
	public AtlasUserDirectory directoryEntity;
	public String _self;
	public String _users;

	public ExtendedDirectoryEntity(AtlasUserDirectory directoryEntity) {
		this.directoryEntity = directoryEntity;
		_self = "/directory/" + directoryEntity.getId();
		_users = "/user/" + directoryEntity.getId();
	}
}
