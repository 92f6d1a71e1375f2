/*
 * Exercises the Excel importer and exporter connectors through the admin REST API of a started
 * example host, working in the host's first directory. The import test builds a one-user workbook,
 * creates the connector, uploads the file as base64, then starts a sync over REST and polls its
 * status. That sync is expected to fail with a missing-licence message and import nothing.
 * syncBehindTheLicenceCheck then runs the same connector, which imports the user with both groups
 * and leaves the upload deleted. The export test syncs an exporter and reads the downloaded result
 * file back as a workbook.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.spi.Connector;
import examplehost.ExampleHost;
import examplehost.HostUserStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Users imported from the first sheet of an uploaded workbook, and a directory's users exported to one.
 */
class ExcelConnectorsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static ExampleHost host;
    private static HostUserStore store;
    private static ConnectorService connectorService;
    private static long directory;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        store = host.getUserStore();
        connectorService = host.getContext().getBean(ConnectorService.class);
        directory = store.getDirectories().get(0).id;
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Every call authenticates as admin over Basic auth. A null body sends none, as the GET calls
     * and the sync POST require.
     */
    private static <T> HttpResponse<T> call(String method, String path, String body, HttpResponse.BodyHandler<T> handler) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(), handler);
    }

    private static JsonNode json(String method, String path, String body) throws Exception {
        return JSON.readTree(call(method, path, body, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Builds the sync function and runs the connector directly in this thread, as the code behind
     * the licence check does. The status is therefore final when this returns.
     */
    private static SyncStatus syncBehindTheLicenceCheck(String uid) throws Exception {
        SyncStatus status = host.getContext().getBean(SyncStatusRepository.class).create(uid);
        Connector<?> connector = connectorService.getConnectorByUniqueId(uid).getConnector();
        connector.sync(host.getContext().getBean(SyncFunctionFactory.class).create(connector, status), status);
        return status;
    }

    @Test
    void anUploadedSheetFailsWithTheLicenceMessageFromTheStartAndIsImportedBehindIt() throws Exception {
        // Both groups are created first, since the import is expected to put the user into them.
        store.addGroup(directory, "devs");
        store.addGroup(directory, "ops");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Users");
            Row header = sheet.createRow(0);
            // The header row names the target attribute of each column, and row 1 holds the one
            // user.
            String[] names = {"ATTR_NAME", "ATTR_EMAIL", "ATTR_FULLNAME", "ATTR_GROUPS"};
            for (int i = 0; i < names.length; i++) {
                header.createCell(i).setCellValue(names[i]);
            }
            Row user = sheet.createRow(1);
            // There are five values for four headers, so "ops" sits in an unlabelled fifth column.
            // The user still ends up in both "devs" and "ops".
            String[] values = {"xl1", "xl1@example.com", "Excel One", "devs", "ops"};
            for (int i = 0; i < values.length; i++) {
                user.createCell(i).setCellValue(values[i]);
            }
            workbook.write(xlsx);
        }
        String uid = json("POST", "/usersync/connector", "{\"connectorClassName\": \"de.priritor.usersync.builtin.excel.ExcelImporterConnector\"}")
                .get("uniqueId").asText();
        // The returned file path is kept so the test can check later that the import removed the
        // upload.
        File upload = new File(json("POST", "/uploadExcel/" + uid, "{\"base64\": \"" + Base64.getEncoder().encodeToString(xlsx.toByteArray()) + "\"}")
                .get("filepath").asText());

        // The REST-started sync runs asynchronously. Polling up to 100 times with 100 ms pauses
        // waits about ten seconds for status DONE.
        int id = json("POST", "/usersync/connector/" + uid + "/sync", null).get("id").asInt();
        JsonNode fromTheStart = json("GET", "/usersync/syncstatus/" + id, null);
        for (int i = 0; i < 100 && !"DONE".equals(fromTheStart.get("status").asText()); i++) {
            Thread.sleep(100);
            fromTheStart = json("GET", "/usersync/syncstatus/" + id, null);
        }
        // The REST-started sync reports the missing licence and creates no user.
        assertTrue(fromTheStart.get("messages").toString().contains("No licence is installed for this app"), fromTheStart.toString());
        assertTrue(store.getUser(directory, "xl1").isEmpty());

        // The same connector, with its upload still in place, now imports successfully.
        SyncStatus behind = syncBehindTheLicenceCheck(uid);
        assertEquals(SyncStatus.Result.SUCCESS, behind.getSyncStatusResult(), String.valueOf(behind.getMessages()));
        assertEquals("xl1@example.com", store.getUser(directory, "xl1").get().email);
        assertEquals(new TreeSet<>(Arrays.asList("devs", "ops")), new TreeSet<>(store.getGroupsOfUser(directory, "xl1", false)));
        // After the successful import the uploaded file no longer exists.
        assertFalse(upload.exists());
    }

    @Test
    void theExportOfADirectoryIsDownloadedAsTheResultFile() throws Exception {
        store.addUser(directory, "exported", "Exported User", "exported@example.com", "secret");
        // The exporter is synced straight after creation, with no settings changed.
        String uid = connectorService.create("de.priritor.usersync.builtin.excel.ExcelExporterConnector").getUniqueId();
        SyncStatus status = syncBehindTheLicenceCheck(uid);
        assertEquals(SyncStatus.Result.SUCCESS, status.getSyncStatusResult(), String.valueOf(status.getMessages()));

        // The result file is fetched by sync status id as raw bytes and parsed as a workbook.
        HttpResponse<byte[]> file = call("GET", "/usersync/syncstatus/" + status.getId() + "/resultfile", null, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode());
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file.body()))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("ATTR_NAME", sheet.getRow(0).getCell(0).getStringCellValue());
            boolean found = false;
            // Rows start at 1 to skip the header. A row counts when column 0 holds the user name
            // and column 2 holds the email.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                found |= "exported".equals(row.getCell(0).getStringCellValue()) && "exported@example.com".equals(row.getCell(2).getStringCellValue());
            }
            assertTrue(found);
        }
    }
}
