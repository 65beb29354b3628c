/*
 * Runs the whole application on a random port and drives its upload and delete endpoints over real
 * HTTP. Each test checks both the JSON answer and the files on disk. Storage points at a temporary
 * folder before the context starts, and every test begins with that folder emptied.
 */
package com.fentanix.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.oss.service.ObjectService;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ObjectRestControllerTest {

    /**
     * Fed in as oss.root-url; each returned filePath must be this prefix, then the bucket, date
     * folder and new name.
     */
    private static final String ROOT_URL = "http://files.test/oss";

    /**
     * Static because the static property source below must reach it before the context is built;
     * one folder serves the whole class.
     */
    @TempDir
    static Path tempDir;

    @DynamicPropertySource
    static void ossProperties(DynamicPropertyRegistry registry) {
        // Property suppliers are read lazily, so the store path resolves only after tempDir has
        // been set.
        registry.add("oss.location", () -> store().toString());
        registry.add("oss.root-url", () -> ROOT_URL);
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private ObjectService objectService;

    private static Path store() {
        // Storage sits one level below tempDir, so tests can also look for files written outside
        // it.
        return tempDir.resolve("store");
    }

    private static String today() {
        // Computed from the system clock on each call, matching the date folder name the
        // assertions expect.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /** Where an upload's answer says the file lies: location/bucket/yyyyMMdd/newName. */
    private static Path stored(String bucket, Map<String, Object> data) {
        return store().resolve(bucket).resolve(today()).resolve((String) data.get("newName"));
    }

    private URI url(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    @BeforeEach
    void clearStore() throws IOException {
        // A missing folder is allowed, so the first test starts the same way as the rest.
        FileSystemUtils.deleteRecursively(store());
    }

    private ResponseEntity<Map> send(HttpMethod method, String path, String fileName, String content) {
        // Set by hand, as a blank file name would otherwise be left out of the header.
        HttpHeaders part = new HttpHeaders();
        part.set(HttpHeaders.CONTENT_DISPOSITION, "form-data; name=\"file\"; filename=\"" + fileName + "\"");
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new HttpEntity<>(content.getBytes(StandardCharsets.UTF_8), part));
        // TestRestTemplate does not throw on error statuses, so callers can inspect a 500; the
        // body is read as a raw Map.
        return restTemplate.exchange(url(path), method, new HttpEntity<>(body), Map.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> upload(HttpMethod method, String path, String fileName, String content) {
        Map<String, Object> response = send(method, path, fileName, content).getBody();
        // Jackson reads small JSON numbers as Integer, so the boxed 200 compares equal to the code
        // field.
        assertEquals(200, response.get("code"));
        return (Map<String, Object>) response.get("data");
    }

    private static long storedFiles(Path dir) throws IOException {
        // Files.walk throws on a missing start folder, and the store may not exist after clearing
        // or a rejected upload.
        if (!Files.exists(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void postToBucketStoresUnderBucketAndDate() throws IOException {
        Map<String, Object> data = upload(HttpMethod.POST, "/oss/docs", "a.txt", "hello");

        String newName = (String) data.get("newName");
        assertEquals("hello", Files.readString(stored("docs", data)));
        assertEquals("a.txt", data.get("oldName"));
        // These are the five UTF-8 bytes of hello; fileType is the name's extension without the
        // dot.
        assertEquals(5, data.get("fileSize"));
        assertEquals(ROOT_URL + "/docs/" + today() + "/" + newName, data.get("filePath"));
        assertEquals("txt", data.get("fileType"));
    }

    @Test
    void postWithoutBucketStoresIntoDefaultBucketKeepingUtf8Name() {
        // A non-ASCII original name must come back unchanged in oldName, with the file placed
        // under the default bucket.
        Map<String, Object> data = upload(HttpMethod.POST, "/oss", "über.txt", "hello");

        assertEquals("über.txt", data.get("oldName"));
        assertTrue(Files.exists(stored("fentanix", data)));
    }

    @Test
    void putStoresLikePost() {
        Map<String, Object> bucket = upload(HttpMethod.PUT, "/oss/docs", "a.txt", "one");
        Map<String, Object> fallback = upload(HttpMethod.PUT, "/oss", "b.txt", "two");

        assertTrue(Files.exists(stored("docs", bucket)));
        assertTrue(Files.exists(stored("fentanix", fallback)));
    }

    @Test
    void deleteRemovesOnlyThatFile() throws IOException {
        Map<String, Object> gone = upload(HttpMethod.POST, "/oss/docs", "a.txt", "one");
        upload(HttpMethod.POST, "/oss/docs", "b.txt", "two");
        // Delete addresses a file by the URL-safe Base64 of its public filePath, so the token
        // contains no slash.
        String url = Base64.getUrlEncoder().encodeToString(((String) gone.get("filePath")).getBytes(StandardCharsets.UTF_8));

        restTemplate.delete(url("/oss/" + url));

        assertFalse(Files.exists(stored("docs", gone)));
        // Counts across the whole store, so a delete that removed too much or nothing fails here.
        assertEquals(1, storedFiles(store()));
    }

    @Test
    void emptyFileAnswersEmptyDataAndWritesNothing() throws IOException {
        // An empty part gets a success answer with an empty data object rather than an error.
        assertTrue(upload(HttpMethod.POST, "/oss/docs", "empty.txt", "").isEmpty());
        assertEquals(0, storedFiles(store()));
    }

    @Test
    void dotDotBucketFailsAndWritesNothingOutsideLocation() throws IOException {
        // %2E%2E is the encoded form of .. used as the bucket; the request must fail with 500.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, send(HttpMethod.POST, "/oss/%2E%2E", "a.txt", "hello").getStatusCode());
        // Counting from tempDir, above the store, catches a file that escaped location by one
        // folder; the next line catches a stray date folder.
        assertEquals(0, storedFiles(tempDir));
        assertFalse(Files.exists(tempDir.resolve(today())));
    }

    @Test
    void blankFileNameIsStoredInsideTheDateFolder() throws IOException {
        // A blank original name must still land inside the date folder, and a later upload must
        // not overwrite it.
        Map<String, Object> blank = upload(HttpMethod.POST, "/oss/docs", "", "one");
        Map<String, Object> later = upload(HttpMethod.POST, "/oss/docs", "a.txt", "two");

        assertEquals("one", Files.readString(stored("docs", blank)));
        assertEquals("two", Files.readString(stored("docs", later)));
    }

    @Test
    void parserNameGivesStoredNameBackWhenOriginalHeldSeparator() {
        // For an ordinary name, parserName reverses newName and gives the original back.
        assertEquals("a.txt", objectService.parserName(objectService.newName("a.txt")));
        // When the original itself contains ~>!, parserName is expected to return the stored name
        // unchanged.
        String stored = objectService.newName("a~>!b.txt");
        assertEquals(stored, objectService.parserName(stored));
    }
}
