/*
 * Exports every user of the configured directory into an .xlsx workbook written under the shared
 * home directory. sync loads users sorted by name, collects them while updateValueCountMap
 * records, for each attribute key, the largest number of values any single user holds, and
 * createIndexMap turns those counts into starting columns, with six fixed attributes placed first.
 * A bold, rotated header row names each attribute and is merged across all of its columns, and
 * each user then gets one row in which a multi-valued attribute fills adjacent columns. Each
 * exported user is recorded as NOT_MODIFIED, and the written file's absolute path becomes the
 * result file path.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class ExcelExporterConnector extends AbstractConnector<ExcelExporterConnectorConfiguration> {

	private static final Logger logger = LoggerFactory.getLogger(ExcelExporterConnector.class);

	/**
	 * Directory that receives the exported workbook, supplied by the factory at construction.
	 */
	private final File sharedHome;

	public ExcelExporterConnector(ExcelExporterConnectorConfiguration configuration, ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, boolean newConnector,
	                              long lastUpdated, File sharedHome) throws ConfigurationFailedException {
		super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/empty.json");
		this.sharedHome = sharedHome;
	}

	@Override
	protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
	}

	@Override
	public void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatus syncStatus) {
		// Status is set before the search so the loading phase is visible as running.
		syncStatus.setStatus(Task.Status.RUNNING);
		syncStatus.setSyncStatusResult(SyncStatus.Result.PENDING);

		AtlasUserAdapter atlasUserAdapter = syncFunction.getAtlasUserAdapter();

		SearchFilter searchFilter = SearchFilter.builder()
				.directoryId(configuration.getDirectoryId())
				.build();

		SyncStatusFacade syncStatusFacade = syncStatus.facade();

		UserSearchResult searchResult;
		syncStatus.setStatusMessage("Loading users...");
		try {
			// Rows are written in the order of this search because userList keeps the iteration
			// order.
			searchResult = atlasUserAdapter.search(searchFilter, SortBy.name(), syncStatus);
		} catch (Exception e) {
			syncStatusFacade.fail("Reading users from directory failed", e, logger);
			return;
		}
		// The empty check comes before the cancel check, so an empty result is reported as a
		// failure even if it was also cancelled.
		if (searchResult.size() == 0) {
			syncStatusFacade.fail("No users found, directory is empty", logger);
			return;
		}
		if (searchResult.isCancelled()) {
			syncStatus.addMessage("Cancelled while fetching users");
			syncStatus.setStatusMessage("");
			syncStatus.setStatus(Task.Status.CANCELLED);
			return;
		}

		// Holds users in search order; the workbook is only built after all of them are collected,
		// because the column layout depends on the value counts of every user.
		List<AtlasUser> userList = new LinkedList<>();
		// Attribute key to the largest value count seen on a single user; this map gives both the
		// column widths and the header merge widths.
		Map<String, Integer> valueCountMap = new HashMap<>();

		syncStatus.setStatusMessage("Iterating users...");
		for (Optional<AtlasUser> currentUser : searchResult) {
			// Cancellation is checked once per user here, and later once per header entry and once
			// per attribute of each row.
			syncStatusFacade.checkCancel();
			if(currentUser.isPresent()) {
				userList.add(currentUser.get());
				updateValueCountMap(currentUser.get(), valueCountMap);
			}
			else {
				// A missing user is noted on the status and skipped, so the export continues with
				// fewer rows rather than stopping.
				syncStatus.addMessage("A user was skipped during Excel export. Please restart the export to create a complete dataset. Please contact our support if this is a permanent issue.");
			}
		}

		final LinkedHashMap<String, Integer> indexMap = createIndexMap(valueCountMap);

		syncStatusFacade.checkCancel();
		// The streaming workbook is closed by try-with-resources on success and on failure.
		try (Workbook workbook = new SXSSFWorkbook()) {
			// WorkbookUtil.createSafeSheetName replaces characters that sheet names cannot contain
			// and shortens names beyond the sheet name length limit.
			String sheetName = WorkbookUtil.createSafeSheetName("Dir " + configuration.getDirectoryId());
			Sheet sheet = workbook.createSheet(sheetName);

			// create header
			int headerRowIndex = 0;
			Row headerRow = sheet.createRow(headerRowIndex);

			Font headerFont = workbook.createFont();
			headerFont.setBold(true);

			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			// Header text is rotated by 60 degrees, which keeps long attribute names readable in
			// narrow columns.
			headerStyle.setRotation((short)60);

			for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
				syncStatusFacade.checkCancel();
				String key = entry.getKey();
				int index = entry.getValue();
				// Every key in indexMap comes from valueCountMap, except the six fixed attributes.
				// If none of the users has one of those, it counts as a single column with no merge.
				int cellCount = valueCountMap.getOrDefault(entry.getKey(), 1);
				Cell cell = headerRow.createCell(index);
				cell.setCellValue(key);
				cell.setCellStyle(headerStyle);
				// The header spans every column reserved for the attribute; for example, start
				// index 6 with a count of 3 merges columns 6 to 8 of row 0.
				if(cellCount > 1) {
					sheet.addMergedRegion(new CellRangeAddress(headerRowIndex, headerRowIndex, index, index + cellCount - 1));
				}
			}

			// create rows
			int rowIndex = headerRowIndex + 1;
			for (AtlasUser currentUser : userList) {
				Row row = sheet.createRow(rowIndex);
				for (Map.Entry<String, Integer> indexMapEntry : indexMap.entrySet()) {
					syncStatusFacade.checkCancel();
					// Values land in the iteration order of this set, which decides which value
					// appears in which of the attribute's columns.
					Set<String> values = currentUser.getAttributeValues(indexMapEntry.getKey());

					int valueIndex = 0;
					for (String value : values) {
						// Column is the attribute's start plus the value's position, so the third
						// value of an attribute starting at 6 goes to column 8; it stays inside
						// the reserved width because that width is the maximum count over all
						// users.
						int colIndex = indexMapEntry.getValue() + valueIndex;
						Cell cell = row.createCell(colIndex);
						cell.setCellValue(value);
						valueIndex++;
					}
				}
				rowIndex++;
				// The export changes no user, so each row is reported as a NOT_MODIFIED result
				// built from the user itself.
				syncStatus.add(AtlasUserResult.builder(currentUser.getReference())
						.initialUser(currentUser)
						.operation(AtlasUserResult.Operation.NOT_MODIFIED)
						.build());
			}

			// The file name combines the connector's unique id with the sync status id, so each
			// run writes its own file.
			File file = new File(sharedHome, "userexport_" + getUniqueId() + "_" + syncStatus.getId() + ".xlsx");
			syncStatus.addMessage("Writing workbook to " + file.getAbsolutePath());

            // The stream is closed before the path is stored as the result, and a failed write
            // ends in the catch below instead of reporting SUCCESS.
            try (FileOutputStream os = new FileOutputStream(file)) {
				workbook.write(os);
            }
			syncStatus.setResultFilePath(file.getAbsolutePath());
			syncStatus.setStatusMessage("");
			syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
			syncStatus.setStatus(Task.Status.DONE);

		} catch (Exception e) {
			// Any exception while building or writing the workbook, including a write error, fails
			// the sync through the facade.
			syncStatusFacade.fail(e, logger);
		}
	}

	/**
	 * Adds all values of user attributes to a map if there are more values than the one currently set
	 * @param currentUser user
	 * @param valueCountMap current max counts
	 */
	public static void updateValueCountMap(AtlasUser currentUser, @Nonnull Map<String, Integer> valueCountMap) {
		// Only keys of this user are touched; a key not yet in the map takes this user's count
		// even if it is 0, otherwise only a larger count replaces it; for example, counts 2 then 3
		// then 1 for one key leave 3.
		for (String key : currentUser.getAttributeKeys()) {
			Integer countInMap = valueCountMap.get(key);
			int countInUser = currentUser.getAttributeValues(key).size();
			if(countInMap == null || countInUser > countInMap) {
				valueCountMap.put(key, countInUser);
			}
		}
	}

	/**
	 * Creates a map of attribute names with their respective first index
	 * @param valueCountMap map with attribute names and their respective number of values
	 * @return map mapping an attribute name to its first value index
	 */
	public static LinkedHashMap<String, Integer> createIndexMap(Map<String, Integer> valueCountMap) {

		// A LinkedHashMap keeps insertion order, which becomes the column order, and the copy
		// below leaves the caller's map untouched, since sync still reads it for header merge
		// widths.
		final LinkedHashMap<String, Integer> indexMap= new LinkedHashMap<>();
		final Map<String, Integer> mutableValueCountMap = new HashMap<>(valueCountMap);

		int nextIndex = 0;

		// The six fixed attributes always come first and in this order, each taking at least one
		// column; for example, with ATTR_NAME 1, ATTR_EMAIL 2, the others absent and one extra key
		// with count 1, the starts are 0, 1, 2, 4, 5, 6 and then 7 for the extra key.
		nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_NAME", mutableValueCountMap, indexMap, nextIndex);
		nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_FULLNAME", mutableValueCountMap, indexMap, nextIndex);
		nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_EMAIL", mutableValueCountMap, indexMap, nextIndex);
		nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_ACTIVE", mutableValueCountMap, indexMap, nextIndex);
		nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_GROUPS", mutableValueCountMap, indexMap, nextIndex);
		nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_USER_KEY", mutableValueCountMap, indexMap, nextIndex);

		// The remaining keys follow in HashMap iteration order, so their column order is not
		// sorted by name and each takes as many columns as its count.
		for (Map.Entry<String, Integer> entry : mutableValueCountMap.entrySet()) {
			indexMap.put(entry.getKey(), nextIndex);
			nextIndex += entry.getValue();
		}

		return indexMap;
	}

	private static int insertOneIfNotPresentAndReturnNextIndex(String attributeName, Map<String, Integer> valueCountMap,
	                                                           LinkedHashMap<String, Integer> indexMap, int currentIndex) {
		// The attribute is placed even when no user has it, so all six fixed columns always exist
		// in the header.
		indexMap.put(attributeName, currentIndex);

		final int nextIndexToReturn;

		// An absent attribute or a count of 0 still reserves one column; otherwise the width is
		// its value count.
		if(valueCountMap.containsKey(attributeName) && valueCountMap.get(attributeName) > 0) {
			int valueCount = valueCountMap.get(attributeName);
			nextIndexToReturn = currentIndex + valueCount;
			logger.debug("Attribute {} is there with value {}, index is now {} ", attributeName, valueCount, currentIndex);
		} else {
			nextIndexToReturn = currentIndex + 1;
		}

		// Removing the attribute from the working copy stops the loop in createIndexMap from
		// placing it a second time.
		valueCountMap.remove(attributeName);
		return nextIndexToReturn;
	}

	@Nonnull
	@Override
	protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
		// No lookup by identifier is offered, which matches isCanSyncSingleUser returning false.
		return FindUserResult.failed("findUser is not implemented");
	}

	@Nonnull
	@Override
	public Class<ExcelExporterConnectorConfiguration> getConfigurationClass() {
		return ExcelExporterConnectorConfiguration.class;
	}

	@Nonnull
	@Override
	public String getTypeDisplayName() {
		return "Export users from Excel";
	}

	@Override
	public List<String> getConnectorAttributes() {
		return Collections.emptyList();
	}

	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return false;
	}

	@Override
	public boolean isAllowCustomAttributeMapping() {
		return false;
	}

	@Override
	public boolean isAllowSelectingFindByAttribute() {
		return false;
	}

	@Override
	public boolean isSelectableGroupAttribute() {
		return false;
	}

	@Override
	public boolean isSelectableDirectory() {
		return true;
	}

	@Override
	public boolean isIncludeAllDirectories() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		// Read-only, since the export only reads users and writes a file.
		return true;
	}

	@Override
	public boolean isAllowGroupConfiguration() {
		return false;
	}

	@Override
	public boolean isCanSyncSingleUser() {
		return false;
	}

	@Override
	public boolean isCleanupConfigurable() {
		return false;
	}

	@Override
	public boolean isCanBeScheduled() {
		// Unlike the other capability flags, this one returns true, so the export can be run on a
		// schedule.
		return true;
	}

	@Override
	public boolean isCanHaveRequiredGroups() {
		return false;
	}

	@Override
	public boolean isHasProvisioningSettings() {
		return false;
	}

	@Override
	public boolean isAllowCreatingNewDirectory() {
		return false;
	}
}
