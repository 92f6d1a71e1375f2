// Host stand-in: a directory that keeps a copy of a remote directory's users.
package com.atlassian.crowd.directory;

public interface DbCachingRemoteDirectory extends RemoteDirectory {
}
