/*
 * Indexes directories by id and builds the label/value list that a selection control shows.
 */
package de.priritor.usersync.rest.entities;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.usersync.api.LabelValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectorySelection {
	private final List<LabelValue<String, Long>> listForSelection = new ArrayList<>();
	private final Map<Long, AtlasUserDirectory> directoryMap = new HashMap<>();

	public DirectorySelection( List<AtlasUserDirectory> directoryList, boolean includeAllDirectoriesInSelectionList ) {
		for (AtlasUserDirectory directory : directoryList) {
			// If an id repeats, the map keeps only the last directory with that id, while each
			// directory still gets its own list entry.
			directoryMap.put( directory.getId(), directory );
			// Read-only directories reach the list only when the flag is set; a directory named
			// Users with id 7 becomes the label "Users (7)" with the value 7.
			if ( includeAllDirectoriesInSelectionList || directory.isWritable()) {
				listForSelection
						.add( new LabelValue<>( directory.getName() + " (" + directory.getId() + ")", directory.getId() ) );
			}
		}
	}

	public List<LabelValue<String, Long>> getListForSelection() {
		return listForSelection;
	}

	public Map<Long, AtlasUserDirectory> getDirectoryMap() {
		return directoryMap;
	}
}
