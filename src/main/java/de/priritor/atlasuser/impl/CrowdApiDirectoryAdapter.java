/*
 * Maps the host's directory service onto the layer's directory model. Every read fetches the
 * directories from the service and converts each one with toAtlasUserDirectory, which turns the
 * creation marker from an attribute into a flag. Lookups by id, name or position all walk the list
 * the service returns, in its order. create always adds a new internal directory tagged with the
 * marker. update and delete first pass createdByThisLayer, so directories made elsewhere can be
 * read here but not changed or removed.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The {@link DirectoryAdapter} over the host's directory service. Directories this layer creates are
 * internal directories that allow every operation and carry the attribute {@link #ATTRIBUTE_CREATED}.
 */
@Named
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {

    /** Marks a directory created by this layer. */
    public static final String ATTRIBUTE_CREATED = "atlasuser.created";

    private final CrowdDirectoryService crowdDirectoryService;

    @Inject
    public CrowdApiDirectoryAdapter(@ComponentImport CrowdDirectoryService crowdDirectoryService) {
        this.crowdDirectoryService = crowdDirectoryService;
    }

    /**
     * A directory counts as writable only if it allows both creating and updating users; one of
     * the two is not enough.
     */
    private static boolean isWritable(Directory directory) {
        return directory.getAllowedOperations().contains(OperationType.CREATE_USER)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
    }

    private static AtlasUserDirectory toAtlasUserDirectory(Directory directory) {
        // The attributes are copied so that removing the marker leaves the service's directory
        // untouched. The marker becomes the atlasUser flag instead of an attribute, and only the
        // exact value "true" sets that flag.
        Map<String, String> attributes = new LinkedHashMap<>(directory.getAttributes());
        boolean atlasUser = "true".equals(attributes.remove(ATTRIBUTE_CREATED));
        return new AtlasUserDirectory(directory.getId(), directory.getName(), directory.getDescription(), directory.isActive(),
                isWritable(directory), atlasUser, attributes);
    }

    @Nullable
    @Override
    public AtlasUserDirectory get(long directoryId) {
        // Returns null rather than throwing when the id is unknown; exists, isActive and
        // isWritable build on this and answer false in that case.
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return directory == null ? null : toAtlasUserDirectory(directory);
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> get(@Nonnull String name) {
        // Names match case-insensitively, and more than one directory can match, so the result is
        // a list.
        return getDirectories().stream().filter(d -> name.equalsIgnoreCase(d.getName())).collect(Collectors.toList());
    }

    @Override
    public boolean exists(long directoryId) {
        return get(directoryId) != null;
    }

    @Override
    public boolean isActive(long directoryId) {
        AtlasUserDirectory directory = get(directoryId);
        return directory != null && directory.isActive();
    }

    @Override
    public boolean isWritable(long directoryId) {
        AtlasUserDirectory directory = get(directoryId);
        return directory != null && directory.isWritable();
    }

    @Override
    public int getPosition(long directoryId) {
        // The position is the index in the service's list, counted from 0; the result is -1 when
        // no directory has the id.
        List<Directory> directories = crowdDirectoryService.findAllDirectories();
        for (int i = 0; i < directories.size(); i++) {
            if (directories.get(i).getId() == directoryId) {
                return i;
            }
        }
        return -1;
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getDirectories() {
        return crowdDirectoryService.findAllDirectories().stream()
                .map(CrowdApiDirectoryAdapter::toAtlasUserDirectory)
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getAtlasUserDirectories() {
        return getDirectories().stream().filter(AtlasUserDirectory::isAtlasUser).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getWritableDirectories() {
        return getDirectories().stream().filter(AtlasUserDirectory::isWritable).collect(Collectors.toList());
    }

    @Override
    public long getFirstWritableDirectoryId() {
        // Picks the first directory in the service's order that is both active and writable; the
        // result is -1 if there is none.
        return getDirectories().stream()
                .filter(d -> d.isActive() && d.isWritable())
                .mapToLong(AtlasUserDirectory::getId)
                .findFirst()
                .orElse(-1L);
    }

    @Override
    public long getLowestDirectoryId() {
        // Takes the smallest id regardless of order or state; the result is -1 when the service
        // lists no directories.
        return getDirectories().stream().mapToLong(AtlasUserDirectory::getId).min().orElse(-1L);
    }

    /**
     * ownId lets a directory keep its own name on update. create passes -1, so there any directory
     * with the same name, compared case-insensitively, is a conflict.
     */
    private void requireUniqueName(String name, long ownId) throws DirectoryNameExistsAlreadyException {
        if (get(name).stream().anyMatch(d -> d.getId() != ownId)) {
            throw new DirectoryNameExistsAlreadyException(name);
        }
    }

    @Nonnull
    @Override
    public AtlasUserDirectory create(@Nonnull AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException {
        // The name check runs before anything is built, so a duplicate name adds nothing to the
        // service.
        requireUniqueName(directory.getName(), -1L);
        DirectoryImpl toAdd = new DirectoryImpl(directory.getName(), DirectoryType.INTERNAL);
        toAdd.setDescription(directory.getDescription());
        toAdd.setActive(true);
        // Grants every operation type, which makes the new directory writable in the sense of
        // isWritable.
        toAdd.setAllowedOperations(EnumSet.allOf(OperationType.class));
        directory.getAttributes().forEach(toAdd::setAttribute);
        // Set after the input attributes, so an input entry under the marker key cannot change the
        // marker's value.
        toAdd.setAttribute(ATTRIBUTE_CREATED, "true");
        return toAtlasUserDirectory(crowdDirectoryService.addDirectory(toAdd));
    }

    /**
     * Guards update and delete: an unknown id throws DirectoryNotFoundException, and a directory
     * without the marker throws InvalidOperationException.
     */
    private Directory createdByThisLayer(long directoryId) throws DirectoryNotFoundException, InvalidOperationException {
        Directory existing = crowdDirectoryService.findDirectoryById(directoryId);
        if (existing == null) {
            throw new DirectoryNotFoundException(directoryId);
        }
        if (!"true".equals(existing.getValue(ATTRIBUTE_CREATED))) {
            throw new InvalidOperationException("Directory " + existing.getName() + " was not created by user sync and cannot be changed here");
        }
        return existing;
    }

    @Nonnull
    @Override
    public AtlasUserDirectory update(@Nonnull AtlasUserDirectory directory)
            throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        // The existence and marker check runs before the name check, so a directory made elsewhere
        // is rejected even when its new name would also clash.
        DirectoryImpl toUpdate = new DirectoryImpl(createdByThisLayer(directory.getId()));
        requireUniqueName(directory.getName(), directory.getId());
        toUpdate.setName(directory.getName());
        toUpdate.setDescription(directory.getDescription());
        directory.getAttributes().forEach(toUpdate::setAttribute);
        return toAtlasUserDirectory(crowdDirectoryService.updateDirectory(toUpdate));
    }

    @Override
    public void delete(long directoryId) throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        createdByThisLayer(directoryId);
        // The service reports failure by returning false, which is turned into an exception here.
        if (!crowdDirectoryService.removeDirectory(directoryId)) {
            throw new AtlasUserOperationFailedException("Removing directory " + directoryId + " failed");
        }
    }

    /**
     * The directories in order, for a support request: id, name, type, whether active and writable,
     * and whether this layer created them. Their attributes are left out, as they may hold secrets.
     */
    @Nonnull
    public List<Map<String, Object>> getDirectoriesForSupportInformation() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Directory directory : crowdDirectoryService.findAllDirectories()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", directory.getId());
            entry.put("name", directory.getName());
            // String.valueOf turns a missing type into the text "null" instead of failing.
            entry.put("type", String.valueOf(directory.getType()));
            entry.put("active", directory.isActive());
            entry.put("writable", isWritable(directory));
            // Uses the same marker test as toAtlasUserDirectory, read directly from the directory.
            entry.put("atlasUser", "true".equals(directory.getValue(ATTRIBUTE_CREATED)));
            result.add(entry);
        }
        return result;
    }
}
