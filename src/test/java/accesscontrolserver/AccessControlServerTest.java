package accesscontrolserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsBundle;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsResult;

/** The server stand-in over HTTP, its replies read into the app's own models where they exist. */
public class AccessControlServerTest {

    @Rule
    public TemporaryFolder outbox = new TemporaryFolder();

    private final Gson gson = new Gson();
    private final OkHttpClient client = new OkHttpClient();
    private AccessControlServer server;
    private String token;

    @Before
    public void start() throws IOException {
        server = AccessControlServer.start(0, Paths.get("stubs/server/accesscontrolserver/data.json"), outbox.getRoot().toPath());
        token = gson.fromJson(post("/api/login/loginAppAccessValidation", "{\"username\":\"porteiro\",\"password\":\"porta1\",\"app\":\"app\"}", null), LoginResult.class).token;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginRefusesAWrongPasswordAndOnlyItsTokenOpensTheOtherCalls() throws IOException {
        LoginResult login = gson.fromJson(post("/api/login/loginAppAccessValidation", "{\"username\":\"Admin\",\"password\":\"admin123\",\"app\":\"app\"}", null), LoginResult.class);
        assertEquals(2, login.eventsList.size());
        assertEquals(401, code(new Request.Builder().url(url("/api/login/loginAppAccessValidation"))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"username\":\"admin\",\"password\":\"admin\"}")).build()));
        assertEquals(401, code(new Request.Builder().url(url("/api/tickets/getSectors?sessionId=10"))
                .header("Authorization", "Bearer offlineToken").build()));
        assertEquals(200, code(new Request.Builder().url(url("/api/tickets/getSectors?sessionId=10"))
                .header("Authorization", "Bearer " + login.token).build()));
    }

    @Test
    public void validationEntersExitsRefusesReentryAndSectorsNotAllowedAndRecordsEachTry() throws IOException {
        // Ticket 1000000003: sector Geral of session 11 (no re-entry), allowed at door 1 only.
        assertEquals("000 1", validate("1000000003", 11, 1));
        assertEquals("000 0", validate("1000000003", 11, 1));
        assertEquals("003 0", validate("1000000003", 11, 1));
        assertEquals("666 0", validate("1000000003", 11, 2));
        assertEquals("008 0", validate("1000000003", 10, 1));
        JsonObject history = gson.fromJson(get("/api/tags/getTagDataAndHistory?eventId=1&tagCode=1000000003"), JsonObject.class);
        assertEquals(5, history.getAsJsonArray("tagHistoryList").size());
        // Session 10 allows re-entry.
        validate("1000000001", 10, 1);
        validate("1000000001", 10, 1);
        assertEquals("000 1", validate("1000000001", 10, 1));
    }

    @Test
    public void offlineReadsAreMergedAndTheNewerOnesComeBackDoubleEncoded() throws IOException {
        validate("1000000004", 11, 2);
        validate("1000000004", 11, 2);
        // A terminal saw it enter again later, offline.
        HashMap<String, OfflineValidRead> reads = new HashMap<>();
        reads.put("1000000004", new OfflineValidRead("1000000004", 11, 2, 102, 111, 2, System.currentTimeMillis() + 1000, 1, 0, "Porta VIP", 1, false));
        String sent = gson.toJson(new UpdateOfflineValidReadsBundle("T1", 11, 946704000000L, reads));
        UpdateOfflineValidReadsResult result = gson.fromJson(gson.fromJson(
                post("/api/offlinetickets/updatetOfflineTicketsCounts", sent, token), String.class), UpdateOfflineValidReadsResult.class);
        assertEquals(1, result.synctickets.size());
        assertEquals(1, result.synctickets.get(0).getCurrentState());
        // The newer entry left the ticket inside, so the next validation is its exit.
        assertEquals("000 0", validate("1000000004", 11, 2));
    }

    private String validate(String tagCode, int sessionId, int doorId) throws IOException {
        JsonObject result = gson.fromJson(post("/api/accesses/validateIntegratedAccess", "{\"tagCode\":\"" + tagCode
                + "\",\"eventId\":1,\"sessionId\":" + sessionId + ",\"doorId\":" + doorId + "}", token), JsonObject.class);
        return result.get("status").getAsString() + " " + result.get("state").getAsInt();
    }

    private String get(String path) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url(path)).header("Authorization", "Bearer " + token).build()).execute()) {
            return response.body().string();
        }
    }

    private String post(String path, String json, String bearer) throws IOException {
        Request.Builder request = new Request.Builder().url(url(path)).post(RequestBody.create(MediaType.parse("application/json"), json));
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private int code(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }
}
