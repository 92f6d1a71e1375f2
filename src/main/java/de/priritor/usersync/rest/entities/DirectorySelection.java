/*
 * Builds two views of a list of directories: a map from id to directory that holds every
 * directory, and a list of label-value options for a selection control.
 */
package de.priritor.usersync.rest.entities;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.usersync.api.LabelValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectorySelection
{
    private final List<LabelValue<String, Long>> listForSelection;
    private final Map<Long, AtlasUserDirectory> directoryMap;

    /**
     * When the flag is false, only writable directories are offered as options, but the map still
     * holds all of them. If two directories share an id, the later one replaces the earlier one in
     * the map, while both can still appear in the list.
     */
    public DirectorySelection(List<AtlasUserDirectory> directoryList, boolean includeAllDirectoriesInSelectionList)
    {
        listForSelection = new ArrayList<>();
        directoryMap = new HashMap<>();
        for (AtlasUserDirectory directory : directoryList) {
            directoryMap.put(directory.getId(), directory);
            if (includeAllDirectoriesInSelectionList || directory.isWritable()) {
                // For example, a directory named Internal with id 5 gets the label "Internal (5)"
                // and the value 5.
                listForSelection.add(new LabelValue<>(directory.getName() + " (" + directory.getId() + ")", directory.getId()));
            }
        }
    }

    public List<LabelValue<String, Long>> getListForSelection()
    {
        return listForSelection;
    }

    public Map<Long, AtlasUserDirectory> getDirectoryMap()
    {
        return directoryMap;
    }
}
