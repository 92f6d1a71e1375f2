/*
 * Wraps a directory for JSON output and adds relative links built from its id, for example
 * "/directory/7" and "/user/7" for id 7.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;

@JsonAutoDetect
public class ExtendedDirectoryEntity
{
    public AtlasUserDirectory directoryEntity;

    public String _self;
    public String _users;

    public ExtendedDirectoryEntity(AtlasUserDirectory directoryEntity)
    {
        this.directoryEntity = directoryEntity;

        // The directory must not be null, since its id is read here.
        this._self = "/directory/" + directoryEntity.getId();
        this._users = "/user/" + directoryEntity.getId();
    }
}
