package accesscontrolserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the access-control server that the app reaches through TelnotecACApi. The real
 * server can't be had here, so this one is written from the app's calls: a small HTTP server on
 * the loopback address that loads its users, events, sessions, doors, sectors, tickets and tag
 * holders from one JSON file (data.json beside this class), keeps what changes in memory, and
 * validates tickets by the rule the app applies offline. Reports are written to an outbox folder.
 * Start: {@code main(port [, data file [, outbox folder]])}, or {@link #start} from a test.
 */
public final class AccessControlServer {

    static final String SUCCESS = "000", NON_REENTRY_ZONE = "003", TAG_NOT_IN_DATABASE = "008",
            NOT_ALLOWED = "666", DOOR_ID_NOT_SET = "901";

    static class Data {
        List<User> users;
        List<Event> events;
        List<Session> sessions;
        List<Door> doors;
        List<SectorDoor> doorssectors;
        List<Sector> sectors;
        List<Ticket> tickets;
        List<Holder> holders;
    }
    static class User { int eventId, userId, partnerId, accessLevel; String username, password; boolean canInsertTicket; }
    static class Event { int eventId; String eventName, photo; boolean controlAccreditations, controlWristbands, canInsertTicket, canAddSession; }
    static class Session { int sessionId, eventId; String sessionName; boolean reentry; }
    static class Door { int doorId, doorIdCMS, eventId; String doorLabel, doorShortDesc, doorColor; }
    static class SectorDoor { Integer eventId, sectorId, doorId, doorIdCMS; }
    static class Sector { Integer eventId, sessionId, idSessaoSector; String DescritivoGrupoCA; }
    static class Ticket { String barcode, validationText; Integer IdsessaoSector, IdBilheteEstado; }
    static class Holder { int eventId; String tagCode, profile; Map<String, String> fields; }
    static class Read {
        String barcode, doorName;
        Integer sessionId, doorId, doorIdCMS, IdsessaoSector, nin, nout, IdBilheteEstado;
        long Dtin, DtOut;
        boolean synced;
        transient long changed;
    }
    static class History { String timestamp, status, operation, statusDescription, doorName, systemUser; }

    private final Gson gson = new Gson();
    private final Data data;
    private final Path outbox;
    private final HttpServer http;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Read> reads = new HashMap<>();
    private final Map<String, List<History>> history = new HashMap<>();

    private AccessControlServer(int port, Path dataFile, Path outbox) throws IOException {
        this.data = gson.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        this.outbox = outbox;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one); stop it with {@link #stop()}. */
    public static AccessControlServer start(int port, Path dataFile, Path outbox) throws IOException {
        AccessControlServer server = new AccessControlServer(port, dataFile, outbox);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AccessControlServer server = start(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/server/accesscontrolserver/data.json"),
                Paths.get(args.length > 2 ? args[2] : "target/outbox"));
        System.out.println("Access-control server stand-in on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject in = ex.getRequestMethod().equals("POST")
                    ? gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class)
                    : null;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (path.equals("/api/login/loginAppAccessValidation")) {
                body = login(in);
                code = body == null ? 401 : 200;
            } else if (path.equals("/api/test/testConnectivity")) {
                body = "Connected";
            } else if (path.equals("/api/report/sendReportViaEmail")) {
                body = sendReport(in);
            } else if (user == null) {
                code = 401;
                body = "Unauthorized";
            } else {
                body = authenticated(path, q, in, user);
                code = body == null ? 404 : 200;
            }
        } catch (RuntimeException e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object authenticated(String path, Map<String, String> q, JsonObject in, String user) {
        switch (path) {
            case "/api/accesses/getSessionsAndDoors": {
                int eventId = Integer.parseInt(q.get("eventId"));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("sessions", sessionsOf(eventId));
                List<Door> doors = new ArrayList<>();
                for (Door d : data.doors) if (d.eventId == eventId) doors.add(d);
                result.put("doors", doors);
                result.put("canAddSession", event(eventId) != null && event(eventId).canAddSession);
                return result;
            }
            case "/api/accesses/addSession":
                return addSession(in.get("eventId").getAsInt(), in.has("reentry") && in.get("reentry").getAsBoolean());
            case "/api/accesses/validateIntegratedAccess":
                return validate(in, user);
            case "/api/tags/getTagDataAndHistory":
                return tagDataAndHistory(Integer.parseInt(q.get("eventId")), q.get("tagCode"));
            case "/api/tags/clearTagDataAccessesAndLogs": {
                int eventId = Integer.parseInt(q.get("eventId"));
                String tagCode = q.get("tagCode");
                data.holders.removeIf(h -> h.eventId == eventId && h.tagCode.equals(tagCode));
                Read read = reads.get(tagCode);
                if (read != null && session(read.sessionId) != null && session(read.sessionId).eventId == eventId) {
                    reads.remove(tagCode);
                }
                history.remove(eventId + "/" + tagCode);
                return "Cleared";
            }
            case "/api/information/getSessionInfo":
                return sessionInfo(Integer.parseInt(q.get("sessionId")));
            case "/api/tickets/getTicketInfo":
                return ticketInfo(q.get("tagCode"));
            case "/api/tickets/getSectors": {
                List<Map<String, Object>> result = new ArrayList<>();
                for (Sector s : sectorsOf(Integer.parseInt(q.get("sessionId")))) {
                    Map<String, Object> sector = new LinkedHashMap<>();
                    sector.put("IDSess\u00e3oSector", s.idSessaoSector);
                    sector.put("Descritivo", s.DescritivoGrupoCA);
                    result.add(sector);
                }
                return result;
            }
            case "/api/tickets/insertTicket":
                return insertTicket(in, user);
            case "/api/offlinetickets/getOfflineConfig":
                return gson.toJson(offlineConfig(Integer.parseInt(q.get("eventId"))));
            case "/api/offlinetickets/getOfflineTickets": {
                List<Ticket> tickets = new ArrayList<>();
                for (Ticket t : data.tickets) {
                    Sector s = sector(t.IdsessaoSector);
                    if (s.eventId == Integer.parseInt(q.get("eventId")) && s.sessionId == Integer.parseInt(q.get("sessionId"))) tickets.add(t);
                }
                return gson.toJson(Map.of("tickets", tickets));
            }
            case "/api/offlinetickets/updatetOfflineTicketsCounts":
                return gson.toJson(Map.of("synctickets", mergeReads(in)));
            default:
                return null;
        }
    }

    private LoginResult login(JsonObject in) {
        String username = in.get("username").getAsString(), password = in.get("password").getAsString();
        LoginResult result = null;
        for (User u : data.users) {
            if (u.username.equalsIgnoreCase(username) && u.password.equals(password)) {
                if (result == null) {
                    result = new LoginResult();
                    result.token = UUID.randomUUID().toString();
                    result.accessLevel = u.accessLevel;
                    tokens.put(result.token, u.username);
                }
                if (event(u.eventId) != null) result.eventsList.add(event(u.eventId));
            }
        }
        return result;
    }

    static class LoginResult {
        String token;
        int accessLevel;
        List<Event> eventsList = new ArrayList<>();
    }

    /** A new session of the event, with the sectors (and their doors) of the event's first session. */
    private Session addSession(int eventId, boolean reentry) {
        Session session = new Session();
        session.eventId = eventId;
        session.reentry = reentry;
        for (Session s : data.sessions) session.sessionId = Math.max(session.sessionId, s.sessionId + 1);
        session.sessionName = "Session " + session.sessionId + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + ")";
        List<Session> existing = sessionsOf(eventId);
        if (!existing.isEmpty()) {
            int nextId = 0;
            for (Sector s : data.sectors) nextId = Math.max(nextId, s.idSessaoSector + 1);
            for (Sector s : sectorsOf(existing.get(0).sessionId)) {
                Sector copy = new Sector();
                copy.eventId = eventId;
                copy.sessionId = session.sessionId;
                copy.idSessaoSector = nextId++;
                copy.DescritivoGrupoCA = s.DescritivoGrupoCA;
                data.sectors.add(copy);
                for (SectorDoor sd : new ArrayList<>(data.doorssectors)) {
                    if (sd.sectorId.equals(s.idSessaoSector)) {
                        SectorDoor sdCopy = new SectorDoor();
                        sdCopy.eventId = eventId;
                        sdCopy.sectorId = copy.idSessaoSector;
                        sdCopy.doorId = sd.doorId;
                        sdCopy.doorIdCMS = sd.doorIdCMS;
                        data.doorssectors.add(sdCopy);
                    }
                }
            }
        }
        data.sessions.add(session);
        return session;
    }

    /**
     * The app's offline rule: the ticket must be of the session, its sector allowed at the door;
     * it enters when its last state is out (more entries than exits means in) and exits when in;
     * a second entry needs a session that allows re-entry.
     */
    private Map<String, Object> validate(JsonObject in, String user) {
        String tagCode = in.get("tagCode").getAsString();
        int eventId = in.get("eventId").getAsInt(), sessionId = in.get("sessionId").getAsInt();
        Door door = null;
        for (Door d : data.doors) {
            if (d.eventId == eventId && (in.has("doorId") && d.doorId == in.get("doorId").getAsInt()
                    || in.has("doorIdCMS") && d.doorIdCMS == in.get("doorIdCMS").getAsInt())) door = d;
        }
        Ticket ticket = ticket(tagCode);
        Sector sector = ticket == null ? null : sector(ticket.IdsessaoSector);
        Session session = session(sessionId);
        Read read = reads.get(tagCode);
        String status, message, operation = "Validation";
        if (door == null) {
            status = DOOR_ID_NOT_SET;
            message = "Door not set";
        } else if (ticket == null || sector.sessionId != sessionId || session == null) {
            status = TAG_NOT_IN_DATABASE;
            message = "Ticket not found for this session";
        } else if (!sectorAllowedAtDoor(ticket.IdsessaoSector, door.doorId)) {
            status = NOT_ALLOWED;
            message = "Sector not allowed at this door";
        } else {
            if (read == null) {
                read = new Read();
                read.barcode = tagCode;
                read.nin = 0;
                read.nout = 0;
                reads.put(tagCode, read);
            }
            if (state(read) == 1) {
                read.nout = read.nout + 1;
                read.DtOut = System.currentTimeMillis();
                status = SUCCESS;
                message = operation = "Exit";
            } else if (read.nin > 0 && !session.reentry) {
                status = NON_REENTRY_ZONE;
                message = "Already entered; this session allows no re-entry";
            } else {
                read.nin = read.nin + 1;
                read.Dtin = System.currentTimeMillis();
                status = SUCCESS;
                message = operation = "Entry";
            }
            if (status.equals(SUCCESS)) {
                read.sessionId = sessionId;
                read.IdsessaoSector = ticket.IdsessaoSector;
                read.IdBilheteEstado = ticket.IdBilheteEstado;
                read.doorId = door.doorId;
                read.doorIdCMS = door.doorIdCMS;
                read.doorName = door.doorLabel;
                read.changed = System.currentTimeMillis();
            }
        }
        record(eventId, tagCode, status, operation, message, door == null ? null : door.doorLabel, user);
        Holder holder = holder(eventId, tagCode);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("statusMessage", message);
        result.put("name", holder != null ? holder.fields.get("Nome") : ticket != null ? ticket.validationText : null);
        result.put("profile", holder != null ? holder.profile : null);
        String photo = holder != null ? holder.fields.get("Foto") : null;
        result.put("photo", photo != null && photo.startsWith("data:") ? photo.substring(photo.indexOf(',') + 1) : photo);
        result.put("state", ticket != null && read != null ? state(read) : null);
        result.put("groupCA", sector != null ? sector.DescritivoGrupoCA : null);
        return result;
    }

    private static int state(Read read) {
        return read.nin != null && read.nout != null && read.nin > read.nout ? 1 : 0;
    }

    private boolean sectorAllowedAtDoor(Integer sectorId, int doorId) {
        for (SectorDoor sd : data.doorssectors) {
            if (sd.doorId == doorId && sd.sectorId.equals(sectorId)) return true;
        }
        return false;
    }

    private void record(int eventId, String tagCode, String status, String operation, String description, String doorName, String user) {
        History h = new History();
        h.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
        h.status = status;
        h.operation = operation;
        h.statusDescription = description;
        h.doorName = doorName;
        h.systemUser = user;
        history.computeIfAbsent(eventId + "/" + tagCode, k -> new ArrayList<>()).add(0, h);
    }

    private Map<String, Object> tagDataAndHistory(int eventId, String tagCode) {
        Holder holder = holder(eventId, tagCode);
        Ticket ticket = ticket(tagCode);
        List<History> tagHistory = history.getOrDefault(eventId + "/" + tagCode, new ArrayList<>());
        List<Map<String, String>> userDataList = new ArrayList<>();
        if (holder != null) {
            for (Map.Entry<String, String> field : holder.fields.entrySet()) {
                userDataList.add(Map.of("fieldname", field.getKey(), "value", field.getValue()));
            }
        }
        boolean known = holder != null || !tagHistory.isEmpty() || ticket != null && sector(ticket.IdsessaoSector).eventId == eventId;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", known ? SUCCESS : TAG_NOT_IN_DATABASE);
        result.put("userData", Map.of("userDataList", userDataList));
        result.put("tagHistoryList", tagHistory);
        return result;
    }

    private Map<String, Object> sessionInfo(int sessionId) {
        Session session = session(sessionId);
        StringBuilder html = new StringBuilder("<html><body>");
        if (session == null) {
            html.append("<p>Unknown session ").append(sessionId).append("</p>");
        } else {
            html.append("<h3>").append(esc(event(session.eventId).eventName)).append(" - ").append(esc(session.sessionName))
                    .append("</h3><p>Re-entry: ").append(session.reentry ? "yes" : "no")
                    .append("</p><table><tr><th>Sector</th><th>Tickets</th><th>Entered</th><th>Inside</th></tr>");
            for (Sector s : sectorsOf(sessionId)) {
                int tickets = 0, entered = 0, inside = 0;
                for (Ticket t : data.tickets) {
                    if (!t.IdsessaoSector.equals(s.idSessaoSector)) continue;
                    tickets++;
                    Read read = reads.get(t.barcode);
                    if (read != null && read.nin != null && read.nin > 0) entered++;
                    if (read != null && state(read) == 1) inside++;
                }
                html.append("<tr><td>").append(esc(s.DescritivoGrupoCA)).append("</td><td>").append(tickets)
                        .append("</td><td>").append(entered).append("</td><td>").append(inside).append("</td></tr>");
            }
            html.append("</table>");
        }
        html.append("</body></html>");
        return Map.of("strHtml", base64(html));
    }

    private Map<String, Object> ticketInfo(String tagCode) {
        Ticket ticket = ticket(tagCode);
        StringBuilder html = new StringBuilder("<html><body>");
        if (ticket == null) {
            html.append("<p>Ticket ").append(esc(tagCode)).append(" not found</p>");
        } else {
            Sector sector = sector(ticket.IdsessaoSector);
            Read read = reads.get(tagCode);
            html.append("<h3>").append(esc(tagCode)).append("</h3><p>").append(esc(event(sector.eventId).eventName))
                    .append("<br>").append(esc(session(sector.sessionId).sessionName))
                    .append("<br>").append(esc(sector.DescritivoGrupoCA))
                    .append("<br>").append(esc(ticket.validationText))
                    .append("<br>").append(read != null && state(read) == 1 ? "Inside" : "Outside");
            if (read != null) {
                html.append("<br>Entries: ").append(read.nin).append(", exits: ").append(read.nout)
                        .append("<br>Last door: ").append(esc(read.doorName));
            }
            html.append("</p>");
        }
        html.append("</body></html>");
        return Map.of("strHtml", base64(html), "Color", ticket == null ? "#F44336" : "#4CAF50");
    }

    /** 0 inserted; 1 the sector is not of that session; 2 the tag code is already a ticket. */
    private int insertTicket(JsonObject in, String user) {
        Sector sector = sector(in.get("sessionSectorId").getAsInt());
        String tagCode = in.get("tagCode").getAsString();
        if (sector == null || sector.sessionId != in.get("sessionId").getAsInt()) return 1;
        if (ticket(tagCode) != null) return 2;
        Ticket ticket = new Ticket();
        ticket.barcode = tagCode;
        ticket.IdsessaoSector = sector.idSessaoSector;
        ticket.validationText = sector.DescritivoGrupoCA;
        ticket.IdBilheteEstado = 1;
        data.tickets.add(ticket);
        if (in.has("validated") && in.get("validated").getAsBoolean()) {
            Read read = new Read();
            read.barcode = tagCode;
            read.sessionId = sector.sessionId;
            read.IdsessaoSector = sector.idSessaoSector;
            read.IdBilheteEstado = ticket.IdBilheteEstado;
            read.nin = 1;
            read.nout = 0;
            read.Dtin = read.changed = System.currentTimeMillis();
            reads.put(tagCode, read);
            record(sector.eventId, tagCode, SUCCESS, "Entry", "Inserted and validated", null, user);
        }
        return 0;
    }

    private Map<String, Object> offlineConfig(int eventId) {
        Map<String, Object> config = new LinkedHashMap<>();
        List<User> users = new ArrayList<>();
        for (User u : data.users) if (u.eventId == eventId) users.add(u);
        config.put("users", users);
        config.put("events", event(eventId) == null ? List.of() : List.of(event(eventId)));
        config.put("sessions", sessionsOf(eventId));
        List<Door> doors = new ArrayList<>();
        for (Door d : data.doors) if (d.eventId == eventId) doors.add(d);
        config.put("doors", doors);
        List<SectorDoor> doorssectors = new ArrayList<>();
        for (SectorDoor sd : data.doorssectors) if (sd.eventId == eventId) doorssectors.add(sd);
        config.put("doorssectors", doorssectors);
        List<Map<String, Object>> sectors = new ArrayList<>();
        for (Sector s : data.sectors) {
            if (s.eventId == eventId) sectors.add(Map.of("eventId", s.eventId, "idSessaoSector", s.idSessaoSector, "DescritivoGrupoCA", s.DescritivoGrupoCA));
        }
        config.put("sectors", sectors);
        return config;
    }

    /**
     * Merges the reads sent as the app merges the server's: the newer entry time brings its entry
     * count, the newer exit time its exit count. Returns the session's reads changed after
     * lastUpdateTime (all of them for 0).
     */
    private List<Read> mergeReads(JsonObject in) {
        long now = System.currentTimeMillis();
        Map<String, Read> sent = gson.fromJson(in.get("readsList"), new TypeToken<Map<String, Read>>() { }.getType());
        for (Read r : sent == null ? List.<Read>of() : sent.values()) {
            Read known = reads.get(r.barcode);
            if (known == null) {
                r.nin = r.nin == null ? 0 : r.nin;
                r.nout = r.nout == null ? 0 : r.nout;
                r.changed = now;
                reads.put(r.barcode, r);
                continue;
            }
            boolean newer = false;
            if (r.Dtin > known.Dtin) {
                known.Dtin = r.Dtin;
                known.nin = r.nin == null ? 0 : r.nin;
                newer = true;
            }
            if (r.DtOut > known.DtOut) {
                known.DtOut = r.DtOut;
                known.nout = r.nout == null ? 0 : r.nout;
                newer = true;
            }
            if (newer) {
                known.doorId = r.doorId;
                known.doorIdCMS = r.doorIdCMS;
                known.doorName = r.doorName;
                known.changed = now;
            }
        }
        int sessionId = in.get("sessionId").getAsInt();
        long since = in.get("lastUpdateTime").getAsLong();
        List<Read> changed = new ArrayList<>();
        for (Read r : reads.values()) {
            if (r.sessionId != null && r.sessionId == sessionId && r.changed > since) changed.add(r);
        }
        return changed;
    }

    private String sendReport(JsonObject in) {
        String fileName = in.has("fileName") ? in.get("fileName").getAsString() : "report.txt";
        String text = "Subject: " + (in.has("subject") ? in.get("subject").getAsString() : "")
                + "\n\n" + (in.has("body") ? in.get("body").getAsString() : "")
                + "\n\n--- " + fileName + "\n" + (in.has("fileContent") ? in.get("fileContent").getAsString() : "");
        try {
            Files.createDirectories(outbox);
            Files.write(outbox.resolve(System.currentTimeMillis() + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_") + ".eml"),
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "Sent";
    }

    private Event event(int eventId) {
        for (Event e : data.events) if (e.eventId == eventId) return e;
        return null;
    }

    private Session session(Integer sessionId) {
        for (Session s : data.sessions) if (sessionId != null && s.sessionId == sessionId) return s;
        return null;
    }

    private List<Session> sessionsOf(int eventId) {
        List<Session> sessions = new ArrayList<>();
        for (Session s : data.sessions) if (s.eventId == eventId) sessions.add(s);
        return sessions;
    }

    private Sector sector(Integer idSessaoSector) {
        for (Sector s : data.sectors) if (s.idSessaoSector.equals(idSessaoSector)) return s;
        return null;
    }

    private List<Sector> sectorsOf(int sessionId) {
        List<Sector> sectors = new ArrayList<>();
        for (Sector s : data.sectors) if (s.sessionId == sessionId) sectors.add(s);
        return sectors;
    }

    private Ticket ticket(String barcode) {
        for (Ticket t : data.tickets) if (t.barcode.equals(barcode)) return t;
        return null;
    }

    private Holder holder(int eventId, String tagCode) {
        for (Holder h : data.holders) if (h.eventId == eventId && h.tagCode.equals(tagCode)) return h;
        return null;
    }

    private static String base64(CharSequence html) {
        return Base64.getEncoder().encodeToString(html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
