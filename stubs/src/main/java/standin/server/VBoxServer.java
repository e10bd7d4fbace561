/*
 * Stand-in for the VBox platform server, which commands many terminals and is not rebuilt here; no
 * vendor code. A plain HTTP server (com.sun.net.httpserver) bound to 127.0.0.1 only, serving the
 * endpoints of logic/api/VBoxService and CommonFuncServer that 001_cn calls (and the file upload
 * of ServerUris), answering from the request it gets and a small data file
 * (standin/vbox-server.json, or one given): the box's school and vbox, its attendance times,
 * cards, IoT status, notify settings, vision place, recording timetable, the commands it hands to
 * /terminal/vbox/cmd (a queue, one per call), the MQTT broker it names at authorization, and the
 * version it offers. Its file server (/commons/file/NAME) hands out the files put to it, those of
 * STOREDIR/files, those shipped under standin/files and, for a name the data file's
 * "generatedFiles" gives a size, that many zero bytes; a version's relative downLoadUrl names such
 * a file, and a broadcast's "+N" day times are N minutes after the moment of the request.
 *
 * The authorization request must carry the headers the client makes: Authorization
 * "<clientId>:<Base64 HmacSHA1(secret, method + "\n" + Date)>" (secret and method from the data
 * file's "auth"), Date and MFDate equal and near the server's clock, and the clientId header equal
 * to the signed key; anything else is refused with HTTP 401. The businessServer and fileServer it
 * hands out are its own address as the request names it (Host header).
 *
 * What terminals send (method, path, query, body) is kept in memory, printed one line per request,
 * and appended as JSON lines to STOREDIR/requests.log; uploaded files go to STOREDIR/uploads.
 *
 * Run: java -cp stubs/target/classes standin.server.VBoxServer PORT [DATAFILE] [STOREDIR]
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VBoxServer {

    /** One request as a terminal sent it. */
    public static final class Recorded {
        public final long time;
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String clientId;
        public final int status;

        Recorded(long time, String method, String path, String query, String body, String clientId, int status) {
            this.time = time;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.clientId = clientId;
            this.status = status;
        }

        /** One query parameter, decoded; null when absent. */
        public String param(String name) {
            return parseQuery(query).get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private static final Pattern BUILD_IN_AGENT = Pattern.compile("_(\\d+)\\)");

    private final Map<String, Object> data;
    private final File storeDir;
    private final Deque<String> commands = new ArrayDeque<String>();
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<Recorded>());
    /** Client ids that authorized, with the token each got. */
    private final Map<String, String> terminals = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private HttpServer http;
    private ExecutorService executor;
    private int uploads;
    /** Files of the file server put by the program that runs the server, by name. */
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private final long started = System.currentTimeMillis();

    @SuppressWarnings("unchecked")
    private VBoxServer(Map<String, Object> data, File storeDir) {
        this.data = data;
        this.storeDir = storeDir;
        Object queued = data.get("commands");
        if (queued instanceof List) {
            for (Object c : (List<Object>) queued) {
                commands.add(String.valueOf(c));
            }
        }
    }

    /** Starts on 127.0.0.1:port (0 for a free port) with the shipped data file, keeping nothing on disk. */
    public static VBoxServer start(int port) throws IOException {
        return start(port, null, null);
    }

    /** dataFile null: the shipped standin/vbox-server.json; storeDir null: requests kept in memory only. */
    @SuppressWarnings("unchecked")
    public static VBoxServer start(int port, File dataFile, File storeDir) throws IOException {
        String text;
        if (dataFile != null) {
            text = new String(readAll(new java.io.FileInputStream(dataFile)), StandardCharsets.UTF_8);
        } else {
            InputStream in = VBoxServer.class.getResourceAsStream("/standin/vbox-server.json");
            if (in == null) {
                throw new IOException("standin/vbox-server.json is not on the class path");
            }
            text = new String(readAll(in), StandardCharsets.UTF_8);
        }
        if (storeDir != null && !storeDir.isDirectory() && !storeDir.mkdirs()) {
            throw new IOException("cannot make " + storeDir);
        }
        VBoxServer server = new VBoxServer((Map<String, Object>) Json.parse(text), storeDir);
        server.open(port);
        return server;
    }

    private void open(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 16);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The data the answers come from; changes take effect on the next request. */
    public Map<String, Object> data() {
        return data;
    }

    /** Adds a command that a later /terminal/vbox/cmd answers with. */
    public void queueCommand(String command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    /** Drops the commands not yet handed out. */
    public void clearCommands() {
        synchronized (commands) {
            commands.clear();
        }
    }

    /** The token the terminal got at its last authorization, or null. */
    public String tokenOf(String clientId) {
        return terminals.get(clientId);
    }

    /** Puts a file on the file server (GET /commons/file/NAME), replacing one of the same name. */
    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<Recorded>(requests);
        }
    }

    /** The requests whose path starts with the given one. */
    public List<Recorded> requests(String pathPrefix) {
        List<Recorded> found = new ArrayList<Recorded>();
        for (Recorded r : requests()) {
            if (r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    // ---- serving

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] bodyBytes = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        String body = multipart ? "<multipart " + bodyBytes.length + " bytes>"
                : new String(bodyBytes, StandardCharsets.UTF_8);
        String clientId = exchange.getRequestHeaders().getFirst("clientId");

        if ("GET".equals(method) && path.startsWith(FILES)) {
            serveFile(exchange, method, path, query, clientId);
            return;
        }

        int status = 200;
        Object answer;
        try {
            answer = answer(exchange, method, path, parseQuery(query), body, bodyBytes, clientId);
        } catch (Refused e) {
            status = 401;
            answer = error(e.code, e.getMessage());
        } catch (NotFound e) {
            status = 404;
            answer = error(404, "no such endpoint: " + method + " " + path);
        } catch (RuntimeException e) {
            status = 400;
            answer = error(0, "bad request: " + e);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();

        Recorded r = new Recorded(System.currentTimeMillis(), method, path, query, body, clientId, status);
        requests.add(r);
        String line = Json.write(answer);
        System.out.println("[vbox-server] " + r + " " + (line.length() > 160 ? line.substring(0, 160) + "..." : line)
                + (body.isEmpty() ? "" : " body=" + (body.length() > 160 ? body.substring(0, 160) + "..." : body)));
        log(r);
    }

    private static final String FILES = "/commons/file/";

    /** A file of the file server, or 404. */
    private void serveFile(HttpExchange exchange, String method, String path, String query, String clientId) throws IOException {
        byte[] content = file(decode(path.substring(FILES.length())));
        int status = content == null ? 404 : 200;
        if (content == null) {
            content = Json.write(error(404, "no such file: " + path)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, content.length);
        OutputStream os = exchange.getResponseBody();
        os.write(content);
        os.close();
        Recorded r = new Recorded(System.currentTimeMillis(), method, path, query, "", clientId, status);
        requests.add(r);
        System.out.println("[vbox-server] " + r + " " + content.length + " bytes");
        log(r);
    }

    /** The named file: put to the server, in STOREDIR/files, shipped under standin/files or generated; null when none. */
    private byte[] file(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            return null;
        }
        byte[] put = files.get(name);
        if (put != null) {
            return put;
        }
        if (storeDir != null) {
            File f = new File(new File(storeDir, "files"), name);
            if (f.isFile()) {
                return readAll(new java.io.FileInputStream(f));
            }
        }
        InputStream in = VBoxServer.class.getResourceAsStream("/standin/files/" + name);
        if (in != null) {
            return readAll(in);
        }
        // a file the data file names only by its size: that many zero bytes
        Object generated = data.get("generatedFiles");
        Object size = generated instanceof Map ? ((Map<?, ?>) generated).get(name) : null;
        return size instanceof Number ? new byte[((Number) size).intValue()] : null;
    }

    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class NotFound extends RuntimeException {
    }

    @SuppressWarnings("unchecked")
    private Object answer(HttpExchange exchange, String method, String path, Map<String, String> query,
                          String body, byte[] bodyBytes, String clientId) {
        Map<String, Object> vbox = (Map<String, Object>) data.get("vbox");
        String schoolId = String.valueOf(vbox.get("schoolId"));
        boolean get = "GET".equals(method);

        if (get && "/terminal/vbox/auth.json".equals(path)) {
            return authorize(exchange, clientId);
        }
        if (get && "/business/timetable/times.json".equals(path)) {
            if (!schoolId.equals(query.get("schoolId"))) {
                return error(0, "unknown school: " + query.get("schoolId"));
            }
            Map<String, Object> m = ok();
            m.put("times", Json.copy(data.get("times")));
            m.put("ts", System.currentTimeMillis());
            return m;
        }
        if (get && path.startsWith("/terminal/vbracelet/user/list/")) {
            String group = decode(path.substring("/terminal/vbracelet/user/list/".length()));
            if (!group.equals(vbox.get("groupId"))) {
                return error(0, "unknown group: " + group);
            }
            Map<String, Object> m = ok();
            m.put("cards", Json.copy(data.get("cards")));
            return m;
        }
        if (get && "/business/broadcast/terminal/list".equals(path)) {
            Map<String, Object> m = ok();
            m.put("broadcasts", broadcasts());
            return m;
        }
        if (get && "/terminal/vbox/cmd".equals(path)) {
            // The terminal reports its network configuration; the answer carries the next command.
            Map<String, Object> m = ok();
            m.put("ts", System.currentTimeMillis());
            String next;
            synchronized (commands) {
                next = commands.poll();
            }
            if (next != null) {
                m.put("cmd", next);
            }
            return m;
        }
        if (get && "/business/workAttendance/list/listWorkAttendanceNotifySettings".equals(path)) {
            if (!schoolId.equals(query.get("schoolId"))) {
                return error(0, "unknown school: " + query.get("schoolId"));
            }
            Map<String, Object> m = ok();
            m.put("attendanceNotifys", Json.copy(data.get("attendanceNotifys")));
            return m;
        }
        if (get && path.startsWith("/terminal/viot/listStatus/")) {
            if (!schoolId.equals(query.get("schoolId"))) {
                return error(0, "unknown school: " + query.get("schoolId"));
            }
            Map<String, Object> m = ok();
            m.put("categorys", Json.copy(data.get("iotCategorys")));
            return m;
        }
        if (get && "/terminal/vision/place/detail".equals(path)) {
            String serial = query.get("boxSerialNumber");
            if (serial == null || !terminals.containsKey(serial)) {
                return error(0, "unknown box: " + serial);
            }
            Map<String, Object> m = ok();
            m.put("visionPlaces", Json.copy(data.get("visionPlaces")));
            return m;
        }
        if (get && "/terminal/autorecording/timetable".equals(path)) {
            Map<String, Object> m = ok();
            m.put("timeTable", timetable());
            return m;
        }
        if (get && path.startsWith("/terminal/autorecording/getRecordingPath/")) {
            String cellId = path.substring("/terminal/autorecording/getRecordingPath/".length());
            for (Object cell : (List<Object>) ((Map<String, Object>) data.get("recordingTimetable")).get("cells")) {
                if (cellId.equals(String.valueOf(((Map<String, Object>) cell).get("id")))) {
                    Map<String, Object> m = ok();
                    Map<String, Object> live = (Map<String, Object>) data.get("live");
                    m.put("pushUrl", live.get("pushBase") + "/cell-" + cellId);
                    m.put("watchUrl", live.get("watchBase") + "/cell-" + cellId);
                    return m;
                }
            }
            return error(10, "no such cell: " + cellId);
        }
        if (get && "/terminal/vscreen/check/serialnumber".equals(path)) {
            Map<String, Object> m = ok();
            m.put("flag", Boolean.FALSE);
            return m;
        }
        if (get && "/terminal/vdevice/delete/testing".equals(path)) {
            return ok();
        }
        if (get && "/base/version/check.json".equals(path)) {
            return version(exchange.getRequestHeaders().getFirst("User-Agent"), exchange.getRequestHeaders().getFirst("Host"));
        }
        if ("POST".equals(method)) {
            if ("/business/workAttendance/add/addWorkAttendance".equals(path)) {
                return attendance(body);
            }
            if ("/commons/file/upload.json".equals(path)) {
                return upload(bodyBytes);
            }
            if ("/business/sport/batch/upload/data".equals(path)
                    || "/business/broadcast/play".equals(path)
                    || "/terminal/vbox/visit/broadcast/upload".equals(path)
                    || "/terminal/autorecording/callback".equals(path)
                    || "/terminal/vscreen/bind".equals(path)
                    || "/terminal/vdevice/upload/testing".equals(path)) {
                // Kept (the request log); the terminal only needs to know it was taken.
                Json.parse(body.isEmpty() ? "null" : body);
                return ok();
            }
        }
        throw new NotFound();
    }

    @SuppressWarnings("unchecked")
    private Object authorize(HttpExchange exchange, String clientId) {
        Map<String, Object> auth = (Map<String, Object>) data.get("auth");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("Date");
        String mfDate = exchange.getRequestHeaders().getFirst("MFDate");
        if (authorization == null || date == null || !date.equals(mfDate) || clientId == null) {
            throw new Refused(0, "authorization headers missing");
        }
        long skew = ((Number) auth.get("maxSkewSeconds")).longValue() * 1000L;
        Date signed;
        try {
            SimpleDateFormat gmt = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            signed = gmt.parse(date);
        } catch (java.text.ParseException e) {
            throw new Refused(0, "unreadable Date");
        }
        if (Math.abs(System.currentTimeMillis() - signed.getTime()) > skew) {
            throw new Refused(0, "Date too far from the server's clock");
        }
        int colon = authorization.lastIndexOf(':');
        String key = colon < 0 ? "" : decode(authorization.substring(0, colon));
        String expected = sign((String) auth.get("secret"), auth.get("method") + "\n" + date);
        if (!key.equals(clientId) || !expected.equals(authorization.substring(colon + 1))) {
            throw new Refused(0, "signature does not verify");
        }

        String token = UUID.randomUUID().toString();
        terminals.put(clientId, token);
        String host = exchange.getRequestHeaders().getFirst("Host");

        Map<String, Object> vbox = (Map<String, Object>) Json.copy(data.get("vbox"));
        vbox.put("serialNumber", clientId);
        Map<String, Object> userData = new LinkedHashMap<String, Object>();
        userData.put("id", "vbox-" + vbox.get("id"));
        userData.put("accountType", 3);
        userData.put("accountStatus", "1");
        userData.put("groupId", vbox.get("groupId"));
        userData.put("tokenId", token);
        userData.put("businessServer", server("http", host));
        userData.put("fileServer", server("http", host + "/commons/file"));
        userData.put("painterServer", server("http", host));
        Map<String, Object> broker = (Map<String, Object>) data.get("broker");
        userData.put("termianlServer", server((String) broker.get("protocol"), (String) broker.get("address")));
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", vbox.get("id"));
        user.put("name", vbox.get("name"));
        userData.put("userInfo", user);
        userData.put("vbox", vbox);
        Map<String, Object> m = ok();
        m.put("userData", userData);
        m.put("ts", System.currentTimeMillis());
        return m;
    }

    private static Map<String, Object> server(String protocol, String uri) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("protocol", protocol);
        s.put("uri", uri);
        return s;
    }

    /**
     * The recording timetable with its cells' times as the client reads them: "HH:mm" is that time
     * today, "+m:ss" that long after this server started.
     */
    @SuppressWarnings("unchecked")
    private Object timetable() {
        Map<String, Object> table = (Map<String, Object>) Json.copy(data.get("recordingTimetable"));
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
        for (Object o : (List<Object>) table.get("cells")) {
            Map<String, Object> cell = (Map<String, Object>) o;
            cell.put("startTime", gmt.format(cellTime((String) cell.get("startTime"))));
            cell.put("endTime", gmt.format(cellTime((String) cell.get("endTime"))));
        }
        return table;
    }

    private Date cellTime(String time) {
        if (time.startsWith("+")) {
            String[] ms = time.substring(1).split(":");
            return new Date(started + (Long.parseLong(ms[0]) * 60 + Long.parseLong(ms[1])) * 1000L);
        }
        return today(time);
    }

    private static Date today(String hourMinute) {
        String[] hm = hourMinute.split(":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The broadcast list; a day time "+N" is the time N minutes from now ("HH:mm"), so that a
     * broadcast falls within a run.
     */
    @SuppressWarnings("unchecked")
    private Object broadcasts() {
        List<Object> list = (List<Object>) Json.copy(data.get("broadcasts"));
        for (Object o : list) {
            Map<String, Object> b = (Map<String, Object>) o;
            for (String key : new String[] {"dayStartTime", "dayEndTime"}) {
                Object t = b.get(key);
                if (t instanceof String && ((String) t).startsWith("+")) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MINUTE, Integer.parseInt(((String) t).substring(1)));
                    b.put(key, new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime()));
                }
            }
        }
        return list;
    }

    /**
     * The offered version, when its build is newer than the one the User-Agent names; a relative
     * downLoadUrl names a file of this server's file server.
     */
    @SuppressWarnings("unchecked")
    private Object version(String userAgent, String host) {
        Map<String, Object> offered = (Map<String, Object>) data.get("version");
        long build = -1;
        Matcher m = BUILD_IN_AGENT.matcher(userAgent == null ? "" : userAgent);
        if (m.find()) {
            build = Long.parseLong(m.group(1));
        }
        Map<String, Object> answer = ok();
        if (((Number) offered.get("buildCount")).longValue() > build) {
            Map<String, Object> v = (Map<String, Object>) Json.copy(offered);
            Object url = v.get("downLoadUrl");
            if (url instanceof String && !((String) url).isEmpty() && !((String) url).startsWith("http")) {
                v.put("downLoadUrl", "http://" + host + FILES + url);
            }
            answer.put("version", v);
        }
        return answer;
    }

    /** Attendance records: each posted card comes back with its holder from the card list. */
    @SuppressWarnings("unchecked")
    private Object attendance(String body) {
        Map<String, Object> posted = (Map<String, Object>) Json.parse(body);
        List<Object> results = new ArrayList<Object>();
        Object cards = posted.get("cards");
        if (cards instanceof List) {
            for (Object o : (List<Object>) cards) {
                Map<String, Object> card = (Map<String, Object>) o;
                Map<String, Object> result = new LinkedHashMap<String, Object>(card);
                for (Object k : (List<Object>) data.get("cards")) {
                    Map<String, Object> known = (Map<String, Object>) k;
                    if (String.valueOf(known.get("cardId")).equals(String.valueOf(card.get("cardId")))) {
                        result.put("userId", known.get("userId"));
                        result.put("name", known.get("userName"));
                        result.put("userName", known.get("userName"));
                    }
                }
                result.put("status", result.containsKey("userId") ? "1" : "0");
                results.add(result);
            }
        }
        Map<String, Object> m = ok();
        m.put("cards", results);
        return m;
    }

    private Object upload(byte[] bytes) {
        int n;
        synchronized (this) {
            n = ++uploads;
        }
        String name = "upload-" + n;
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        if (m.find()) {
            name = m.group(1);
        }
        if (storeDir != null) {
            File dir = new File(storeDir, "uploads");
            dir.mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + name.replaceAll("[^A-Za-z0-9._\\[\\]-]", "_")));
                out.write(bytes);
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, Object> file = new LinkedHashMap<String, Object>();
        file.put("id", String.valueOf(n));
        file.put("name", name);
        file.put("size", (long) bytes.length);
        Map<String, Object> answer = ok();
        answer.put("file", file);
        return answer;
    }

    // ---- helpers

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", 1);
        m.put("msg", "ok");
        return m;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    /** Base64 of HmacSHA1(secret, text), as the client signs. */
    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(Recorded r) {
        if (storeDir == null) {
            return;
        }
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("time", r.time);
        line.put("method", r.method);
        line.put("path", r.path);
        line.put("query", r.query);
        line.put("clientId", r.clientId);
        line.put("status", (long) r.status);
        line.put("body", r.body);
        synchronized (this) {
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(new File(storeDir, "requests.log"), true),
                        StandardCharsets.UTF_8);
                w.write(Json.write(line));
                w.write('\n');
                w.close();
            } catch (IOException e) {
                System.out.println("[vbox-server] cannot write the request log: " + e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: VBoxServer PORT [DATAFILE] [STOREDIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File dataFile = args.length > 1 && !args[1].isEmpty() ? new File(args[1]) : null;
        File storeDir = new File(args.length > 2 ? args[2] : "vbox-server-store");
        final VBoxServer server = start(port, dataFile, storeDir);
        System.out.println("[vbox-server] listening on " + server.getBaseUrl() + ", requests logged to "
                + new File(storeDir, "requests.log").getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        Thread.currentThread().join();
    }
}
