/*
 * Lists which user directories are bound to which user-sync connectors, together with the
 * atlasUser directories that no connector uses, as one name-sorted, paged JSON list. Connectors
 * are walked first: each contributes one row for its configured directory, and every directory id
 * seen is recorded in a set. The directory adapter's full list is then scanned, adding
 * connector-less rows only for atlasUser directories missing from that set. Sorting happens before
 * paging, so page boundaries follow directory-name order across both kinds of rows.
 */
package de.priritor.usersync.rest;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.spi.Connector;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Named("directoryAssignmentRestResource")
@Path("/usersync/directoryassignment")
public class DirectoryAssignmentRestResource {
    private final DirectoryAdapter directoryAdapter;
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Inject
    public DirectoryAssignmentRestResource(@Nonnull DirectoryAdapter directoryAdapter, @Nonnull PrivilegeChecker privilegeChecker,
                                           @Nonnull ConnectorService connectorService) {
        this.directoryAdapter = directoryAdapter;
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    /**
     * page and limit fall back to 0 and 10 when the query omits them.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectoryAssignments(@QueryParam("page") @DefaultValue("0") int page,
                                            @QueryParam("limit") @DefaultValue("10") int limit,
                                            @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);

        List<DirectoryAssignmentEntity> directoryAssignmentEntities = new ArrayList<>();
        // Collects the directory id of every connector, including connectors whose directory no
        // longer resolves, so such ids are never listed again as unassigned.
        Set<Long> usedDirectories = new HashSet<>();
        for (ConnectorAndValidationResult<?, ?> connectorAndValidationResult : connectorService.getConnectors()) {
            Connector<?> connector = connectorAndValidationResult.getConnector();
            long directoryId = connector.getConfiguration().getDirectoryId();
            usedDirectories.add(directoryId);
            // A connector pointing at a directory the adapter cannot find yields no row at all, so
            // the list can be shorter than the number of connectors.
            AtlasUserDirectory directory = directoryAdapter.get(directoryId);
            if (directory != null) {
                // Two connectors sharing a directory each produce their own row; for example
                // connectors A and B both on directory 5 give two rows for directory 5.
                directoryAssignmentEntities.add(new DirectoryAssignmentEntity(connector.getConfiguration().getUniqueId(), connector.getName(), directory.getName(),
                        directory.getId(), directory.isAtlasUser()));
            }
        }

        // Example: directories 5 (atlasUser), 7 (atlasUser) and 9 (not atlasUser) with one
        // connector on 5 yield a row for 5 with that connector and a row for 7 without one; 9 is
        // left out.
        for (AtlasUserDirectory directory : directoryAdapter.getDirectories()) {
            if (!usedDirectories.contains(directory.getId()) && directory.isAtlasUser()) {
                directoryAssignmentEntities.add(new DirectoryAssignmentEntity(null, null, directory.getName(), directory.getId(), directory.isAtlasUser()));
            }
        }

        directoryAssignmentEntities.sort(Comparator.comparing(DirectoryAssignmentEntity::getDirectoryName));

        // Paging of the sorted list and building of the Response are left to RestUtil.cutToPage.
        return RestUtil.cutToPage(directoryAssignmentEntities, page, limit);
    }

    /**
     * One serialised row per directory assignment; connector id and name are null for directories
     * without a connector, while the directory fields are always filled.
     */
    private static class DirectoryAssignmentEntity {
        private final String connectorUniqueId;
        private final String connectorName;
        private final String directoryName;
        private final long directoryId;
        private final boolean atlasUser;

        public DirectoryAssignmentEntity(@Nullable String connectorUniqueId, @Nullable String connectorName, @Nonnull String directoryName, long directoryId, boolean atlasUser) {
            this.connectorUniqueId = connectorUniqueId;
            this.connectorName = connectorName;
            this.directoryName = directoryName;
            this.directoryId = directoryId;
            this.atlasUser = atlasUser;
        }

        public String getConnectorUniqueId() {
            return connectorUniqueId;
        }

        public String getConnectorName() {
            return connectorName;
        }

        public String getDirectoryName() {
            return directoryName;
        }

        public long getDirectoryId() {
            return directoryId;
        }

        public boolean isAtlasUser() {
            return atlasUser;
        }
    }
}
