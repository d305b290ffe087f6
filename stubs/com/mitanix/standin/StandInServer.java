/*
 * Serves an in-memory chat backend over the JDK's HttpServer: handle reads each request body,
 * then, holding the instance lock, route checks the method allowed for each path, verifies the
 * HS256 token (the X-DML-JWT header, or the jwt query value for file URLs) and dispatches to
 * register, messages, mark_messages, status, threads or file download. Registrations, threads,
 * messages, uploaded files and the shared mSeq counter live in plain maps and lists. mSeq orders
 * both messages and thread activity. Requests and the synchronized public helpers take turns on
 * this state under one lock. The agent side enters through postAgent or the agent route, which
 * needs no token, and goes through the same threadFor and addMessage steps as user posts. render
 * turns stored file ids into attachment objects whose URLs point back at this server, while the
 * nested Json class parses and writes every body, and any RuntimeException becomes an error object
 * with status 400, 401, 404, 405 or 500.
 */
package com.mitanix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small working stand-in for the real messaging server, written from what the SDK sends and
 * parses (MitanixConnection, DataManager, Models, DMXJWT; see protocol.md). Plain JDK 17: the
 * JDK's HTTP server, users, threads, messages and uploaded files kept in memory, every answer
 * built from what was stored.
 * <p>
 * Routes under /api/1.0, all needing a valid X-DML-JWT (file URLs also accept ?jwt=): POST
 * /register, GET and POST /messages, POST /mark_messages, GET /status, GET /threads and GET
 * /attachments/&lt;id&gt; (the URLs it hands out). The agent's side is played through POST
 * /standin/agent (no JWT) or the same Java methods.
 * <p>
 * Command line: {@code java stubs/com/mitanix/standin/StandInServer.java [--port N] [--secret HEX]
 * [--api-key KEY] [--source-info JSON] [--max-open-threads N]}; in tests:
 * {@code StandInServer.start(0, secretHex)}.
 */
public final class StandInServer {

    /** Secret used when none is given. */
    public static final String DEFAULT_SECRET = "000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0";

    private static final String API = "/api/1.0";
    private static final String FILES = API + "/attachments/";
    private static final String AGENT_ROUTE = "/standin/agent";
    private static final String UNREAD_KEY = "n";

    private final HttpServer mServer;
    private final byte[] mSecret;
    private final String mApiKey;
    private boolean mLog;

    /** By identity (JWT payload userId, else installationId): last /register body, JWT userName. */
    private final Map<String, Map<String, Object>> mRegistrations = new HashMap<>();
    private final Map<String, String> mJwtUserNames = new HashMap<>();
    private final Map<String, ChatThread> mThreads = new LinkedHashMap<>();
    private final List<StoredMessage> mMessages = new ArrayList<>();
    private final Map<String, StoredFile> mFiles = new LinkedHashMap<>();
    private long mSeq;

    private Map<String, Object> mSourceInfo = new LinkedHashMap<>();
    private int mMaxParallelOpenThreads = 1;
    private boolean mActive = true;

    private static final class ChatThread {
        String mUuid, mOwner, mAgentName = "";
        boolean mClosed;
        long mCreatedAt, mLastSeq;
    }

    /** mFields holds the answered keys in order; attachments are file ids or pass-through objects. */
    private static final class StoredMessage {
        String mOwner;
        long mSeq;
        boolean mRead;
        final Map<String, Object> mFields = new LinkedHashMap<>();
        final List<Object> mAttachments = new ArrayList<>();
        List<Object> mStructuredAttachments;
    }

    /** mMeta holds the Attachment keys (uuid, contentType, filename, length, imageSize?). */
    private static final class StoredFile {
        String mId, mOwner;
        byte[] mBytes;
        Map<String, Object> mMeta;
    }

