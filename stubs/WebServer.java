/*
 * Stand-in for the customer's web site: an HTTP server on 127.0.0.1 that is the applet's code
 * base and upload receiver.
 * - Static files come from the site folder (properties and language files, the download list of
 *   Download.DataURL, the files to download), with "Range: bytes=N-" resume (206) and optional
 *   Basic authentication (Download.BasicAuth.*).
 * - Multipart uploads are parsed with commons-fileupload; each file is stored under the upload
 *   folder in the folder of its path field (PATH_FIELD, the page's
 *   Upload.HttpUpload.FieldName.FilePath) or at the S3 "key" field, else by its file name.
 * - HttpUploader's chunked upload (Upload.HttpUpload.ChunkedUpload.*): a request without
 *   "offset" asks where to resume and is answered <ok size="N"/>; a request with "offset" carries
 *   one chunk, written into the file at that offset.
 * - Any other request (test request, result URL, finish URL) is answered with responseStatus
 *   and responseBody.
 * Every request is recorded in requests. Tests can make the next requests fail with a status,
 * make static files ignore Range or come chunked,
 * and can require Basic or NTLM authentication for the uploads.
 * startHttps serves the same over HTTPS with a self-signed certificate (keytool, as FtpStandIn).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

public class WebServer {

    /** One request as it arrived, and the status it was answered with (-1: connection dropped). */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** Query string parameters {name, value}, decoded once. */
        public final List<String[]> params = new ArrayList<>();
        /** Form fields {name, value} of a multipart or urlencoded body, in order. */
        public final List<String[]> fields = new ArrayList<>();
        /** Files of a multipart body, and the chunk of a chunked upload request. */
        public final List<Upload> files = new ArrayList<>();
        public int status;

        Request(HttpExchange ex) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            headers.putAll(ex.getRequestHeaders());
            parseUrlEncoded(query, params);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The first body field of that name, else the first query parameter. */
        public String field(String name) {
            for (List<String[]> list : Arrays.asList(fields, params)) {
                for (String[] f : list) {
                    if (f[0].equals(name)) {
                        return f[1];
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method + " " + path + (query != null ? "?" + query : "") + " -> " + status);
            for (String[] f : fields) {
                sb.append(" ").append(f[0]).append("=").append(f[1]);
            }
            for (Upload u : files) {
                sb.append(" ").append(u);
            }
            return sb.toString();
        }
    }

    /** A received file (or chunk): form field, file name as sent, bytes received, where it was stored. */
    public static class Upload {
        public final String field;
        public final String name;
        public final long size;
        public final File stored;

        Upload(String field, String name, long size, File stored) {
            this.field = field;
            this.name = name;
            this.size = size;
            this.stored = stored;
        }

        @Override
        public String toString() {
            return field + ":" + name + "(" + size + ")->" + stored;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Status and body of the answer to uploads and other requests that are no static file. */
    public volatile int responseStatus = 200;
    public volatile String responseBody = "OK";
    /** Static files as a server without range support sends them: the Range header is ignored. */
    public volatile boolean ignoreRange;
    /** Static files as a script sends them: chunked, with no Content-Length. */
    public volatile boolean chunkedFiles;
    /** Name of the path field; #COUNTER# is the number in the file part's field name. */
    private static final String PATH_FIELD = "FilePath_#COUNTER#";
    /** Name of the chunk MD5 field (Upload.HttpUpload.FieldName.ChunkMD5); a mismatch is answered <badchecksum/>. */
    private static final String CHUNK_MD5_FIELD = "ChunkMD5";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File siteDir;
    private final File uploadDir;
    private final AtomicInteger failCount = new AtomicInteger();
    private volatile int failStatus = 500;
    private volatile String authScheme;
    private volatile String authUser;
    private volatile String authPassword;
    private volatile String downloadUser;
    private volatile String downloadPassword;
    private final byte[] ntlmChallenge = new byte[8];
    /** Bytes received so far of unfinished chunked uploads, by "fid|file". */
    private final Map<String, Long> partial = new ConcurrentHashMap<>();

    private WebServer(HttpServer server, File siteDir, File uploadDir) throws IOException {
        this.siteDir = siteDir.getCanonicalFile();
        this.uploadDir = uploadDir.getCanonicalFile();
        this.uploadDir.mkdirs();
        new SecureRandom().nextBytes(ntlmChallenge);
        this.server = server;
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static WebServer start(int port, File siteDir, File uploadDir) throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50), siteDir, uploadDir);
    }

    /** The same site over HTTPS, with a self-signed certificate for 127.0.0.1 made by the JDK's keytool. */
    public static WebServer startHttps(int port, File siteDir, File uploadDir) throws Exception {
        char[] password = "stubs-https".toCharArray();
        File keystore = FtpStandIn.selfSignedKeystore(Files.createTempDirectory("stubs-https").toFile(), "https", new String(password));
        keystore.deleteOnExit();
        keystore.getParentFile().deleteOnExit();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return start(server, siteDir, uploadDir);
    }

    private static WebServer start(HttpServer server, File siteDir, File uploadDir) throws IOException {
        WebServer web = new WebServer(server, siteDir, uploadDir);
        web.server.start();
        System.out.println("[web] " + web.baseUrl() + " site " + web.siteDir + " uploads " + web.uploadDir);
        return web;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort() + "/";
    }

    /** The next count requests (after authentication) are answered with status and "Error". */
    public void failNext(int count, int status) {
        failStatus = status;
        failCount.set(count);
    }

    /** Requests that are no static file (nor the site's folder) need Basic authentication. */
    public void requireBasicAuth(String user, String password) {
        authUser = user;
        authPassword = password;
        authScheme = "Basic";
    }

    /** Requests that are no static file need NTLM authentication (user name and password checked). */
    public void requireNtlmAuth(String user, String password) {
        authUser = user;
        authPassword = password;
        authScheme = "NTLM";
    }

    /** Static files need Basic authentication. */
    public void requireDownloadAuth(String user, String password) {
        downloadUser = user;
        downloadPassword = password;
    }

    public void noAuth() {
        authScheme = null;
        downloadUser = null;
    }

    /** Waits until a recorded request passes the test; null after millis. */
    public Request await(Predicate<Request> test, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (test.test(r)) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        try {
            File file = staticFile(r);
            if (!authorized(ex, r, file != null || r.path.equals("/"))) { // the site's folder is public
                return;
            }
            if (failCount.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                answer(ex, r, failStatus, "Error");
            } else if (file != null) {
                serveFile(ex, r, file);
            } else {
                receive(ex, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(ex, r, 500, String.valueOf(e));
        } finally {
            System.out.println("[web] " + r);
            synchronized (requests) {
                requests.add(r);
                requests.notifyAll();
            }
        }
    }

    private File staticFile(Request r) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return null;
        }
        File f = new File(siteDir, r.path).getCanonicalFile();
        return f.isFile() && f.toPath().startsWith(siteDir.toPath()) ? f : null;
    }

    private void serveFile(HttpExchange ex, Request r, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = r.header("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (!ignoreRange) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        if (!ignoreRange && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                answer(ex, r, 416, "");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        long count = to - from + 1;
        r.status = status;
        if (r.method.equals("HEAD")) {
            if (!chunkedFiles) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            }
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, chunkedFiles ? 0 : count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[65536];
                int read;
                while (count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0) {
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
        }
        ex.close();
    }

    /** Uploads, chunks and any other request: parse the body, store what came, answer. */
    private void receive(HttpExchange ex, Request r) throws Exception {
        String type = r.header("Content-Type");
        List<FileItem> items = new ArrayList<>();
        byte[] body = null;
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            FileUpload upload = new FileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding("UTF-8");
            for (FileItem item : upload.parseRequest(context(ex, type))) {
                if (item.isFormField()) {
                    r.fields.add(new String[] {item.getFieldName(), item.getString("UTF-8")});
                } else {
                    items.add(item);
                }
            }
        } else {
            body = ex.getRequestBody().readAllBytes();
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), r.fields);
            }
        }
        if (r.field("fid") != null && r.field("totalSize") != null && r.field("isMultiPart") != null) {
            if (!items.isEmpty()) {
                body = items.get(0).get();
            }
            answer(ex, r, 200, chunk(r, items.isEmpty() ? "" : items.get(0).getFieldName(), body));
            return;
        }
        for (FileItem item : items) {
            String name = item.getName();
            String rel = name;
            String key = r.field("key");
            Matcher counter = Pattern.compile("(\\d*)\\D*$").matcher(item.getFieldName());
            String pathValue = r.field(PATH_FIELD.replace("#COUNTER#", counter.find() ? counter.group(1) : ""));
            if (key != null) {
                rel = key.replace("${filename}", name);
            } else if (pathValue != null) {
                pathValue = pathValue.replace('\\', '/');
                rel = pathValue.substring(0, pathValue.lastIndexOf('/') + 1) + name;
            }
            File dest = resolve(rel);
            item.write(dest);
            r.files.add(new Upload(item.getFieldName(), name, item.getSize(), dest));
            item.delete();
        }
        String s3Status = r.field("success_action_status");
        answer(ex, r, s3Status != null ? Integer.parseInt(s3Status) : responseStatus, responseBody);
    }

    /**
     * One request of the chunked upload. Without "offset" it asks how many bytes of the file
     * (by fid and fileName) the server already holds; with it, data belongs at that offset.
     */
    private String chunk(Request r, String field, byte[] data) throws Exception {
        String name = r.field("fileName");
        if (!"true".equals(r.field("isMultiPart"))) {
            // in the query string the applet's own URL encoding comes on top of the query's
            name = URLDecoder.decode(name, "UTF-8");
        }
        if (r.field("isEmptyFolder") != null) {
            resolve(r.field("isEmptyFolder")).mkdirs();
        }
        File dest = resolve(name);
        String key = r.field("fid") + "|" + dest;
        String offset = r.field("offset");
        if (offset == null) {
            return "<javapowupload><ok size=\"" + partial.getOrDefault(key, 0L) + "\"/></javapowupload>";
        }
        String md5 = r.field(CHUNK_MD5_FIELD);
        if (md5 != null && !md5.equalsIgnoreCase(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)))) {
            return "<javapowupload><badchecksum/></javapowupload>";
        }
        String zipped = r.field("isZipped");
        if (zipped != null && !zipped.equals("false") && data.length > 0) {
            try (ArchiveInputStream<?> in = new ArchiveStreamFactory().createArchiveInputStream(new ByteArrayInputStream(data))) {
                in.getNextEntry();
                data = in.readAllBytes();
            }
        }
        long at = Long.parseLong(offset);
        try (RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
            if (at == 0) {
                out.setLength(0);
            }
            out.seek(at);
            out.write(data);
        }
        long have = at + data.length;
        if (have >= Long.parseLong(r.field("totalSize"))) {
            partial.remove(key);
        } else {
            partial.put(key, have);
        }
        r.files.add(new Upload(field, name, data.length, dest));
        return "<javapowupload><ok size=\"" + have + "\"/></javapowupload>";
    }

    /** A path below the upload folder (one that would leave it keeps only its last name), parents made. */
    private File resolve(String rel) {
        rel = rel.replace('\\', '/').replaceAll("^/+", "");
        Path p = uploadDir.toPath().resolve(rel).normalize();
        if (!p.startsWith(uploadDir.toPath())) {
            p = uploadDir.toPath().resolve(p.getFileName().toString());
        }
        p.toFile().getParentFile().mkdirs();
        return p.toFile();
    }

    /** Basic or NTLM (jcifs ntlmssp messages) for requests that are no static file, Basic for static files. */
    private boolean authorized(HttpExchange ex, Request r, boolean isStatic) throws IOException {
        String scheme = isStatic ? (downloadUser != null ? "Basic" : null) : authScheme;
        String user = isStatic ? downloadUser : authUser;
        String password = isStatic ? downloadPassword : authPassword;
        String auth = r.header("Authorization");
        if (scheme == null) {
            return true;
        }
        if (scheme.equals("Basic")) {
            if (auth != null && auth.startsWith("Basic ") && new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8).equals(user + ":" + password)) {
                return true;
            }
            return challenge(ex, r, "Basic realm=\"stubs\"");
        }
        if (auth != null && auth.startsWith("NTLM ")) {
            byte[] msg = Base64.getDecoder().decode(auth.substring(5).trim());
            if (msg.length > 8 && msg[8] == 1) {
                Type2Message type2 = new Type2Message(new Type1Message(msg), ntlmChallenge, null);
                return challenge(ex, r, "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
            }
            if (msg.length > 8 && msg[8] == 3) {
                Type3Message type3 = new Type3Message(msg);
                if (user.equals(type3.getUser()) && ntlmPasswordOk(type3, password)) {
                    return true;
                }
            }
        }
        return challenge(ex, r, "NTLM");
    }

    /** Compares the NT response with the one the password gives: NTLMv1, NTLM2 session or NTLMv2. */
    private boolean ntlmPasswordOk(Type3Message type3, String password) {
        try {
            byte[] nt = type3.getNTResponse();
            byte[] lm = type3.getLMResponse();
            if (nt == null) {
                return false;
            }
            if (nt.length == 24) {
                return Arrays.equals(nt, NtlmPasswordAuthentication.getNTLMResponse(password, ntlmChallenge))
                        || lm != null && lm.length >= 8 && Arrays.equals(nt, NtlmPasswordAuthentication.getNTLM2Response(
                                NtlmPasswordAuthentication.nTOWFv1(password), ntlmChallenge, Arrays.copyOf(lm, 8)));
            }
            Mac mac = Mac.getInstance("HmacMD5");
            String domain = type3.getDomain() != null ? type3.getDomain() : "";
            mac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2(domain, type3.getUser(), password), "HmacMD5"));
            mac.update(ntlmChallenge);
            mac.update(nt, 16, nt.length - 16);
            return Arrays.equals(mac.doFinal(), Arrays.copyOf(nt, 16));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean challenge(HttpExchange ex, Request r, String header) throws IOException {
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        ex.getResponseHeaders().set("WWW-Authenticate", header);
        answer(ex, r, 401, "Unauthorized");
        return false;
    }

    private static void answer(HttpExchange ex, Request r, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean empty = bytes.length == 0 || r.method.equals("HEAD") || status == 204 || status == 304;
        r.status = status;
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** The request as commons-fileupload reads it. */
    private static UploadContext context(HttpExchange ex, String type) {
        String header = ex.getRequestHeaders().getFirst("Content-Length");
        long length = header != null ? Long.parseLong(header.trim()) : -1;
        return new UploadContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return type;
            }

            public int getContentLength() {
                return (int) length;
            }

            public long contentLength() {
                return length;
            }

            public InputStream getInputStream() {
                return ex.getRequestBody();
            }
        };
    }

    private static void parseUrlEncoded(String text, List<String[]> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
    }
}
