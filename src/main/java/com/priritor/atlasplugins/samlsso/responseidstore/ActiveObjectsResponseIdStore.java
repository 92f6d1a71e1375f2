/*
 * Stores SAML response ids in an ActiveObjects table so that the SAML layer can tell whether a
 * response id has already been seen. Ids are truncated the same way in contains and add, so an
 * overlong id is looked up under the same value that was stored. Writes run inside transactions.
 * cleanup deletes rows whose CREATED timestamp is older than the given age. Every database failure
 * is logged and swallowed: contains then answers false, getIds returns what it collected so far,
 * and add and cleanup return without effect.
 */
package com.priritor.atlasplugins.samlsso.responseidstore;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.samlwrapper.api.ResponseIDStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component @ExportAsService(ActiveObjectsResponseIdStore.class)
public class ActiveObjectsResponseIdStore implements ResponseIDStore {
    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectsResponseIdStore.class);

    private final ActiveObjects activeObjects;
    /**
     * Ids longer than this many characters are shortened before they reach the database.
     */
    public static final int STRING_LENGTH = 255;

    @Autowired
    public ActiveObjectsResponseIdStore(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public boolean contains( final String id ) {
        // Null or blank ids are never looked up and always count as absent.
        if (id == null || id.trim().isEmpty()) {
            logger.error("ID is null or empty, returning false");
            return false;
        }
        final String idForDatabase;
        if (id.length()>STRING_LENGTH){
            idForDatabase=id.substring(0,STRING_LENGTH-1);
            logger.warn("Truncating request id {} to {} because it exceeds {} characters",
                    id, STRING_LENGTH, STRING_LENGTH);
        } else idForDatabase=id;

        try {
            // The possibly truncated id is used as the primary key for a direct lookup, so a
            // missing row gives null and thus false.
            final AoStoredResponseId result = activeObjects.get(AoStoredResponseId.class, idForDatabase);
            return result != null;
        } catch (Exception e) {
            logger.error("Checking ActiveObjectsResponseIdStore for id {} failed, returning false",idForDatabase,e);
            return false;
        }
    }

    @Override
    public void add( final String id ) {
        if (id == null || id.trim().isEmpty()) {
            logger.error("ID is null or empty, not adding it");
            return;
        }
        try {
            activeObjects.executeInTransaction(()->{
                // The creation time is kept as epoch milliseconds, the same unit cleanup compares
                // against.
                final long created=new Date().getTime();
                final String idForDatabase;
                if (id.length()>STRING_LENGTH){
                    idForDatabase=id.substring(0,STRING_LENGTH-1);
                    logger.warn("Truncating request id {} to {} because it exceeds {} characters",
                            id, STRING_LENGTH,STRING_LENGTH);
                } else idForDatabase=id;
                activeObjects.create(AoStoredResponseId.class,
                        new DBParam("RESPONSEID", idForDatabase),
                        new DBParam("CREATED", created));
                return null;
            });
        } catch (Exception e) {
            // A failed insert, whatever its cause, is only logged, and the id stays unrecorded.
            logger.error("Adding id {} to ActiveObjectsResponseIdStore failed", id, e);
        }
    }

    @Override
    public Collection<String> getIds() {
        final List<String> ret=new ArrayList<>();
        try {
            // Every stored row is loaded. If the query fails, the list stays empty, and if reading
            // a row fails, the ids collected before it are returned.
            final AoStoredResponseId[] responseIds = activeObjects.find(AoStoredResponseId.class);
            for (AoStoredResponseId responseId : responseIds) {
                ret.add(responseId.getResponseId());
            }
        }catch (Exception e){
            logger.error("Retrieving Ids from ActiveObjectsResponseIdStore failed, returning empty Collection", e);
        }
        return ret;
    }

    @Override
    public void cleanup( final long maxAgeInMilliseconds ) {
        final long now = new Date().getTime();
        // For example, with maxAgeInMilliseconds 3,600,000 at now 10,000,000, maxCreated is
        // 6,400,000. Rows created before that instant are deleted, and a row at exactly 6,400,000
        // is kept.
        final long maxCreated=now-maxAgeInMilliseconds;
        logger.debug("Max age is {} ms, now is {}, maxCreated is {}", maxAgeInMilliseconds, now, maxCreated);
        try {
            activeObjects.executeInTransaction(()->{
                // The delete runs as one SQL statement with the cutoff bound as a parameter,
                // inside a transaction.
                long count=activeObjects.deleteWithSQL(AoStoredResponseId.class, "CREATED < ?", maxCreated);
                logger.debug( "Deleted {} outdated response ids", count);
                return null;
            });
        } catch (Exception e) {
            logger.error("Cleaning up ActiveObjectsResponseIdStore failed", e);
        }
    }
}
