/*
 * Stand-in servers for running the Chenhua app (cn.alravio.chenhua) here, where its real servers cannot be reached.
 * This one plain-JDK program stands in for:
 *   - the app's cloud gateway https://api.gateway.example (the maker's server): password sign-in and sign-out, the
 *     morning and dream package jobs and /v1/tts/segment. The scripts are put together from each request's own prompt
 *     and meta (no LLM); the speech is Debian's espeak-ng (-v cmn), returned as base64 WAV;
 *   - http://ip-api.com and https://wttr.in, answering with the location and weather given at start;
 *   - https://updates.example, serving stubs/update.json and a placeholder download page and APK on the same host.
 * It listens on 127.0.0.1:443 (TLS) and 127.0.0.1:80, so it needs root, and it needs `apt-get install -y espeak-ng`.
 * At the first start keytool makes, in stubs/.work/ (git-ignored), a self-signed certificate (SAN dns: api.gateway.example,
 * updates.example, wttr.in) and truststore.p12 (PKCS12, password changeit); every start writes stubs/.work/hosts.
 *
 * Start: java stubs/StandInServers.java [key=value ...]   (or -Dstandin.<key>=<value> before the file name). Defaults:
 *   phone=13800138000 password=chenhua123 (the one account sign-in accepts) city=杭州 region=浙江 country=中国
 *   lat=30.2741 lon=120.1551 timezone=Asia/Shanghai weather=多云 weatherEn=Partly cloudy tempC=18 feelsLikeC=17
 *   humidity=60 wind=NE voice=cmn bind=127.0.0.1 httpPort=80 httpsPort=443 workDir=<folder of this file>/.work
 * A client JVM reaches it with -Djdk.net.hosts.file=stubs/.work/hosts -Djavax.net.ssl.trustStore=stubs/.work/truststore.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    static final String STORE_PASSWORD = "changeit";
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String HOSTS_LINE = "127.0.0.1 api.gateway.example updates.example wttr.in ip-api.com";
    static final String SAN = "SAN=dns:api.gateway.example,dns:updates.example,dns:wttr.in";
    static final byte[] APK_PLACEHOLDER = "stand-in: no real APK is served here\n".getBytes(StandardCharsets.UTF_8);
    static final byte[] DOWNLOAD_PAGE = ("<!doctype html><meta charset=utf-8><title>晨话 下载</title><p>Stand-in download page: "
        + "<a href=\"/android/chenhua-1.6.apk\">chenhua-1.6.apk</a> is a placeholder.</p>").getBytes(StandardCharsets.UTF_8);
    static final Pattern JOB_PATH = Pattern.compile("^/v1/(morning|dream)/package/jobs(?:/([^/]+))?/?$");
    static final String[] TONES = {"soft", "calm", "warm", "clear", "light"};
    static final String[] ANCHORS = {"一盏远处的灯", "一条安静的河", "一扇半开的窗", "一片落在水面的叶子", "一段慢慢走远的路"};
    static final Map<String, String> PROFILE_NAMES = Map.of(
        "night_intention", "今日意向", "body_release", "身体放松", "let_it_go", "放一放");
    static final Map<String, List<String>> PROFILE_LINES = Map.of(
        "night_intention", List.of("今晚给梦一个入口：%s。", "你不用去找它，只要让它在远处亮着。"),
        "body_release", List.of("先让肩膀松下来，再让手臂沉一点。", "呼吸变长，身体一点一点暗下来。"),
        "let_it_go", List.of("还牵着你的事，先放到夜色外面。", "它们明天还在，今晚不用你照看。"));

    static final Map<String, String> config = new LinkedHashMap<>();
    static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    static final Set<String> signedOutTokens = ConcurrentHashMap.newKeySet();
    static final ExecutorService workers = Executors.newCachedThreadPool();
    static Path stubsDir;
    static Path workDir;

    record Job(String kind, CompletableFuture<Map<String, Object>> result, AtomicInteger statusPolls) {}
    record Reply(int status, String contentType, byte[] body) {}

    /** An error answered with the gateway's failure envelope {"ok":false,"error":{code,message}}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        String defaults = "phone=13800138000|password=chenhua123|city=杭州|region=浙江|country=中国|lat=30.2741|lon=120.1551"
            + "|timezone=Asia/Shanghai|weather=多云|weatherEn=Partly cloudy|tempC=18|feelsLikeC=17|humidity=60|wind=NE"
            + "|voice=cmn|bind=127.0.0.1|httpPort=80|httpsPort=443|workDir=";
        for (String pair : defaults.split("\\|")) {
            String key = pair.substring(0, pair.indexOf('='));
            config.put(key, System.getProperty("standin." + key, pair.substring(pair.indexOf('=') + 1)));
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 1 || !config.containsKey(arg.substring(0, eq))) {
                throw new IllegalArgumentException("unknown argument '" + arg + "'; use key=value with a key of " + config.keySet());
            }
            config.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        stubsDir = locateStubsDir();
        workDir = cfg("workDir").isEmpty() ? stubsDir.resolve(".work") : Path.of(cfg("workDir")).toAbsolutePath();
        SSLContext tls = prepareTls();
        Files.writeString(workDir.resolve("hosts"), HOSTS_LINE + "\n");

        InetAddress bind = InetAddress.getByName(cfg("bind"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(cfg("httpsPort"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(cfg("httpPort"))), 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", StandInServers::route);
            server.setExecutor(workers);
            server.start();
        }
        System.out.println("Stand-in servers: https://" + bind.getHostAddress() + ":" + cfg("httpsPort")
            + " and http://" + bind.getHostAddress() + ":" + cfg("httpPort"));
        System.out.println("  sign-in: phone=" + cfg("phone") + " password=" + cfg("password"));
        System.out.println("  client JVM: -Djdk.net.hosts.file=" + workDir.resolve("hosts")
            + " -Djavax.net.ssl.trustStore=" + workDir.resolve("truststore.p12")
            + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    static String cfg(String key) {
        return config.get(key);
    }

    /** The folder this source file sits in, read from the java command line; "stubs" under the current folder otherwise. */
    static Path locateStubsDir() {
        String[] command = ProcessHandle.current().info().arguments().orElse(new String[0]);
        return Arrays.stream(command).filter(a -> a.endsWith("StandInServers.java")).findFirst()
            .map(a -> Path.of(a).toAbsolutePath().getParent())
            .orElse(Path.of("stubs").toAbsolutePath());
    }

    // ---- TLS: keytool makes the key pair at the first start, then the client truststore from its certificate ----

    static SSLContext prepareTls() throws Exception {
        Files.createDirectories(workDir);
        Path serverStore = workDir.resolve("server.p12");
        Path cert = workDir.resolve("server.crt");
        Path trustStore = workDir.resolve("truststore.p12");
        if (!Files.exists(serverStore)) {
            Files.deleteIfExists(cert);
            Files.deleteIfExists(trustStore);
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Chenhua stand-in servers", "-ext", SAN, "-storetype", "PKCS12",
                "-keystore", serverStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        }
        if (!Files.exists(trustStore)) {
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", serverStore.toString(),
                "-storepass", STORE_PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance(serverStore.toFile(), STORE_PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        run(command, "");
    }

    /** Runs a command with the given standard input; a non-zero exit throws with its output. */
    static void run(List<String> command, String input) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        } catch (IOException closedEarly) {
            // the command quit without reading its input; its exit code and output tell why
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        String name = Path.of(command.get(0)).getFileName().toString();
        if (process.waitFor() != 0) throw new IOException(name + " " + command.get(1) + " failed: " + output);
    }

    // ---- Routing by Host header ----

    static void route(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        Reply reply;
        try {
            reply = switch (host) {
                case "api.gateway.example" -> gateway(exchange);
                case "ip-api.com" -> location(exchange);
                case "wttr.in" -> weather(exchange);
                case "updates.example" -> updates(exchange);
                default -> throw new Fail(404, "unknown_host", "no stand-in for host " + host);
            };
        } catch (Fail fail) {
            reply = json(fail.status, map("ok", false, "error", map("code", fail.code, "message", fail.getMessage())));
        } catch (Exception error) {
            error.printStackTrace();
            reply = json(500, map("ok", false, "error", map("code", "stand_in_error", "message", String.valueOf(error))));
        }
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI().getPath()
            + (query == null ? "" : "?" + query) + " -> " + reply.status());
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    // ---- Cloud gateway ----

    static Reply gateway(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/v1/auth/password/login")) return login(readBody(exchange));
        String token = requireSession(exchange);
        if (method.equals("POST") && path.equals("/v1/auth/logout")) {
            signedOutTokens.add(token);
            return ok(map());
        }
        if (method.equals("POST") && path.equals("/v1/tts/segment")) return ttsSegment(readBody(exchange));
        Matcher job = JOB_PATH.matcher(path);
        if (job.matches() && job.group(2) == null && method.equals("POST")) return submitJob(job.group(1), readBody(exchange));
        if (job.matches() && job.group(2) != null && method.equals("GET")) {
            return jobStatus(job.group(1), job.group(2), String.valueOf(exchange.getRequestURI().getQuery()).contains("includeResult=1"));
        }
        throw new Fail(404, "not_found", "the stand-in gateway has no " + method + " " + path);
    }

    static Reply login(Map<String, Object> body) {
        String phone = str(body, "phone");
        String password = str(body, "password");
        if (!phone.equals(cfg("phone")) || !password.equals(cfg("password"))) {
            throw new Fail(401, "invalid_credentials", "手机号或密码不正确");
        }
        String token = tokenFor(phone, password);
        signedOutTokens.remove(token);
        return ok(map("token", token, "account", map("phoneTail", phone.substring(Math.max(0, phone.length() - 4))),
            "expiresAt", 0));
    }

    /** The token is derived from the account, so a session outlives a restart of the stand-in; sign-out revokes it. */
    static String tokenFor(String phone, String password) {
        return "standin-" + UUID.nameUUIDFromBytes((phone + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static String requireSession(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "missing_auth", "请先登录");
        String token = header.substring("Bearer ".length()).trim();
        if (!token.equals(tokenFor(cfg("phone"), cfg("password"))) || signedOutTokens.contains(token)) {
            throw new Fail(401, "invalid_auth", "登录已失效，请重新登录");
        }
        return token;
    }

    static Reply submitJob(String kind, Map<String, Object> body) {
        List<String> segments = new ArrayList<>();
        Map<String, Object> script = kind.equals("morning") ? morningScript(body, segments) : dreamScript(body, segments);
        String jobId = kind + "-" + UUID.randomUUID();
        CompletableFuture<Map<String, Object>> result =
            CompletableFuture.supplyAsync(() -> packageResult(kind, script, segments), workers);
        jobs.put(jobId, new Job(kind, result, new AtomicInteger()));
        return ok(map("jobId", jobId, "status", "queued"));
    }

    /** The first status poll answers "running"; later ones "succeeded" once the speech is ready (or "failed"). */
    static Reply jobStatus(String kind, String jobId, boolean includeResult) {
        Job job = jobs.get(jobId);
        if (job == null || !job.kind().equals(kind)) throw new Fail(404, "job_not_found", "no " + kind + " job " + jobId);
        int polls = includeResult ? job.statusPolls().get() : job.statusPolls().incrementAndGet();
        Map<String, Object> reply = map("jobId", jobId, "status", polls == 0 ? "queued" : "running");
        if (polls == 0 || !includeResult && (polls == 1 || !job.result().isDone())) return ok(reply);
        try {
            Map<String, Object> result = job.result().join();
            reply.put("status", "succeeded");
            if (includeResult) reply.put("result", result);
        } catch (CompletionException error) {
            reply.put("status", "failed");
            reply.put("error", map("code", "tts_failed", "detail", "espeak-ng", "message", error.getCause().getMessage()));
        }
        return ok(reply);
    }

    /** Morning parts: 1 = segment 1, 2 = segments 2-3, 3 = the rest. Dream parts: 1 = segments 1-2, 2 = the rest. */
    static Map<String, Object> packageResult(String kind, Map<String, Object> script, List<String> segments) {
        List<List<String>> groups = kind.equals("morning")
            ? List.of(segments.subList(0, 1), segments.subList(1, 3), segments.subList(3, segments.size()))
            : List.of(segments.subList(0, 2), segments.subList(2, segments.size()));
        List<Object> ttsParts = new ArrayList<>();
        try {
            for (int i = 0; i < groups.size(); i++) {
                ttsParts.add(map("partIndex", i + 1, "format", "wav", "audioBase64", speak(String.join("\n\n", groups.get(i)))));
            }
        } catch (Exception error) {
            throw new CompletionException(error);
        }
        return map("ok", true, "provider", "stand-in", "script", script, "ttsParts", ttsParts);
    }

    static Reply ttsSegment(Map<String, Object> body) throws Exception {
        String text = str(body, "text");
        if (text.isEmpty()) throw new Fail(400, "invalid_request", "text is empty");
        return ok(map("partIndex", integer(body, "partIndex", 1), "format", "wav", "audioBase64", speak(text)));
    }

    /** Base64 of real speech of the text: espeak-ng writes a WAV file (with correct chunk sizes, unlike --stdout). */
    static String speak(String text) throws Exception {
        Path wav = Files.createTempFile(workDir, "tts-", ".wav");
        try {
            run(List.of("espeak-ng", "-v", cfg("voice"), "-w", wav.toString(), "--stdin"), text);
            if (Files.size(wav) <= 44) throw new IOException("espeak-ng gave no audio for: " + text);
            return Base64.getEncoder().encodeToString(Files.readAllBytes(wav));
        } catch (IOException error) {
            throw new Fail(500, "tts_failed", error.getMessage());
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    // ---- Scripts made from the request (the real gateway asks an LLM; this one only fills phrases in) ----

    /** Reads the [role:...] lines of prompt.user (WebPromptPort.buildUserMessage) and meta. */
    static Map<String, Object> morningScript(Map<String, Object> body, List<String> segments) {
        Map<String, Object> meta = obj(body.get("meta"));
        Map<String, List<String>> roles = new LinkedHashMap<>();
        for (String line : str(obj(body.get("prompt")), "user").split("\n")) {
            Matcher role = Pattern.compile("^\\[role:(\\w+)] (.*)$").matcher(line.trim());
            if (role.matches()) roles.computeIfAbsent(role.group(1), k -> new ArrayList<>()).add(role.group(2).trim());
        }
        String time = first(roles, "time");
        String phase = field(time, "time_phase");
        String weekday = field(time, "weekday_type");
        String nickname = field(first(roles, "preference"), "nickname");
        String attention = String.join("; ", roles.getOrDefault("attention", List.of()));
        String calendar = first(roles, "calendar");
        int duration = integer(meta, "targetDurationSeconds", 150);

        segments.add((nickname.isEmpty() ? "" : nickname + "，") + switch (phase) {
            case "early_morning" -> "早上好，天才刚刚亮。";
            case "mid_morning" -> "上午好，今天已经慢慢展开了。";
            default -> "早上好，新的一天已经到了。";
        } + switch (weekday) {
            case "weekend" -> "今天是周末，节奏可以松一点。";
            case "holiday_eve" -> "过完今天，就是假期了。";
            default -> "今天是工作日，可以从一个清楚的位置进入。";
        });
        String weather = first(roles, "weather");
        StringBuilder weatherLine = new StringBuilder();
        if (weather.contains("rain_risk")) weatherLine.append("外面可能会下雨，出门时带上伞。");
        if (weather.contains("thunder_risk")) weatherLine.append("今天可能有雷雨，路上慢一点。");
        if (weather.contains("humid")) weatherLine.append("空气有点潮。");
        if (weather.contains("cool")) weatherLine.append("早上偏凉，可以多穿一件。");
        if (weather.contains("warm")) weatherLine.append("今天会有点热。");
        segments.add(weatherLine.length() == 0 ? "今天的天气很平稳，不需要特别留意。" : weatherLine.toString());
        StringBuilder reality = new StringBuilder();
        if (!field(calendar, "first_event").isEmpty()) reality.append("今天的第一件事是").append(field(calendar, "first_event")).append("。");
        if (!field(calendar, "main_items").isEmpty()) reality.append("今天主要有：").append(field(calendar, "main_items")).append("。");
        if (!first(roles, "reminders").isEmpty()) reality.append("还有一个提醒：").append(first(roles, "reminders")).append("。");
        if (!first(roles, "user_intent").isEmpty()) reality.append("你说过：").append(first(roles, "user_intent")).append("。");
        segments.add(reality.length() == 0 ? "今天没有写下具体的安排，留白也是一种开始。" : reality.toString());
        if (duration > 90) {
            String evidence = first(roles, "external_evidence");
            String topics = field(attention, "topics_count");
            segments.add(!evidence.isEmpty() ? "有一条小消息：" + shorten(evidence.replaceAll("[。.！!]+$", ""), 60) + "。"
                : !topics.isEmpty() ? "你关注的" + topics + "个方向，今天没有需要马上知道的新消息。"
                : "今天不用追着消息跑。");
        }
        if (duration > 150) segments.add("先让呼吸慢下来，身体会自己跟上醒来的速度。");
        segments.add("好了，今天就从这里开始。");

        String style = str(meta, "scriptStyle");
        return map("title", "晨话", "delivery_note", "stand-in 晨话（风格 " + style + "，目标 " + duration + " 秒）：语速平稳，停顿自然。",
            "segments", segmentObjects(segments, 800),
            "context_summary", "stand-in morning: time_phase=" + phase + " weekday_type=" + weekday + " weather=" + weather
                + " attention=" + attention + " duration=" + duration + "s style=" + style + " voice=" + str(meta, "voiceId"));
    }

    /** Reads profileId and userPromptInjectables (dateTime, location, weather) of DreamCloudContentProvider's request. */
    static Map<String, Object> dreamScript(Map<String, Object> body, List<String> segments) {
        Map<String, Object> injectables = obj(body.get("userPromptInjectables"));
        Map<String, Object> dateTime = obj(injectables.get("dateTime"));
        Map<String, Object> location = obj(injectables.get("location"));
        Map<String, Object> weather = obj(injectables.get("weather"));
        Map<String, Object> meta = obj(body.get("meta"));
        String profile = str(body, "profileId").isEmpty() ? str(injectables, "profileId") : str(body, "profileId");
        if (!PROFILE_NAMES.containsKey(profile)) profile = "night_intention";
        int duration = integer(meta, "targetDurationSeconds", 180);
        int day = integer(dateTime, "day", 0);
        String anchor = ANCHORS[day % ANCHORS.length];

        segments.add(day == 0 ? "这一天可以放下了。"
            : "今天是" + integer(dateTime, "month", 1) + "月" + day + "日，" + str(dateTime, "weekday") + "。现在是"
                + integer(dateTime, "hour", 22) + "点" + integer(dateTime, "minute", 0) + "分，这一天可以放下了。");
        String city = str(location, "city").isEmpty() ? str(weather, "city") : str(location, "city");
        String description = str(weather, "description");
        String temperature = str(weather, "temperature_c");
        segments.add((city.isEmpty() ? "窗外的夜" : city + "的夜") + "已经安静下来"
            + (description.isEmpty() ? "" : "，外面" + description + (temperature.isEmpty() ? "" : "，大约" + temperature + "度"))
            + "。这些都留在窗外。");
        PROFILE_LINES.get(profile).forEach(line -> segments.add(String.format(line, anchor)));
        if (duration > 300) segments.add("每一次呼气，都比上一次更慢一点。");
        segments.add("就这样，慢慢睡去。");

        return map("title", "晚梦", "delivery_note", "stand-in 晚梦（" + PROFILE_NAMES.get(profile) + "，目标 " + duration + " 秒）：低声，慢速。",
            "segments", segmentObjects(segments, 1200),
            "dream_intention", map("name", PROFILE_NAMES.get(profile), "anchor_image", anchor),
            "context_summary", "stand-in dream: profile=" + profile + " date=" + integer(dateTime, "year", 0) + "-"
                + integer(dateTime, "month", 0) + "-" + day + " city=" + city + " weather=" + description
                + " mode=" + str(injectables, "contextMode") + " duration=" + duration + "s");
    }

    static List<Object> segmentObjects(List<String> texts, int pauseAfterMs) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            result.add(map("text", texts.get(i), "tone", TONES[i % TONES.length], "pause_after_ms", pauseAfterMs,
                "emphasis", List.of()));
        }
        return result;
    }

    static String first(Map<String, List<String>> roles, String role) {
        return roles.getOrDefault(role, List.of("")).get(0);
    }

    /** The value of "key=value" in a "a=1; b=2" role line. */
    static String field(String line, String key) {
        Matcher matcher = Pattern.compile("(?:^|;\\s*)" + key + "=([^;]*)").matcher(line);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    static String shorten(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    // ---- Context hosts and updates ----

    /** ip-api.com/json/?fields=status,message,country,regionName,city,lat,lon,timezone */
    static Reply location(HttpExchange exchange) {
        if (!exchange.getRequestURI().getPath().startsWith("/json")) throw new Fail(404, "not_found", "only /json/ is served");
        // Every reply is the location given at start, whatever the caller's address and whatever
        // fields the query lists; the real ip-api service locates the requesting IP and returns
        // only the requested fields.
        return json(200, map("status", "success", "country", cfg("country"), "regionName", cfg("region"), "city", cfg("city"),
            "lat", Double.parseDouble(cfg("lat")), "lon", Double.parseDouble(cfg("lon")), "timezone", cfg("timezone")));
    }

    /** wttr.in/<city>?format=j1&lang=zh, answered with the weather given at start whatever the city. */
    static Reply weather(HttpExchange exchange) {
        // Only current_condition and nearest_area are sent. The real wttr.in j1 reply also has
        // request and weather (forecast) sections, and names the translated-description field
        // after the requested lang; here lang_zh is sent whatever the query asks for.
        Map<String, Object> current = map("temp_C", cfg("tempC"), "FeelsLikeC", cfg("feelsLikeC"), "humidity", cfg("humidity"),
            "winddir16Point", cfg("wind"), "weatherDesc", List.of(map("value", cfg("weatherEn"))),
            "lang_zh", List.of(map("value", cfg("weather"))));
        Map<String, Object> area = map("areaName", List.of(map("value", cfg("city"))),
            "region", List.of(map("value", cfg("region"))), "country", List.of(map("value", cfg("country"))));
        return json(200, map("current_condition", List.of(current), "nearest_area", List.of(area)));
    }

    static Reply updates(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/update.json")) return new Reply(200, JSON_TYPE, Files.readAllBytes(stubsDir.resolve("update.json")));
        if (path.endsWith(".apk")) return new Reply(200, "application/vnd.android.package-archive", APK_PLACEHOLDER);
        if (path.equals("/android/")) return new Reply(200, "text/html; charset=utf-8", DOWNLOAD_PAGE);
        throw new Fail(404, "not_found", "updates.example has no " + path);
    }

    // ---- JSON: requests are parsed into Map/List/String/Double/Boolean/null; replies are written from the same ----

    static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object value;
        try {
            value = new JsonReader(text).readValue();
        } catch (RuntimeException error) {
            value = error;
        }
        if (!(value instanceof Map<?, ?>)) throw new Fail(400, "invalid_request", "the body must be a JSON object");
        return obj(value);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    static Reply ok(Map<String, Object> fields) {
        Map<String, Object> body = map("ok", true);
        body.putAll(fields);
        return json(200, body);
    }

    static Reply json(int status, Object body) {
        return new Reply(status, JSON_TYPE, writeJson(body).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
    }

    /** A string field; numbers are given as written (12, not 12.0). */
    static String str(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (value instanceof Double number && number == Math.rint(number)) return String.valueOf(number.longValue());
        return value == null ? "" : String.valueOf(value).trim();
    }

    static int integer(Map<String, Object> object, String key, int fallback) {
        try {
            return (int) Double.parseDouble(str(object, key));
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    static String writeJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Map<?, ?> object) {
            return object.entrySet().stream().map(e -> writeJson(String.valueOf(e.getKey())) + ":" + writeJson(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) return list.stream().map(StandInServers::writeJson).collect(Collectors.joining(",", "[", "]"));
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    /** A small recursive-descent reader for the request bodies. */
    static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object readValue() {
            char c = text.charAt(skipSpace());
            if (c == '{' || c == '[') {
                pos++;
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                for (int count = 0; !take(c == '{' ? '}' : ']'); count++) {
                    if (count > 0) expect(',');
                    if (c == '[') list.add(readValue());
                    else object.put(readKey(), readValue());
                }
                return c == '{' ? object : list;
            }
            if (c == '"') return readString();
            for (String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            return Double.valueOf(text.substring(start, pos));
        }

        private String readKey() {
            String key = readString();
            expect(':');
            return key;
        }

        private String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c != '\\') {
                    out.append(c);
                } else if (text.charAt(pos) == 'u') {
                    out.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
                    pos += 5;
                } else {
                    char escaped = text.charAt(pos++);
                    int simple = "nrtbf".indexOf(escaped);
                    out.append(simple >= 0 ? "\n\r\t\b\f".charAt(simple) : escaped);
                }
            }
            return out.toString();
        }

        private boolean take(char c) {
            boolean found = skipSpace() < text.length() && text.charAt(pos) == c;
            if (found) pos++;
            return found;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("expected '" + c + "' at " + pos);
        }

        private int skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            return pos;
        }
    }
}
