/*
 * Imports users from the first sheet of an uploaded Excel workbook whose path is kept in connector
 * storage. doSync reads the header row with readHeaderMap into an ordered map of header name to
 * extra column count. It then turns each later row into a map of attribute name to non-blank cell
 * texts with readUserAttributes, and hands that map to the sync function. Both helpers use the
 * formula evaluator field that doSync creates from the open workbook, so they only work inside a
 * doSync run. After the run, whether it succeeded or failed, the file is deleted, its storage
 * entry removed and the connector reloaded into the cache.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.AbstractConnector;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelImporterConnector extends AbstractConnector<ExcelImporterConnectorConfiguration> {

  private static final Logger logger = LoggerFactory.getLogger(ExcelImporterConnector.class);
  /**
   * Storage key under which the upload endpoint puts the workbook's absolute path; the factory's
   * validate and doSync read it, and doSync removes it.
   */
  public static final String FILENAME_STORAGE_VALUE = "excelFile";
  @JsonIgnore
  private final DataFormatter formatter = new DataFormatter();
  /**
   * Null until doSync creates it from the workbook it has just opened; the evaluator belongs to
   * that workbook only.
   */
  @JsonIgnore
  private FormulaEvaluator formulaEvaluator;

  public ExcelImporterConnector(ExcelImporterConnectorConfiguration configuration, ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, boolean newConnector, long lastUpdated)
          throws ConfigurationFailedException {
    super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/empty.json");
  }

  @Override
  public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
    String filename = getConnectorStorageValue(FILENAME_STORAGE_VALUE).orElse(null);
    // With no uploaded file the run fails at once and skips the deletion, storage and cache steps
    // below.
    if (filename == null) {
      syncStatusFacade.fail("Could not read file", logger);
      return;
    }
    File file = new File(filename);
    // Any error from here on, including a missing or unreadable file, ends in the catch below and
    // still falls through to the cleanup steps.
    try (Workbook wb = WorkbookFactory.create(file)) {
      this.formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();
      Sheet sheet = wb.getSheetAt(0);
      Iterator<Row> rowIt = sheet.rowIterator();
      // The first physical row is the header; on a sheet with no rows next() throws
      // NoSuchElementException, which the catch turns into a failed sync.
      LinkedHashMap<String, Integer> headerMap = readHeaderMap(rowIt.next());
      if (logger.isDebugEnabled()) {
        logger.debug("=== HEADER MAP ===");
        for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
          logger.debug("{} : {}", entry.getKey(), entry.getValue());
        }
        logger.debug("==================");
      }
      while (rowIt.hasNext()) {
        Row currentRow = rowIt.next();
        Map<String, List<String>> userAttributes = readUserAttributes(currentRow, headerMap);
        syncFunction.accept(StructuredData.create(userAttributes));

        // Called after every row, so cancellation is checked and a heartbeat sent once per
        // imported user.
        syncStatusFacade.checkCancelAndSendHeartbeat();
      }
    } catch (Exception e) {
      syncStatusFacade.fail(e.getMessage(), e, logger);
    }
    // Cleanup runs after success and failure alike, so a failed import still deletes the upload
    // and a new file must be uploaded before the next run.
    try {
      Files.delete(file.toPath());
      syncStatusFacade.add("Deleted " + filename, null, SyncStatusFacade.LogLevel.DEBUG, logger);
    } catch (IOException e) {
      syncStatusFacade.add("Deleting XLSX-file " + filename + " failed.", e, SyncStatusFacade.LogLevel.WARN, logger);
    }
    removeConnectorStorageValue(FILENAME_STORAGE_VALUE);
    try {
      connectorService.reloadConnectorIntoCache(getUniqueId());
    } catch (ConnectorNotFoundException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
      syncStatusFacade.add("Reloading connector failed!", e, SyncStatusFacade.LogLevel.ERROR, logger);
    }
  }

  // Maps each header name to the number of additional columns it spans;
  // empty header cells extend the preceding header.
  private LinkedHashMap<String, Integer> readHeaderMap(Row row) {
    LinkedHashMap<String, Integer> headerMap = new LinkedHashMap<>();
    String lastKey = null;
    // In POI getLastCellNum is one past the last cell's index, so the loop also visits that index,
    // finds null and adds a column to the last header; cells "mail","group","" with getLastCellNum
    // 3 give {mail=0, group=2}, and a row with no cells (-1) gives {null=0}.
    for (int i = 0; i <= row.getLastCellNum(); i++) {
      Cell cell = row.getCell(i);
      if (cell != null) {
        String evaluatedValue = formatter.formatCellValue(cell, formulaEvaluator);
        if (evaluatedValue == null || evaluatedValue.isEmpty()) {
          // An empty or missing cell before any named header is counted under a null key, whose
          // columns are skipped when reading rows.
          int oldCount = headerMap.getOrDefault(lastKey, -1);
          int newCount = oldCount + 1;
          headerMap.put(lastKey, newCount);
        } else {
          lastKey = evaluatedValue;
          // A repeated header name resets its count to 0 but keeps its first position in the
          // LinkedHashMap, so names must be unique for the column offsets to line up.
          headerMap.put(lastKey, 0);
        }
      } else {
        logger.debug("Cell {} is null", i);
        int oldCount = headerMap.getOrDefault(lastKey, -1);
        int newCount = oldCount + 1;
        headerMap.put(lastKey, newCount);
      }
    }
    return headerMap;
  }

  /**
   * Walks headerMap in insertion order with a running column offset: each entry covers columns
   * index to index+count, then index moves past them; with {mail=0, group=2}, mail reads column 0
   * and group reads columns 1 to 3.
   */
  private Map<String, List<String>> readUserAttributes(Row row, LinkedHashMap<String, Integer> headerMap) {
    int index = 0;
    Map<String, List<String>> attributeMap = new HashMap<>();
    for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
      String key = entry.getKey();
      int count = entry.getValue();
      List<String> values = new ArrayList<>();
      for (int i = index; i <= index + count; i++) {
        Cell cell = row.getCell(i);
        if (cell != null) {
          // DataFormatter returns the text as the cell displays it, using the evaluator to compute
          // formula results.
          String value = formatter.formatCellValue(cell, formulaEvaluator);
          if (value != null && !value.isEmpty()) {
            values.add(value);
          }
        }
        // Blank cells are dropped, and an attribute whose cells are all blank is left out of the
        // map rather than mapped to an empty list.
        if (key != null && !values.isEmpty()) {
          attributeMap.put(key, values);
        }
      }
      index = index + count + 1;
    }
    return attributeMap;
  }

  @Nonnull
  @Override
  protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
    // Single-user lookup is not supported, which matches isCanSyncSingleUser returning false.
    return FindUserResult.failed("findUser is not implemented");
  }

  @Nonnull
  @Override
  public String getTypeDisplayName() {
    return "Import users from Excel";
  }

  @Nonnull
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
  public boolean isAllowGroupConfiguration() {
    return false;
  }

  @Override
  public boolean isCanSyncSingleUser() {
    return false;
  }

  @Override
  public boolean isApplyTransformations() {
    return false;
  }

  @Override
  public boolean isCleanupConfigurable() {
    return false;
  }

  @Override
  public boolean isCanBeScheduled() {
    return false;
  }

  @Nonnull
  @Override
  public Class<ExcelImporterConnectorConfiguration> getConfigurationClass() {
    return ExcelImporterConnectorConfiguration.class;
  }

  @Override
  public boolean isCanHaveRequiredGroups() {
    return false;
  }

  @Override
  public boolean isHasProvisioningSettings() {
    return false;
  }
}