    /** A refusal, answered as {"error","localizedError","status"}. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mStatus;

        HttpError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    private StandInServer(int port, String secretHex, String apiKey) throws IOException {
        String secret = secretHex != null ? secretHex : DEFAULT_SECRET;
        if (!secret.matches("([0-9a-fA-F]{2})+"))
            throw new IllegalArgumentException("The secret must be a non-empty even-length hex string");
        mSecret = HexFormat.of().parseHex(secret);
        mApiKey = apiKey != null ? apiKey : HexFormat.of().formatHex(digest(null, mSecret));
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts on port (0 = any free port); accepts JWTs signed with apiSecretHex (null =
     * DEFAULT_SECRET) whose payload apiKey is the lowercase hex SHA-256 of the secret bytes.
     */
    public static StandInServer start(int port, String apiSecretHex) throws IOException {
        return new StandInServer(port, apiSecretHex, null);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].matches("--(port|secret|api-key|source-info|max-open-threads)") || i + 1 >= args.length)
                throw new IllegalArgumentException(
                        "Usage: [--port N] [--secret HEX] [--api-key KEY] [--source-info JSON] [--max-open-threads N]");
            options.put(args[i], args[i + 1]);
        }
        // --api-key: the payload apiKey to require instead of the one derived from the secret.
        StandInServer server = new StandInServer(Integer.parseInt(options.getOrDefault("--port", "80")),
                options.get("--secret"), options.get("--api-key"));
        server.mLog = true;
        server.setSourceInfo(options.getOrDefault("--source-info", "{}"));
        server.setMaxParallelOpenThreads(Integer.parseInt(options.getOrDefault("--max-open-threads", "1")));
        System.out.println("StandInServer on port " + server.port() + ", api secret " + server.apiSecret()
                + ", api key " + server.apiKey() + "; agent messages: POST " + AGENT_ROUTE);
    }

    public int port() { return mServer.getAddress().getPort(); }
    public String apiKey() { return mApiKey; }
    public String apiSecret() { return HexFormat.of().formatHex(mSecret); }
    public void stop() { mServer.stop(0); }

    /** The "sourceInfo" object /register answers (JSON object text, e.g. {"welcomeMessage":"Hi"}). */
    public synchronized void setSourceInfo(String json) { mSourceInfo = asObject(Json.parse(json), "sourceInfo"); }
    public synchronized void setMaxParallelOpenThreads(int max) { mMaxParallelOpenThreads = max; }

    /** false = source disabled: answers carry "active":false and user messages are not stored. */
    public synchronized void setActive(boolean active) { mActive = active; }

    /**
     * Stores an agent message for identity in threadUuid (created if unknown; null = the
     * identity's latest open thread, else a new one) and returns it as GET /messages shows it.
     */
    public String postAgentMessage(String identity, String threadUuid, String text, String structuredContentJson) {
        Map<String, Object> request = obj("userId", identity, "threadUuid", threadUuid, "text", text);
        if (structuredContentJson != null)
            request.put("structured_content", Json.parse(structuredContentJson));
        return postAgent(Json.write(request));
    }

    /** Same as POST /standin/agent: takes its JSON body and returns its JSON answer. */
    public synchronized String postAgent(String requestJson) {
        return Json.write(agent(asObject(Json.parse(requestJson), "body"), defaultBase()));
    }

    /** Messages stored for identity, oldest first, each as the JSON GET /messages answers. */
    public synchronized List<String> messagesOf(String identity) {
        return mMessages.stream().filter(m -> m.mOwner.equals(identity)).map(m -> Json.write(render(m, defaultBase())))
                .collect(Collectors.toList());
    }

    /** The last /register body of identity as JSON, or null. */
    public synchronized String registrationOf(String identity) {
        return mRegistrations.containsKey(identity) ? Json.write(mRegistrations.get(identity)) : null;
    }

    /** Unread agent/system messages of identity (the "n" of the answers). */
    public synchronized int unreadCount(String identity) { return unread(identity, null); }

    /** Bytes identity uploaded for the attachment uuid, or null. */
    public synchronized byte[] fileOf(String identity, String attachmentUuid) {
        StoredFile f = mFiles.get(uploadedFileId(identity, attachmentUuid));
        return f == null ? null : f.mBytes.clone();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        int status = 200;
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = route(method, path, parseQuery(ex.getRequestURI().getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("X-DML-JWT"),
                        host != null ? "http://" + host : defaultBase());
            }
        } catch (RuntimeException e) {
            // Bad JSON, numbers or base64 (IllegalArgumentException) are the client's fault.
            status = e instanceof HttpError ? ((HttpError) e).mStatus : e instanceof IllegalArgumentException ? 400 : 500;
            String message = e instanceof HttpError || e instanceof IllegalArgumentException ? e.getMessage() : e.toString();
            answer = obj("error", message, "localizedError", message, "status", status);
        }
        if (mLog)
            System.out.println(method + " " + path + " -> " + status);
        boolean isFile = answer instanceof StoredFile;
        byte[] data = isFile ? ((StoredFile) answer).mBytes : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                isFile ? ((StoredFile) answer).mMeta.get("contentType").toString() : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** Answers a JSON object, or the StoredFile to send for a file URL. */
    private Object route(String method, String path, Map<String, String> query, byte[] body, String contentType,
                         String jwt, String base) {
        String route = path.startsWith(FILES) ? FILES : path;
        switch (route) {
            case AGENT_ROUTE: case API + "/register": case API + "/mark_messages": requireMethod(method, "POST"); break;
            case FILES: case API + "/status": case API + "/threads": requireMethod(method, "GET"); break;
            case API + "/messages": if (!method.equals("GET")) requireMethod(method, "POST"); break;
            default: throw new HttpError(404, "Not found");
        }
        if (route.equals(AGENT_ROUTE))
            return agent(asObject(Json.parse(utf8(body)), "body"), base);
        Map<String, Object> payload = new HashMap<>();
        String identity = authenticate(jwt != null || !route.equals(FILES) ? jwt : query.get("jwt"), payload);
        if (payload.get("userName") instanceof String)
            mJwtUserNames.put(identity, (String) payload.get("userName"));
        switch (route) {
            case FILES:
                StoredFile file = mFiles.get(path.substring(FILES.length()));
                if (file == null || !file.mOwner.equals(identity))
                    throw new HttpError(404, "Unknown file");
                return file;
            case API + "/register":
                mRegistrations.put(identity, asObject(Json.parse(utf8(body)), "body"));
                return counts(identity, obj("active", mActive, "maxParallelOpenThreads", mMaxParallelOpenThreads,
                        "sourceInfo", mSourceInfo));
            case API + "/mark_messages": return markMessages(identity, body);
            case API + "/status": return counts(identity, obj());
            case API + "/threads": return threads(identity);
            default: return method.equals("GET") ? getMessages(identity, query, base)
                    : postMessage(identity, body, contentType);
        }
    }

    private static void requireMethod(String method, String expected) {
        if (!method.equals(expected))
            throw new HttpError(405, "Method " + method + " not allowed");
    }

    private String defaultBase() { return "http://localhost" + (port() == 80 ? "" : ":" + port()); }

    /**
     * Checks the token as DMXJWT signs it: b64url(header).b64url(payload).b64url(HMAC-SHA256 of
     * "header.payload" keyed by the secret bytes), padding optional, alg HS256, payload apiKey
     * equal to ours (hex case ignored). Fills payloadOut; returns userId, else installationId.
     */
    private String authenticate(String jwt, Map<String, Object> payloadOut) {
        if (jwt == null || jwt.isEmpty())
            throw new HttpError(401, "Missing X-DML-JWT");
        String[] parts = jwt.split("\\.", -1);
        Map<String, Object> header;
        byte[] signature;
        try {
            if (parts.length != 3 || parts[2].isEmpty())
                throw new IllegalArgumentException("need 3 parts");
            header = asObject(Json.parse(utf8(base64(parts[0]))), "header");
            payloadOut.putAll(asObject(Json.parse(utf8(base64(parts[1]))), "payload"));
            signature = base64(parts[2]);
        } catch (IllegalArgumentException | HttpError e) {
            throw new HttpError(401, "Malformed JWT");
        }
        if (!"HS256".equals(header.get("alg")))
            throw new HttpError(401, "Unsupported JWT algorithm");
        byte[] expected = digest(mSecret, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!MessageDigest.isEqual(expected, signature))
            throw new HttpError(401, "Invalid JWT signature");
        Object apiKey = payloadOut.get("apiKey");
        if (!(apiKey instanceof String) || !((String) apiKey).equalsIgnoreCase(mApiKey))
            throw new HttpError(401, "Invalid api key");
        Object identity = payloadOut.get("userId");
        if (identity == null || identity.toString().isEmpty())
            identity = payloadOut.get("installationId");
        if (identity == null || identity.toString().isEmpty())
            throw new HttpError(401, "JWT without userId or installationId");
        return identity.toString();
    }

    private Map<String, Object> counts(String identity, Map<String, Object> o) {
        o.put(UNREAD_KEY, unread(identity, null));
        return o;
    }

    private int unread(String identity, String threadUuid) {
        return (int) mMessages.stream().filter(m -> m.mOwner.equals(identity) && !m.mRead
                && !"user".equals(m.mFields.get("sender")) && (threadUuid == null || threadUuid.equals(m.mFields.get("threadUuid")))).count();
    }

    /** Newest first; since and until inclusive; moreMessages when matches remain beyond limit. */
    private Map<String, Object> getMessages(String identity, Map<String, String> query, String base) {
        String threadUuid = query.get("threadUuid");
        long since = Long.parseLong(query.getOrDefault("since", "" + Long.MIN_VALUE));
        long until = Long.parseLong(query.getOrDefault("until", "" + Long.MAX_VALUE));
        long limit = Long.parseLong(query.getOrDefault("limit", "20"));
        List<StoredMessage> matching = mMessages.stream().filter(m -> m.mOwner.equals(identity) && date(m) >= since
                && date(m) <= until && (threadUuid == null || threadUuid.equals(m.mFields.get("threadUuid"))))
                .sorted(Comparator.comparingLong(StandInServer::date).thenComparingLong(m -> m.mSeq).reversed())
                .collect(Collectors.toList());
        List<Object> page = matching.stream().limit(Math.max(limit, 0)).map(m -> render(m, base)).collect(Collectors.toList());
        ChatThread thread = threadUuid != null ? mThreads.get(threadUuid) : latestThread(identity, false);
        if (thread != null && !thread.mOwner.equals(identity))
            thread = null;
        return counts(identity, obj("messages", page, "moreMessages", matching.size() > limit,
                "threadClosed", thread != null && thread.mClosed));
    }

    private static long date(StoredMessage m) { return (Long) m.mFields.get("date"); }

    /**
     * The SDK's multipart (part "message" = JSON, "threadUuid" = raw text, one part per attachment
     * named by its uuid) or a plain JSON message. Idempotent on the message uuid.
     */
    private Map<String, Object> postMessage(String identity, byte[] body, String contentType) {
        Map<String, Object> message;
        String threadUuid = null;
        Map<String, String[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE)
                .matcher(contentType != null ? contentType : "");
        if (boundary.find()) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), boundary.group(1), parts);
            if (!parts.containsKey("message"))
                throw new HttpError(400, "Missing message part");
            message = asObject(Json.parse(utf8(latin1Bytes(parts.get("message")[2]))), "message");
            if (parts.containsKey("threadUuid"))
                threadUuid = utf8(latin1Bytes(parts.get("threadUuid")[2])).trim();
        } else {
            message = asObject(Json.parse(utf8(body)), "body");
            threadUuid = message.get("threadUuid") instanceof String ? (String) message.get("threadUuid") : null;
        }
        if (!(message.get("uuid") instanceof String) || ((String) message.get("uuid")).isEmpty())
            throw new HttpError(400, "Message without uuid");
        String uuid = (String) message.get("uuid");
        if (message.containsKey("sender") && !"user".equals(message.get("sender")))
            throw new HttpError(400, "A user can only send sender \"user\"");
        if (!mActive || findMessage(uuid) != null)
            return counts(identity, obj("active", mActive));
        List<String> fileIds = new ArrayList<>();
        for (Object entry : asList(message.getOrDefault("attachments", new ArrayList<>()), "attachments")) {
            Object attachmentUuid = asObject(entry, "attachment").get("uuid");
            String[] part = parts.get(attachmentUuid);
            String fileId = part != null ? storeFile(identity, (String) attachmentUuid, latin1Bytes(part[2]), part[1],
                    part[0] != null ? part[0] : (String) attachmentUuid) : uploadedFileId(identity, attachmentUuid);
            if (fileId == null)
                throw new HttpError(400, "No data for attachment " + attachmentUuid);
            fileIds.add(fileId);
        }
        ChatThread thread = threadFor(identity, threadUuid == null || threadUuid.isEmpty() ? null : threadUuid);
        StoredMessage m = addMessage(identity, uuid, "user", thread);
        copyKeys(message, m.mFields, "text", "text_as_i18n_key", "location", "structured_content", "context",
                "structured_reply_uuid", "in_reply_to_uuid");
        Object userName = mJwtUserNames.containsKey(identity) ? mJwtUserNames.get(identity)
                : mRegistrations.getOrDefault(identity, Map.of()).get("userName");
        m.mFields.put("userName", userName != null ? userName.toString() : "");
        m.mAttachments.addAll(fileIds);
        m.mRead = true;
        return counts(identity, obj("active", mActive));
    }

    /** Marks the listed messages read, and in their threads every one dated up to lastReadMessageDate. */
    private Map<String, Object> markMessages(String identity, byte[] body) {
        Map<String, Object> request = asObject(Json.parse(utf8(body)), "body");
        Object lastDate = request.get("lastReadMessageDate");
        long lastRead = lastDate instanceof Number ? ((Number) lastDate).longValue() : Long.MIN_VALUE;
        List<Object> threadUuids = new ArrayList<>();
        for (Object uuid : asList(request.getOrDefault("readMessageUUIDs", new ArrayList<>()), "readMessageUUIDs")) {
            StoredMessage m = findMessage(uuid);
            if (m != null && m.mOwner.equals(identity)) {
                m.mRead = true;
                threadUuids.add(m.mFields.get("threadUuid"));
            }
        }
        for (StoredMessage m : mMessages)
            if (m.mOwner.equals(identity) && threadUuids.contains(m.mFields.get("threadUuid")) && date(m) <= lastRead)
                m.mRead = true;
        return counts(identity, obj());
    }

    /** Threads of identity, most recently active first. */
    private Map<String, Object> threads(String identity) {
        List<Object> list = new ArrayList<>();
        for (ChatThread t : mThreads.values().stream().filter(t -> t.mOwner.equals(identity))
                .sorted(Comparator.comparingLong((ChatThread t) -> t.mLastSeq).reversed()).collect(Collectors.toList())) {
            StoredMessage last = null;
            for (StoredMessage m : mMessages)
                if (t.mUuid.equals(m.mFields.get("threadUuid"))) last = m;
            Map<String, Object> o = obj("uuid", t.mUuid);
            if (last != null)
                o.put("last_message", obj("sender", last.mFields.get("sender"), "text", last.mFields.get("text")));
            o.putAll(obj("last_message_at", last != null ? last.mFields.get("date") : t.mCreatedAt, "closed", t.mClosed,
                    "agent", obj("name", t.mAgentName), "unread_count", unread(identity, t.mUuid)));
            list.add(o);
        }
        return obj("threads", list);
    }

    /**
     * The agent's side. Body: {"userId"|"installationId", "threadUuid"?, "sender"?: "agent"|"system",
     * "userName"?, "text"?, "structured_content"?, "structured_attachments"?, "attachments"?,
     * "agentName"?, "closeThread"?}. An attachment object either has
     * "data" (base64 bytes, stored here; "uuid", "contentType", "filename" optional) or is passed
     * through as given (then "contentType" is required). Answers the stored message (or, with no
     * content, {"threadUuid"}) plus "threadClosed".
     */
    private Map<String, Object> agent(Map<String, Object> request, String base) {
        Object identity = request.get("userId") != null ? request.get("userId") : request.get("installationId");
        if (identity == null || identity.toString().isEmpty())
            throw new HttpError(400, "userId or installationId required");
        String owner = identity.toString();
        String sender = String.valueOf(request.getOrDefault("sender", "agent"));
        if (!sender.equals("agent") && !sender.equals("system"))
            throw new HttpError(400, "sender must be agent or system");
        boolean hasContent = request.get("text") != null || request.get("structured_content") != null
                || request.get("attachments") != null;
        boolean close = Boolean.TRUE.equals(request.get("closeThread"));
        if (!hasContent && !close && request.get("agentName") == null)
            throw new HttpError(400, "Nothing to post: give text, structured_content, attachments or closeThread");
        Object threadUuid = request.get("threadUuid");
        ChatThread thread = threadFor(owner, threadUuid != null ? threadUuid.toString() : null);
        if (request.get("agentName") != null)
            thread.mAgentName = request.get("agentName").toString();
        else if (sender.equals("agent") && request.get("userName") instanceof String)
            thread.mAgentName = (String) request.get("userName");
        Map<String, Object> o = obj("threadUuid", thread.mUuid);
        if (hasContent) {
            StoredMessage m = addMessage(owner, UUID.randomUUID().toString(), sender, thread);
            copyKeys(request, m.mFields, "text", "structured_content");
            Object userName = request.get("userName");
            m.mFields.put("userName", userName != null ? userName.toString() : sender.equals("agent") ? thread.mAgentName : "");
            for (Object entry : asList(request.getOrDefault("attachments", new ArrayList<>()), "attachments"))
                m.mAttachments.add(agentAttachment(owner, entry));
            if (request.get("structured_attachments") != null) {
                m.mStructuredAttachments = new ArrayList<>();
                for (Object entry : asList(request.get("structured_attachments"), "structured_attachments"))
                    m.mStructuredAttachments.add(agentAttachment(owner, entry));
            }
            o = render(m, base);
        }
        thread.mClosed |= close;
        o.put("threadClosed", thread.mClosed);
        return o;
    }

    private Object agentAttachment(String owner, Object entry) {
        Map<String, Object> a = asObject(entry, "attachment");
        if (!(a.get("data") instanceof String)) {
            if (!(a.get("contentType") instanceof String))
                throw new HttpError(400, "An attachment without data needs contentType");
            return a;
        }
        byte[] data = base64(((String) a.get("data")).replaceAll("\\s", ""));
        String uuid = a.get("uuid") != null ? a.get("uuid").toString() : UUID.randomUUID().toString();
        return storeFile(owner, uuid, data, (String) a.get("contentType"),
                a.get("filename") != null ? a.get("filename").toString() : uuid);
    }

    /** The given thread (created when unknown), else the identity's latest open one, else a new one. */
    private ChatThread threadFor(String identity, String threadUuid) {
        ChatThread thread = threadUuid != null ? mThreads.get(threadUuid) : latestThread(identity, true);
        if (thread != null && !thread.mOwner.equals(identity))
            throw new HttpError(404, "Unknown thread " + threadUuid);
        if (thread == null) {
            thread = new ChatThread();
            thread.mUuid = threadUuid != null ? threadUuid : UUID.randomUUID().toString();
            thread.mOwner = identity;
            thread.mCreatedAt = nowSeconds();
            thread.mLastSeq = ++mSeq;
            mThreads.put(thread.mUuid, thread);
        }
        return thread;
    }

    private ChatThread latestThread(String identity, boolean openOnly) {
        return mThreads.values().stream().filter(t -> t.mOwner.equals(identity) && !(openOnly && t.mClosed))
                .max(Comparator.comparingLong(t -> t.mLastSeq)).orElse(null);
    }

    private StoredMessage findMessage(Object uuid) {
        return mMessages.stream().filter(m -> m.mFields.get("uuid").equals(uuid)).findFirst().orElse(null);
    }

    /** Stores a new message dated now; callers fill in the rest. */
    private StoredMessage addMessage(String owner, String uuid, String sender, ChatThread thread) {
        StoredMessage m = new StoredMessage();
        m.mOwner = owner;
        m.mFields.putAll(obj("uuid", uuid, "sender", sender, "date", nowSeconds(), "threadUuid", thread.mUuid));
        m.mSeq = ++mSeq;
        thread.mLastSeq = m.mSeq;
        mMessages.add(m);
        return m;
    }

    /** Stores bytes; the type their header tells wins over the given one (which may be "null"). */
    private String storeFile(String owner, String attachmentUuid, byte[] data, String contentType, String filename) {
        StoredFile f = new StoredFile();
        f.mId = UUID.randomUUID().toString();
        f.mOwner = owner;
        f.mBytes = data;
        String sniffed = sniffContentType(data);
        f.mMeta = obj("uuid", attachmentUuid, "contentType", sniffed != null ? sniffed
                : contentType != null && contentType.contains("/") ? contentType : "application/octet-stream",
                "filename", filename, "length", data.length);
        if (imageSize(data) != null)
            f.mMeta.put("imageSize", imageSize(data));
        mFiles.put(f.mId, f);
        return f.mId;
    }

    private String uploadedFileId(String owner, Object attachmentUuid) {
        return mFiles.values().stream().filter(f -> f.mOwner.equals(owner) && f.mMeta.get("uuid").equals(attachmentUuid))
                .map(f -> f.mId).findFirst().orElse(null);
    }

    private Map<String, Object> render(StoredMessage m, String base) {
        Map<String, Object> o = new LinkedHashMap<>(m.mFields);
        o.put("attachments", renderAttachments(m.mAttachments, base));
        if (m.mStructuredAttachments != null)
            o.put("structured_attachments", renderAttachments(m.mStructuredAttachments, base));
        return o;
    }

    private List<Object> renderAttachments(List<Object> attachments, String base) {
        return attachments.stream().map(a -> renderAttachment(a, base)).collect(Collectors.toList());
    }

    /** A stored file becomes an Attachment object whose URLs point at this server. */
    private Object renderAttachment(Object attachment, String base) {
        if (!(attachment instanceof String))
            return attachment;
        StoredFile f = mFiles.get(attachment);
        Map<String, Object> o = new LinkedHashMap<>(f.mMeta);
        o.put("dataURL", base + FILES + f.mId);
        if (f.mMeta.get("contentType").toString().startsWith("image/"))
            o.put("previewURL", base + FILES + f.mId);
        return o;
    }

    private static void copyKeys(Map<String, Object> from, Map<String, Object> to, String... keys) {
        for (String key : keys)
            if (from.get(key) != null) to.put(key, from.get(key));
    }

    private static long nowSeconds() { return System.currentTimeMillis() / 1000; }

    /**
     * Fills parts: name -> {filename, content type, data}, with the body as ISO-8859-1 text so
     * bytes map one to one. Each part's data ends at the CRLF before the next delimiter.
     */
    private static void parseMultipart(String body, String boundary, Map<String, String[]> parts) {
        String[] chunks = ("\r\n" + body).split(Pattern.quote("\r\n--" + boundary), -1);
        if (chunks.length < 3 || !chunks[chunks.length - 1].startsWith("--"))
            throw new HttpError(400, "Multipart body without its closing boundary");
        for (int i = 1; i < chunks.length - 1; i++) {
            int headersEnd = chunks[i].indexOf("\r\n\r\n");
            if (headersEnd < 0)
                throw new HttpError(400, "Multipart part without headers");
            String headers = chunks[i].substring(0, headersEnd);
            String name = find(headers, "[;:]\\s*name=\"([^\"]*)\"");
            if (name != null)
                parts.put(name, new String[] {find(headers, "[;:]\\s*filename=\"([^\"]*)\""),
                        find(headers, "(?i)content-type:\\s*([^\\r\\n]*)"), chunks[i].substring(headersEnd + 4)});
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static byte[] latin1Bytes(String text) { return text.getBytes(StandardCharsets.ISO_8859_1); }

    private static String sniffContentType(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00ff\u00d8")) return "image/jpeg";
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("%PDF")) return "application/pdf";
        return null;
    }

    /** [width, height] from a PNG, GIF or JPEG header, else null. */
    private static List<Integer> imageSize(byte[] b) {
        String type = String.valueOf(sniffContentType(b));
        if (type.equals("image/png") && b.length >= 24)
            return List.of(u16(b, 16) << 16 | u16(b, 18), u16(b, 20) << 16 | u16(b, 22));
        if (type.equals("image/gif") && b.length >= 10)
            return List.of((b[6] & 0xFF) | (b[7] & 0xFF) << 8, (b[8] & 0xFF) | (b[9] & 0xFF) << 8);
        for (int i = 2; type.equals("image/jpeg") && i + 9 < b.length && (b[i] & 0xFF) == 0xFF; ) {
            int marker = b[i + 1] & 0xFF;
            if (marker == 0xFF)
                i++;
            else if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8))
                i += 2;
            else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                return List.of(u16(b, i + 7), u16(b, i + 5));
            else
                i += 2 + u16(b, i + 2);
        }
        return null;
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    /** Query values are %-decoded; '+' stays (the SDK does not URL-encode, a JWT may hold '+'). */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(eq < 0 ? pair : pair.substring(0, eq), URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** base64url (or standard) alphabet, padding optional. */
    private static byte[] base64(String s) {
        return Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_'));
    }

    private static String utf8(byte[] data) { return new String(data, StandardCharsets.UTF_8); }

    /** HMAC-SHA256 of data keyed by key, or plain SHA-256 when key is null. */
    private static byte[] digest(byte[] key, byte[] data) {
        try {
            if (key == null)
                return MessageDigest.getInstance("SHA-256").digest(data);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An ordered JSON object from key, value pairs. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object value, String what) {
        if (!(value instanceof Map))
            throw new HttpError(400, what + " must be a JSON object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value, String what) {
        if (!(value instanceof List))
            throw new HttpError(400, what + " must be a JSON array");
        return (List<Object>) value;
    }

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private static final Pattern SCALAR = Pattern.compile("(true|false|null)|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            if (json.peek() != 0)
                throw json.error("trailing characters");
            return value;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Bad JSON: " + what + " at " + mPos);
        }

        /** The next non-blank character (not consumed), 0 at the end. */
        private char peek() {
            while (mPos < mText.length() && " \t\r\n".indexOf(mText.charAt(mPos)) >= 0)
                mPos++;
            return mPos < mText.length() ? mText.charAt(mPos) : 0;
        }

        private void take(char c) {
            if (peek() != c)
                throw error("expected '" + c + "'");
            mPos++;
        }

        private Object value() {
            char c = peek();
            if (c == '"')
                return string();
            if (c == '{' || c == '[') {
                mPos++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                if (peek() != (c == '{' ? '}' : ']')) {
                    do {
                        if (c == '[') {
                            list.add(value());
                        } else {
                            if (peek() != '"')
                                throw error("expected a key");
                            String key = string();
                            take(':');
                            map.put(key, value());
                        }
                    } while (peek() == ',' && ++mPos > 0);
                }
                take(c == '{' ? '}' : ']');
                return c == '{' ? map : list;
            }
            Matcher m = SCALAR.matcher(mText).region(mPos, mText.length());
            if (!m.lookingAt())
                throw error("unexpected input");
            mPos = m.end();
            if (m.group(1) != null)
                return m.group(1).equals("null") ? null : Boolean.valueOf(m.group(1));
            if (m.group(3) == null && m.group(4) == null && m.group().length() < 19)
                return Long.parseLong(m.group());
            return Double.parseDouble(m.group());
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (mPos++; mPos < mText.length(); mPos++) {
                char c = mText.charAt(mPos);
                if (c == '"') {
                    mPos++;
                    return sb.toString();
                } else if (c < 0x20) {
                    throw error("control character in a string");
                } else if (c != '\\') {
                    sb.append(c);
                } else if (mText.startsWith("u", ++mPos) && mPos + 5 <= mText.length()
                        && mText.substring(mPos + 1, mPos + 5).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(mText.substring(mPos + 1, mPos + 5), 16));
                    mPos += 4;
                } else if (mPos < mText.length() && "\"\\/bfnrt".indexOf(mText.charAt(mPos)) >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(mText.charAt(mPos))));
                } else {
                    throw error("bad escape");
                }
            }
            throw error("unterminated string");
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringJoiner joiner = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                    joiner.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                return joiner.toString();
            } else if (value instanceof List) {
                StringJoiner joiner = new StringJoiner(",", "[", "]");
                for (Object item : (List<?>) value)
                    joiner.add(write(item));
                return joiner.toString();
            } else if (!(value instanceof String)) {
                return String.valueOf(value);
            }
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray())
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return sb.append('"').toString();
        }
    }
}
