package groovy

import de.priritor.commons.data.StructuredData

/**
 * The connector's code. sync() hands every user of the source to the sync, findUser() finds one user
 * for a single-user sync. The keys of a user's map are the connector attributes the attribute
 * mapping reads, for example userName, email, displayName and groups.
 * Helpers: http (HTTP requests), read/write/readAll (this connector's storage), debug/info/warn, fail.
 */
class ConnectorCode extends GroovyConnectorCode {

    /**
     * The users of the source. Replace this with a request to it, for example through http.
     */
    List<Map<String, Object>> loadUsers() {
        return []
    }

    @Override
    void sync(SyncWrapper sync) {
        for (Map<String, Object> user : loadUsers()) {
            sync.syncUser(StructuredData.create(user))
        }
    }

    @Override
    FindUserResult findUser(SyncSingleUserWrapper wrapper) {
        Map<String, Object> user = loadUsers().find { it.userName == wrapper.identifier }
        return user == null ? notFound() : found(user)
    }
}
