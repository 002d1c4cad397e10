/*
 * Exercises CockpitHttpClient over real HTTP against an in-memory CockpitStub that is started on a
 * free port before each test and stopped after it, so every test begins with an empty store and
 * ids counted again from 1. The helpers build process descriptions, store them through postForId
 * and parse the JSON envelope (success, result, details) that most calls return as text. Expected
 * values follow from the stub's rules: objects come back in insertion order, one counter numbers
 * every created object and upload, and an unknown id gives 404 with messageId NOT_FOUND.
 */
package io.quavomex.communication.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import io.quavomex.adapter.facade.domain.module_1_1.dataexchange.dtx_link.DTXLinkImpl;
import io.quavomex.adapter.facade.domain.module_1_1.dataexchange.dtx_link.IDTXLink;
import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.IPROCESSProcessDescription;
import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.PROCESSProcessDescriptionImpl;
import io.quavomex.adapter.facade.domain.module_1_1.procex.procex_executionstore.IPROCEXExecutionStore;
import io.quavomex.adapter.facade.model.CockpitRestDefault;
import io.quavomex.adapter.facade.model.CockpitSearch;
import io.quavomex.adapter.facade.model.ObjectRef;
import io.quavomex.adapter.facade.model.ObjectRefAction;
import io.quavomex.adapter.facade.model.apps.organizationapp.BusinessUnitAssignment;
import io.quavomex.adapter.facade.model.searchresult.CockpitResult;
import io.quavomex.adapter.facade.model.searchresult.CockpitResultFormat;
import io.quavomex.adapter.facade.remotes.CockpitPackageDeploymentStep;
import io.quavomex.adapter.facade.remotes.CockpitPackageDeploymentStepType;
import io.quavomex.communication.facade.CockpitHttpResponse;
import io.quavomex.communication.facade.data.CockpitRestResponse;
import io.quavomex.communication.facade.result.MapResult;
import io.quavomex.communication.http.domain.BlockBase;
import io.quavomex.logging.model.Status;
import io.quavomex.stubs.CockpitStub;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CockpitHttpClientTest {

    /**
     * Entity name the stub files process descriptions under; raw paths and search-app calls built
     * with it reach the same objects that the typed calls with PROCESSProcessDescriptionImpl
     * create.
     */
    private static final String PROCESS_ENTITY = "module_1_1-process-process_processdescription";

    private CockpitStub stub;
    private CockpitHttpClient client;

    /**
     * JUnit gives each test a new directory and deletes it afterwards, so the upload source,
     * downloaded copies and recorded steps never carry over between tests.
     */
    @TempDir
    Path tempDir;

    /**
     * Port 0 lets the stub take any free port, read back through getPort; the client gets the same
     * user and password the stub checks on Basic login, and the null CSS file makes the stub serve
     * its bundled stylesheet.
     */
    @BeforeEach
    void start() throws Exception {
        stub = CockpitStub.start(0, "admin", "secret", null);
        client = new CockpitHttpClient("127.0.0.1", stub.getPort(), "http", "admin", "secret");
    }

    /**
     * Runs even after a failed test, so the port is released; readsRelationships has already
     * stopped the stub by this point.
     */
    @AfterEach
    void stop() {
        stub.stop();
    }

    /**
     * Builds an unsaved process whose external key is the upper-cased processid, e.g. "alpha"
     * gives "ALPHA", which later assertions check.
     */
    private static PROCESSProcessDescriptionImpl process(String processid) {
        PROCESSProcessDescriptionImpl process = new PROCESSProcessDescriptionImpl();
        process.setProcessid(processid);
        process.setObjexternalkey(processid.toUpperCase());
        return process;
    }

    /**
     * Hands back the same instance, which then carries the cockpitId assigned on storing; the
     * first stored object of a test gets "1", the next "2".
     */
    private PROCESSProcessDescriptionImpl stored(String processid) {
        PROCESSProcessDescriptionImpl process = process(processid);
        client.postForId(process);
        return process;
    }

    /**
     * Throws unless the whole body is one JSON object, so it suits envelope answers only, not
     * downloaded bytes.
     */
    private static JsonObject result(CockpitHttpResponse<String> response) {
        return JsonParser.parseString(response.getResult()).getAsJsonObject();
    }

    /**
     * The stub reports as scope whatever follows "#" in the Basic login name, so "sales" coming
     * back shows the scope reached the server along with the user.
     */
    @Test
    void connectsWithScopeAndThroughProxy() {
        client = new CockpitHttpClient("127.0.0.1", stub.getPort(), "http", "admin", "secret", "sales", null);
        JsonObject about = result(client.get("/cockpit/service/rest/user/about")).getAsJsonObject("result");
        assertEquals("admin", about.get("name").getAsString());
        assertEquals("sales", about.get("scope").getAsString());

        CockpitHttpClient proxied = new CockpitHttpClient("cockpit.invalid", 80, "http", "admin", "secret", null, null, "127.0.0.1",
                stub.getPort(), null, null, null);
        assertTrue(proxied.get("/cockpit/service/rest/user/about").isSuccess());

        // no protocol means https
        assertEquals("https", new CockpitHttpClient("127.0.0.1", stub.getPort(), null).getClient().getHostConfiguration().getProtocol().getScheme());
    }

    /**
     * The stub refuses every login name containing a slash, so the success and "sales" scope below
     * mean a login with the plain user name and scope got through, although the client was built
     * without credentials.
     */
    @Test
    void initWithLicenseFallsBackToPlainUser() {
        CockpitHttpClient anonymous = new CockpitHttpClient("127.0.0.1", stub.getPort(), "http");
        CockpitHttpResponse<String> response = anonymous.initWithlicense("LIC-42", "admin", "secret", "sales");
        assertTrue(response.isSuccess());
        assertEquals("sales", result(response).getAsJsonObject("result").get("scope").getAsString());

        // A wrong password fails every login the stub sees, and the response carries the stub's
        // 401.
        response = new CockpitHttpClient("127.0.0.1", stub.getPort(), "http").initWithlicense("LIC-42", "admin", "wrong");
        assertFalse(response.isSuccess());
        assertEquals(401, response.getStatusCode());
    }

    /**
     * The three objects get ids 1, 2 and 3; the stub keeps an object when any field contains the
     * query text, case-sensitively, so "alp" matches "alpha" and "alpine" but neither "beta" nor a
     * key such as "ALPHA".
     */
    @Test
    void readsDomainObjects() {
        PROCESSProcessDescriptionImpl alpha = stored("alpha");
        stored("alpine");
        stored("beta");

        // The limit of 1 passed here cuts the two matches to one; the two-argument search below
        // returns both.
        CockpitHttpResponse<String> found = client.search(CockpitHttpClient.COCKPITDEFAULTCONTEXT, PROCESSProcessDescriptionImpl.class, null, "alp",
                null, 1, new MapResult<Object>());
        assertEquals(1, result(found).getAsJsonArray("result").size());
        assertEquals(2, result(client.search(PROCESSProcessDescriptionImpl.class, "alp")).getAsJsonArray("result").size());
        assertEquals(3, result(client.get(PROCESSProcessDescriptionImpl.class)).getAsJsonArray("result").size());

        // Listing follows insertion order, so index 2 is the third stored object, "beta", and
        // index 1 of getProcesses is "alpine".
        CockpitRestResponse<List<PROCESSProcessDescriptionImpl>> list = client.getAsList(PROCESSProcessDescriptionImpl.class,
                new TypeToken<CockpitRestResponse<List<PROCESSProcessDescriptionImpl>>>() {
                }.getType());
        assertEquals("beta", list.getResult().get(2).getProcessid());
        List<IPROCESSProcessDescription> processes = client.getProcesses().getResult();
        assertEquals("alpine", processes.get(1).getProcessid());

        JsonObject byId = result(client.getById(PROCESSProcessDescriptionImpl.class, alpha.getCockpitId())).getAsJsonObject("result");
        assertEquals("alpha", byId.get("processid").getAsString());

        // Once the put stores this pair, the stub's context lookup matches objects on exactly code
        // "erp" and record id "4711", which must lead back to alpha.
        alpha.setObjexternalcontextcode("erp");
        alpha.setObjexternalcontentproviderrecordid("4711");
        client.put(alpha);
        JsonObject byContext = result(client.getByContext(PROCESSProcessDescriptionImpl.class, "erp", "4711", true)).getAsJsonObject("result");
        assertEquals(alpha.getCockpitId(), byContext.get("cockpitId").getAsString());
    }

    /**
     * The search app answers with every object of the named entity in insertion order unless an
     * object id narrows it, so data index 1 is "beta".
     */
    @Test
    void searchesThroughSearchApp() {
        PROCESSProcessDescriptionImpl alpha = stored("alpha");
        stored("beta");

        CockpitRestResponse<CockpitResult<CockpitRestDefault>> hits = client.search(PROCESS_ENTITY, CockpitResultFormat.DEFAULT, new CockpitSearch());
        assertEquals("beta", hits.getResult().getData().get(1).get("processid"));
        // Whatever is sent for a null entity, the stub holds no objects under it and answers
        // success with an empty data list.
        assertTrue(client.search(null, CockpitResultFormat.DEFAULT, new CockpitSearch()).isSuccess());

        // The stub keeps only the object whose cockpitId equals the given id, and its key "ALPHA"
        // comes from the process helper.
        CockpitRestResponse<CockpitRestDefault> one = client.getById(PROCESS_ENTITY, alpha.getCockpitId(), CockpitResultFormat.DEFAULT);
        assertTrue(one.isSuccess());
        assertEquals("ALPHA", one.getResult().get("objexternalkey"));

        // several hits and no hit both give the empty response
        assertNull(client.getById(PROCESS_ENTITY, null, CockpitResultFormat.DEFAULT).getResult());
        // Only ids 1 and 2 exist in this test, so "999" leaves the stub's data list empty.
        CockpitRestResponse<CockpitRestDefault> none = client.getById(PROCESS_ENTITY, "999", CockpitResultFormat.DEFAULT);
        assertFalse(none.isSuccess());
        assertNull(none.getResult());
    }

    @Test
    void writesDomainObjects() {
        assertTrue(client.post(process("plain")).isSuccess());

        // postForId leaves the stored id in the passed object, here "2" because the plain post
        // above took "1".
        PROCESSProcessDescriptionImpl process = process("alpha");
        CockpitHttpResponse<?> posted = client.postForId(process);
        assertTrue(posted.isSuccess());
        assertNotNull(process.getCockpitId());

        // Without ignoreNulls the stub replaces the stored fields with those sent and keeps the
        // cockpitId, so the read below sees "alpha2".
        process.setProcessid("alpha2");
        client.put(process);
        assertEquals("alpha2", result(client.getById(PROCESSProcessDescriptionImpl.class, process.getCockpitId())).getAsJsonObject("result")
                .get("processid").getAsString());

        // context upsert: the first put creates, the second with ignoreNulls keeps the fields it does not send
        PROCESSProcessDescriptionImpl upsert = process("gamma");
        // The record id holds a space and a slash, both needing encoding in a URL; the read
        // further down passes it already encoded.
        upsert.setObjexternalcontextcode("erp");
        upsert.setObjexternalcontentproviderrecordid("a b/1");
        // Nothing with this context is stored yet, so the stub creates the object from the sent
        // fields.
        client.put(upsert, true);
        // Clearing the key locally is what the "GAMMA" assertion below tests: the stored key has
        // to outlive the second put.
        upsert.setObjexternalkey(null);
        upsert.setProcessid("gamma2");
        client.put(upsert, true);
        // The stub decodes query values once with URLDecoder, turning "a%20b/1" into "a b/1", the
        // id the puts stored.
        JsonObject merged = result(client.getByContext(PROCESSProcessDescriptionImpl.class, "erp", "a%20b/1", false)).getAsJsonObject("result");
        assertEquals("gamma2", merged.get("processid").getAsString());
        assertEquals("GAMMA", merged.get("objexternalkey").getAsString());

        // After the delete the stub no longer holds the id, so the read gets 404.
        assertTrue(client.delete(process).isSuccess());
        assertFalse(client.getById(PROCESSProcessDescriptionImpl.class, process.getCockpitId()).isSuccess());
    }

    /**
     * The stub serves only paths under /cockpit/service/rest/, so postJson and getJson are given
     * paths relative to that root, while get below takes the full path.
     */
    @Test
    void sendsRawCallsAndFillsMapResult() {
        CockpitHttpResponse<String> posted = client.postJson("domainapp/" + PROCESS_ENTITY, ImmutableMap.of("processid", "raw"));
        String id = result(posted).getAsJsonObject("result").get("cockpitId").getAsString();
        assertEquals("raw", result(client.getJson("domainapp/" + PROCESS_ENTITY + "/" + id)).getAsJsonObject("result").get("processid")
                .getAsString());
        // A null payload still succeeds: the stub stores an empty object for any body that is not
        // a JSON object.
        assertTrue(client.postJson("domainapp/" + PROCESS_ENTITY, null).isSuccess());

        // The id "unknown" is never assigned, so the stub answers 404; mapResult keeps that code
        // as text along with a non-negative duration.
        MapResult<Object> mapResult = new MapResult<Object>();
        client.get("/cockpit/service/rest/domainapp/" + PROCESS_ENTITY + "/unknown", mapResult);
        assertEquals("404", mapResult.getHttpResponseCode());
        assertTrue(mapResult.getHttpRequestDuration() >= 0);
    }

    /**
     * The stub resolves an expression one field name at a time against an object holding "user"
     * (the login's name and scope) and "params" (the value sent as params); "user.unknown"
     * resolves to nothing and gives 404.
     */
    @Test
    void evaluatesExpressions() {
        assertEquals("admin", result(client.eval("user.name", null)).get("result").getAsString());
        assertEquals("42", result(client.eval("params", "42")).get("result").getAsString());
        assertEquals(404, client.eval("user.unknown", null).getStatusCode());
    }

    @Test
    void uploadsAndDownloadsFiles() throws Exception {
        // The bytes include control and high values that would be altered if the content were
        // handled as text or line by line; assertArrayEquals below checks they survive upload and
        // download unchanged.
        Path file = tempDir.resolve("logo.png");
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 13, 10, (byte) 0xff };
        Files.write(file, bytes);

        // The key holds a space and the id an "&", both meaningful in a query string; the stub
        // echoes both from its decoded query, and the ObjectRef must carry them unchanged.
        ObjectRef byContext = client.uploadAttachment(file.toString(), "erp order", "4711&1");
        assertEquals(ObjectRefAction.SETBYCONTEXT, byContext.getPerform());
        assertEquals("erp order", byContext.getContextKey());
        assertEquals("4711&1", byContext.getContextIdentifier());

        ObjectRef byId = client.uploadAttachmentForId(file.toString(), "erp", "4712", getClass());
        assertEquals("4712", byId.getContextIdentifier());
        // The stub finds content by the id segment alone, so the entity in this path plays no
        // part; "out" does not exist in the fresh temp directory, so the read below also needs the
        // download to have created it.
        CockpitHttpResponse<String> download = client.downloadFile(
                "contentapp/module_1_1-content-content_image/" + byId.getCockpitId() + "/primaryContent", tempDir.resolve("out").toString(), "copy.png");
        assertTrue(download.isSuccess());
        assertArrayEquals(bytes, Files.readAllBytes(tempDir.resolve("out/copy.png")));

        // a file that is found neither on disk nor on the classpath sends nothing
        CockpitHttpResponse<String> missing = client.uploadFile("/no/such/file.png", "contentapp/x/y/primaryContent/upload");
        assertFalse(missing.isSuccess());
        // Status 0 means no HTTP exchange took place at all, as opposed to an error code from a
        // server.
        assertEquals(0, missing.getStatusCode());

        // an upload answer sent chunked, without Content-Length, is read as well
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler drains the uploaded body before answering; a length of 0 in
        // sendResponseHeaders is what selects chunked transfer in the JDK server.
        chunked.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"success\":true,\"result\":{\"cockpitId\":\"7\"}}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        chunked.start();
        CockpitHttpClient chunkedClient = new CockpitHttpClient("127.0.0.1", chunked.getAddress().getPort(), "http", "admin", "secret");
        assertEquals("7", chunkedClient.uploadAttachmentForId(file.toString(), "erp", "4713", getClass()).getCockpitId());
        chunked.stop(0);
    }

    /**
     * Process and link share context "erp" and record id "7"; for a context lookup the stub takes
     * the first match from every entity except the one asked for, so the process is skipped and
     * only the link returns.
     */
    @Test
    void readsRelationships() {
        PROCESSProcessDescriptionImpl process = process("linked");
        process.setObjexternalcontextcode("erp");
        process.setObjexternalcontentproviderrecordid("7");
        client.post(process);
        DTXLinkImpl link = new DTXLinkImpl();
        link.setObjexternalkey("LINK");
        link.setObjexternalcontextcode("erp");
        link.setObjexternalcontentproviderrecordid("7");
        client.post(link);

        List<IDTXLink> links = client.getRelationships(PROCESS_ENTITY, "erp", "7").getResult();
        assertEquals(1, links.size());
        assertEquals("LINK", links.get(0).getObjexternalkey());

        // With the stub stopped nothing answers, so the same call must now report failure.
        stub.stop();
        assertFalse(client.getRelationships(PROCESS_ENTITY, "erp", "7").isSuccess());
    }

    @Test
    void startsProcessesAndCompletesTasks() {
        // The stub finds a process by processid and titles its start form with that processid.
        stored("vacation");
        assertEquals("vacation", client.getProcessStartForm("vacation").getResult().getTitle());
        assertNull(client.getProcessStartForm("unknown").getResult());

        // The stub keeps the request body as the new execution's variables, so the 3 in the map
        // comes back under variables.days.
        String started = client.startProcess("vacation", ImmutableMap.<String, Object>of("days", 3)).getResult();
        assertEquals(3, JsonParser.parseString(started).getAsJsonObject().getAsJsonObject("variables").get("days").getAsInt());

        // Executions take ids 2 and 3 here; the stub's task form carries the execution id as its
        // id, and completing stores and echoes the last path segment, here "complete".
        IPROCEXExecutionStore execution = client.startProcess("vacation", "{\"days\":5}").getResult();
        assertNotNull(execution.getCockpitId());
        assertEquals(execution.getCockpitId(), client.getTaskForm(execution.getCockpitId()).getResult().getId());
        assertEquals("complete", client.completeTask(execution.getCockpitId(), "{}").getResult());
        assertFalse(client.completeTask("unknown", "{}").isSuccess());
    }

    /**
     * The stub returns its bundled stylesheet as the result, so this holds only while that
     * resource contains "font-family".
     */
    @Test
    void readsCss() {
        assertTrue(client.getCss().contains("font-family"));
    }

    /**
     * With a target directory and a name set, each write call is also recorded as a file
     * "<number>_<entity>" under <dir>/<name>, the first being "0001_", and as a deployment step
     * keyed from 1.
     */
    @Test
    void recordsWriteCallsAsSteps() throws Exception {
        client.setPreconfigTargetDir(tempDir.toString());
        client.setPreconfigName("demo");
        PROCESSProcessDescriptionImpl process = process("recorded");
        process.setCockpitId("12");
        client.post(process);
        // An empty second argument still records a step, typed assignment rather than domain.
        client.post(new BusinessUnitAssignment(), "");

        // the step is recorded without the id, and the caller keeps it
        String step = Files.readString(tempDir.resolve("demo/0001_" + PROCESS_ENTITY));
        assertTrue(step.contains("\"processid\":\"recorded\"") && !step.contains("\"12\""));
        assertEquals("12", process.getCockpitId());
        Map<Integer, CockpitPackageDeploymentStep> steps = client.getDeploymentDefinition().getSteps();
        assertEquals(2, steps.size());
        assertEquals(CockpitPackageDeploymentStepType.domain, steps.get(1).getRequestType());
        assertEquals(CockpitPackageDeploymentStepType.assignment, steps.get(2).getRequestType());
    }

    @Test
    void keepsErrorAnswers() {
        // Nothing is stored, so the stub answers 404 with messageId NOT_FOUND, and the response
        // keeps that body as its result text.
        CockpitHttpResponse<String> missing = client.getById(PROCESSProcessDescriptionImpl.class, "999");
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getStatusCode());
        assertTrue(missing.getResult().contains("NOT_FOUND"));

        // Both responses claim SUCCESS, yet a truncated JSON array and an empty text each give
        // FAILURE_CANCELLED, so an unparsable body ends in that status instead of an exception.
        assertEquals(Status.FAILURE_CANCELLED, client.getBaseObject(new CockpitHttpResponse<String>(Status.SUCCESS, "{\"result\": [1,")).getResponseStatus());
        assertEquals(Status.FAILURE_CANCELLED, client.getBaseObject(new CockpitHttpResponse<String>(Status.SUCCESS, "")).getResponseStatus());
    }

    /**
     * Calls BlockBase's processData from a subclass, reading from a path with a leading slash into
     * the same response type getAsList uses.
     */
    static class ProcessBlock extends BlockBase {
        static CockpitRestResponse<List<PROCESSProcessDescriptionImpl>> load(CockpitHttpClient client) {
            return processData(client, "/domainapp/" + PROCESS_ENTITY,
                    new TypeToken<CockpitRestResponse<List<PROCESSProcessDescriptionImpl>>>() {
                    }.getType());
        }
    }

    @Test
    void blockReadsList() {
        stored("block");
        assertEquals("block", ProcessBlock.load(client).getResult().get(0).getProcessid());
    }
}
