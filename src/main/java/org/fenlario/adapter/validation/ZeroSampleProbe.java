/*
 * Command-line probe that finds a VM's volume through a JSON REST API, has the API export that
 * volume over NBD, reads fixed-size samples at several offsets, and reports whether every sampled
 * byte is zero. main drives the steps in a fixed order: native NBD setup, then session (reused or
 * obtained by login), then VM and volume queries, then export, then reads through NbdSession, and
 * finally an unexport in a finally block. The client keeps the session UUID as shared state and
 * sends it as an Authorization header on every later request. The static JSON helpers look up
 * response fields by name anywhere in a response, so callers do not depend on the exact nesting.
 * The result is printed as pretty JSON, and the run ends in an exception if any sample holds a
 * non-zero byte.
 */
package org.fenlario.adapter.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fenlario.adapter.config.NbdNativeBootstrap;
import org.fenlario.adapter.utils.nbd.NbdSession;

public class ZeroSampleProbe {
    /**
     * One Jackson mapper serves main's output, the client's request and response bodies, and
     * findField's parsing of JSON held inside string values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Runs the probe once, and any failure ends the run with an exception. When only the zero
     * check fails, the full summary is still printed before the exception is thrown.
     */
    public static void main(String[] args) throws Exception {
        ProbeConfig config = ProbeConfig.parseArgs(args);
        // Help returns before any native or network work, and parseArgs skips the --vm-uuid
        // requirement in that case.
        if (config.showHelp) {
            ProbeConfig.printUsage();
            return;
        }

        // Native NBD setup comes before login and export, so if it throws, nothing has been
        // exported yet and nothing needs undoing.
        new NbdNativeBootstrap().init();

        ZStackClient client = new ZStackClient(config.apiUrl, config.requestTimeoutMs, config.verbose);
        String sessionUuid = config.sessionUuid;
        // An existing session UUID takes priority, and the password is needed only when no session
        // was given.
        if (isBlank(sessionUuid)) {
            if (isBlank(config.password)) {
                throw new IllegalArgumentException("--password is required when --session-uuid is absent");
            }
            sessionUuid = client.logInByAccount(config.accountName, config.password);
        }
        // The session must be set before any query, because sendRequest adds the Authorization
        // header only when sessionUuid is non-blank.
        client.setSessionUuid(sessionUuid);

        VmInfo vm = client.queryVm(config.vmUuid);
        if (vm == null) {
            throw new IOException("VM not found: " + config.vmUuid);
        }

        // An explicit --volume-uuid wins over the VM's root volume. rootVolumeUuid is "" when the
        // response lacks it, which leads to the error below.
        String volumeUuid = !isBlank(config.volumeUuid) ? config.volumeUuid : vm.rootVolumeUuid;
        if (isBlank(volumeUuid)) {
            throw new IOException("No volume UUID resolved from VM " + config.vmUuid + "; use --volume-uuid");
        }

        VolumeInfo volume = client.queryVolume(volumeUuid);
        if (volume == null) {
            throw new IOException("Volume not found: " + volumeUuid);
        }
        // A missing size reads as 0 through asLong and fails here, because parseArgs has already
        // forced the sample size to be positive.
        if (volume.size < config.sampleSizeBytes) {
            throw new IOException("Volume size " + volume.size + " is smaller than sample size " + config.sampleSizeBytes);
        }

        // The default offsets for a 1,048,576-byte volume with 4096-byte samples are 0, 524288 and
        // 1044480. For a volume of exactly 4096 bytes, all three clamp to 0 and collapse to [0].
        List<Long> sampleOffsets = config.normalizeOffsets(volume.size);
        // force is always true here. The returned map is the first volumeInfos entry and must
        // carry nbdServer, nbdPort and scratchNodeName for buildNbdUri.
        Map<String, Object> volumeInfo = client.exportVolume(config.vmUuid, volumeUuid, true);
        String nbdUri = buildNbdUri(volumeInfo);
        List<Map<String, Object>> sampleResults = new ArrayList<Map<String, Object>>();
        boolean allZero = true;

        // The nested try blocks fix the cleanup order: the NBD session closes first and the export
        // is removed second, even when a read throws. If the NbdSession constructor throws, only
        // the unexport runs. A failure inside exportVolume itself happens before this try, so no
        // unexport is attempted.
        try {
            NbdSession nbdSession = new NbdSession(nbdUri, config.nbdOperationTimeoutMs);
            try {
                // Every offset is read even after a non-zero sample, so the report lists all
                // samples. allZero can only move from true to false.
                for (Long offset : sampleOffsets) {
                    byte[] payload = nbdSession.readRange(offset, config.sampleSizeBytes);
                    SampleResult sample = SampleResult.fromPayload(offset, payload);
                    sampleResults.add(sample.toMap());
                    if (!sample.allZero) {
                        allZero = false;
                    }
                }
            } finally {
                nbdSession.close();
            }
        } finally {
            client.unexportVolume(config.vmUuid, volumeUuid);
        }

        // A LinkedHashMap keeps the keys in this insertion order in the printed JSON.
        LinkedHashMap<String, Object> summary = new LinkedHashMap<String, Object>();
        summary.put("apiUrl", config.apiUrl);
        summary.put("sessionUuid", sessionUuid);
        summary.put("vmUuid", vm.uuid);
        summary.put("vmState", vm.state);
        summary.put("volumeUuid", volume.uuid);
        summary.put("volumeSize", volume.size);
        summary.put("volumeActualSize", volume.actualSize);
        summary.put("nbdUri", nbdUri);
        summary.put("sampleSizeBytes", config.sampleSizeBytes);
        summary.put("sampleOffsets", sampleOffsets);
        summary.put("samples", sampleResults);
        summary.put("allSamplesZero", allZero);

        // The summary is printed before the zero check, so the sample details are still available
        // when the run fails.
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(summary));
        if (!allZero) {
            throw new IOException("NBD aio read completed but at least one sampled block is not all zero");
        }
    }

    private static String buildNbdUri(Map<String, Object> volumeInfo) throws IOException {
        String nbdServer = toText(volumeInfo.get("nbdServer"));
        String nbdPort = toText(volumeInfo.get("nbdPort"));
        String scratchNodeName = toText(volumeInfo.get("scratchNodeName"));
        if (isBlank(nbdServer) || isBlank(nbdPort) || isBlank(scratchNodeName)) {
            throw new IOException("export NBD result missing nbdServer/nbdPort/scratchNodeName: " + volumeInfo);
        }
        return "nbd://" + nbdServer + ":" + nbdPort + "/" + scratchNodeName;
    }

    private static String toText(Object value) {
        // Mapping null to "" lets buildNbdUri treat absent and empty keys the same way through
        // isBlank.
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Parsed command-line settings and their defaults. normalizeOffsets needs the volume size, so
     * main calls it only after queryVolume.
     */
    private static final class ProbeConfig {
        private String apiUrl = "http://127.0.0.1:8080/zstack";
        private String accountName = "admin";
        private String password;
        private String sessionUuid;
        private String vmUuid;
        private String volumeUuid;
        private int sampleSizeBytes = 4096;
        /**
         * Each --read-offset appends one entry, so the option can be repeated and its order is
         * kept.
         */
        private final List<Long> readOffsets = new ArrayList<Long>();
        private int requestTimeoutMs = 600000;
        private long nbdOperationTimeoutMs = 300000L;
        private boolean verbose;
        private boolean showHelp;

        /**
         * Accepts both "--name value" and "--name=value" forms, while --help and -h take no value.
         * For example, --read-offset=4096 becomes the name --read-offset with the value 4096. Bad
         * numbers throw NumberFormatException, and --verbose is true only for the text "true",
         * ignoring case.
         */
        private static ProbeConfig parseArgs(String[] args) {
            ProbeConfig config = new ProbeConfig();
            for (int index = 0; index < args.length; index++) {
                String arg = args[index];
                if ("--help".equals(arg) || "-h".equals(arg)) {
                    config.showHelp = true;
                    continue;
                }
                String value;
                // The split uses the first '=', so a value may itself contain '='. An argument not
                // starting with "--" takes the next argument as its value and then fails as
                // unknown.
                if (arg.startsWith("--") && arg.contains("=")) {
                    int split = arg.indexOf('=');
                    value = arg.substring(split + 1);
                    arg = arg.substring(0, split);
                } else {
                    if (index + 1 >= args.length) {
                        throw new IllegalArgumentException("Missing value for argument " + arg);
                    }
                    // The pre-increment consumes the value, so the loop does not treat it as a
                    // name.
                    value = args[++index];
                }
                if ("--api-url".equals(arg)) {
                    config.apiUrl = value;
                } else if ("--account-name".equals(arg)) {
                    config.accountName = value;
                } else if ("--password".equals(arg)) {
                    config.password = value;
                } else if ("--session-uuid".equals(arg)) {
                    config.sessionUuid = value;
                } else if ("--vm-uuid".equals(arg)) {
                    config.vmUuid = value;
                } else if ("--volume-uuid".equals(arg)) {
                    config.volumeUuid = value;
                } else if ("--sample-size-bytes".equals(arg)) {
                    config.sampleSizeBytes = Integer.parseInt(value);
                } else if ("--read-offset".equals(arg)) {
                    config.readOffsets.add(Long.parseLong(value));
                } else if ("--request-timeout-ms".equals(arg)) {
                    config.requestTimeoutMs = Integer.parseInt(value);
                } else if ("--nbd-operation-timeout-ms".equals(arg)) {
                    config.nbdOperationTimeoutMs = Long.parseLong(value);
                } else if ("--verbose".equals(arg)) {
                    config.verbose = Boolean.parseBoolean(value);
                } else {
                    throw new IllegalArgumentException("Unknown argument: " + arg);
                }
            }

            // Checks run after the whole loop, so the order of arguments does not matter. The
            // required --vm-uuid check is the only one that --help bypasses.
            if (!config.showHelp && isBlank(config.vmUuid)) {
                throw new IllegalArgumentException("--vm-uuid is required");
            }
            if (config.sampleSizeBytes <= 0) {
                throw new IllegalArgumentException("--sample-size-bytes must be positive");
            }
            if (config.requestTimeoutMs <= 0) {
                throw new IllegalArgumentException("--request-timeout-ms must be positive");
            }
            if (config.nbdOperationTimeoutMs <= 0) {
                throw new IllegalArgumentException("--nbd-operation-timeout-ms must be positive");
            }
            return config;
        }

        // Explicit offsets are clamped into range; otherwise samples the start, middle and end of the volume.
        private List<Long> normalizeOffsets(long volumeSize) {
            // Explicit offsets keep their given order and any duplicates. Only the default set is
            // deduplicated, through the LinkedHashSet below.
            if (!readOffsets.isEmpty()) {
                List<Long> normalized = new ArrayList<Long>();
                for (Long readOffset : readOffsets) {
                    normalized.add(clampOffset(readOffset, volumeSize, sampleSizeBytes));
                }
                return normalized;
            }
            LinkedHashSet<Long> offsets = new LinkedHashSet<Long>();
            offsets.add(0L);
            offsets.add(clampOffset(volumeSize / 2, volumeSize, sampleSizeBytes));
            offsets.add(clampOffset(volumeSize - sampleSizeBytes, volumeSize, sampleSizeBytes));
            return new ArrayList<Long>(offsets);
        }

        /**
         * maxOffset is the last start position where a full sample still fits. For a 10000-byte
         * volume with 4096-byte samples it is 5904, so 8000 becomes 5904 and -5 becomes 0.
         * Math.max keeps maxOffset at 0 when the volume is smaller than one sample.
         */
        private static long clampOffset(long offset, long volumeSize, int sampleSizeBytes) {
            long maxOffset = Math.max(0L, volumeSize - sampleSizeBytes);
            if (offset < 0L) {
                return 0L;
            }
            return offset > maxOffset ? maxOffset : offset;
        }

        private static void printUsage() {
            System.out.println("Usage: java ... org.fenlario.adapter.validation.NbdAioReadValidation \\");
            System.out.println("  --api-url http://172.26.214.199:8080/zstack \\");
            System.out.println("  --account-name admin --password password \\");
            System.out.println("  --vm-uuid a03147b7ce2b482f896d8ccd2319fb67 [--volume-uuid <uuid>]");
            System.out.println();
            System.out.println("Options:");
            System.out.println("  --session-uuid <uuid>             Reuse an existing session UUID");
            System.out.println("  --sample-size-bytes <n>           Bytes per read sample, default 4096");
            System.out.println("  --read-offset <n>                 Repeatable explicit read offset");
            System.out.println("  --request-timeout-ms <n>          REST request/job timeout, default 600000");
            System.out.println("  --nbd-operation-timeout-ms <n>    NbdSession operation timeout, default 300000");
            System.out.println("  --verbose <true|false>            Print HTTP requests and responses");
        }
    }

    /**
     * VM fields as read by queryVm, where any missing field is "".
     */
    private static final class VmInfo {
        private final String uuid;
        private final String state;
        private final String rootVolumeUuid;

        private VmInfo(String uuid, String state, String rootVolumeUuid) {
            this.uuid = uuid;
            this.state = state;
            this.rootVolumeUuid = rootVolumeUuid;
        }
    }

    /**
     * Volume sizes as read by queryVolume, where any missing size is 0.
     */
    private static final class VolumeInfo {
        private final String uuid;
        private final long size;
        private final long actualSize;

        private VolumeInfo(String uuid, long size, long actualSize) {
            this.uuid = uuid;
            this.size = size;
            this.actualSize = actualSize;
        }
    }

    /**
     * Result of one sample read. When every byte is zero, firstNonZeroIndex and firstNonZeroValue
     * are -1.
     */
    private static final class SampleResult {
        private final long offset;
        private final int length;
        private final boolean allZero;
        private final int firstNonZeroIndex;
        private final int firstNonZeroValue;

        private SampleResult(long offset, int length, boolean allZero, int firstNonZeroIndex, int firstNonZeroValue) {
            this.offset = offset;
            this.length = length;
            this.allZero = allZero;
            this.firstNonZeroIndex = firstNonZeroIndex;
            this.firstNonZeroValue = firstNonZeroValue;
        }

        /**
         * Stops at the first non-zero byte. & 0xFF turns the signed byte into 0..255, so the byte
         * -16 becomes 240 and toMap prints it as 0xf0. An empty payload counts as all zero.
         */
        private static SampleResult fromPayload(long offset, byte[] payload) {
            for (int index = 0; index < payload.length; index++) {
                if (payload[index] != 0) {
                    return new SampleResult(offset, payload.length, false, index, payload[index] & 0xFF);
                }
            }
            return new SampleResult(offset, payload.length, true, -1, -1);
        }

        private Map<String, Object> toMap() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("offset", offset);
            result.put("length", length);
            result.put("allZero", allZero);
            // The first non-zero index and value are reported only for samples that contain one.
            if (!allZero) {
                result.put("firstNonZeroIndex", firstNonZeroIndex);
                result.put("firstNonZeroValue", String.format(Locale.ROOT, "0x%02x", firstNonZeroValue));
            }
            return result;
        }
    }

    /**
     * Minimal HTTP client built on HttpURLConnection. Every call passes through sendRequest, API
     * calls add invokeApi's error checks, and export and unexport also wait through waitForJob.
     */
    private static final class ZStackClient {
        private final String apiUrl;
        private final int requestTimeoutMs;
        private final boolean verbose;
        private String sessionUuid;

        private ZStackClient(String apiUrl, int requestTimeoutMs, boolean verbose) {
            String normalized = apiUrl == null ? "" : apiUrl.trim();
            if (!normalized.endsWith("/zstack")) {
                normalized = normalized.endsWith("/") ? normalized + "zstack" : normalized + "/zstack";
            }
            this.apiUrl = normalized;
            this.requestTimeoutMs = requestTimeoutMs;
            this.verbose = verbose;
        }

        private void setSessionUuid(String sessionUuid) {
            this.sessionUuid = sessionUuid;
        }

        /**
         * Sends the account name with the password as a lowercase hex SHA-512 digest. The session
         * UUID comes from the first "inventory" field that findField reaches, at any depth.
         */
        private String logInByAccount(String accountName, String password) throws Exception {
            ObjectNode root = MAPPER.createObjectNode();
            ObjectNode login = root.putObject("logInByAccount");
            login.put("accountName", accountName);
            login.put("password", sha512Hex(password));
            JsonNode payload = invokeApi("PUT", "/v1/accounts/login", root);
            JsonNode inventory = getObject(payload, "inventory");
            if (inventory == null || isBlank(inventory.path("uuid").asText())) {
                throw new IOException("Login succeeded but no session UUID was returned: " + payload);
            }
            return inventory.path("uuid").asText();
        }

        private VmInfo queryVm(String vmUuid) throws Exception {
            // The UUID is URL-encoded for the q filter, only three fields are requested, and only
            // the first inventory entry is used.
            String path = "/v1/vm-instances?q=uuid=" + urlEncode(vmUuid) + "&fields=uuid,state,rootVolumeUuid";
            JsonNode payload = invokeApi("GET", path, null);
            JsonNode inventories = getArray(payload, "inventories");
            if (inventories == null || inventories.size() == 0) {
                return null;
            }
            JsonNode inventory = inventories.get(0);
            return new VmInfo(
                    inventory.path("uuid").asText(),
                    inventory.path("state").asText(),
                    inventory.path("rootVolumeUuid").asText()
            );
        }

        private VolumeInfo queryVolume(String volumeUuid) throws Exception {
            // Same query shape as queryVm. A size field that is missing or not numeric reads as 0
            // through asLong.
            String path = "/v1/volumes?q=uuid=" + urlEncode(volumeUuid) + "&fields=uuid,size,actualSize";
            JsonNode payload = invokeApi("GET", path, null);
            JsonNode inventories = getArray(payload, "inventories");
            if (inventories == null || inventories.size() == 0) {
                return null;
            }
            JsonNode inventory = inventories.get(0);
            return new VolumeInfo(
                    inventory.path("uuid").asText(),
                    inventory.path("size").asLong(),
                    inventory.path("actualSize").asLong()
            );
        }

        private Map<String, Object> exportVolume(String vmUuid, String volumeUuid, boolean force) throws Exception {
            ObjectNode params = MAPPER.createObjectNode();
            // The session is sent both in the body's params and in the Authorization header that
            // sendRequest adds.
            params.put("sessionId", sessionUuid);
            params.put("vmInstanceUuid", vmUuid);
            ArrayNode volumeUuids = params.putArray("volumeUuids");
            volumeUuids.add(volumeUuid);
            params.put("force", force);

            ObjectNode body = MAPPER.createObjectNode();
            body.set("params", params);
            JsonNode payload = invokeApi("POST", "/v1/cbt-task/exportvolume", body);
            // The result may come back directly or through an async job location, and waitForJob
            // handles both. volumeInfos is then found at any depth of the final payload.
            JsonNode completed = waitForJob(payload);
            JsonNode volumeInfos = getArray(completed, "volumeInfos");
            if (volumeInfos == null || volumeInfos.size() == 0) {
                throw new IOException("Export NBD completed but no volumeInfos were returned: " + completed);
            }
            // Converts the first volumeInfos entry into an ordered map, so buildNbdUri can read
            // plain values from it.
            return MAPPER.convertValue(volumeInfos.get(0),
                    MAPPER.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
        }

        /**
         * Same request shape as exportVolume without the force flag. The job result is discarded,
         * but a failed or timed-out job still throws from waitForJob.
         */
        private void unexportVolume(String vmUuid, String volumeUuid) throws Exception {
            ObjectNode params = MAPPER.createObjectNode();
            params.put("sessionId", sessionUuid);
            params.put("vmInstanceUuid", vmUuid);
            ArrayNode volumeUuids = params.putArray("volumeUuids");
            volumeUuids.add(volumeUuid);

            ObjectNode body = MAPPER.createObjectNode();
            body.set("params", params);
            JsonNode payload = invokeApi("POST", "/v1/cbt-task/unexportvolume", body);
            waitForJob(payload);
        }

        // Polls the async job location, if the response has one, until it completes or the timeout passes.
        private JsonNode waitForJob(JsonNode payload) throws Exception {
            // Only a textual location counts, and it may sit at any depth of the payload.
            JsonNode locationNode = getText(payload, "location");
            if (locationNode == null || isBlank(locationNode.asText())) {
                return payload;
            }
            String location = locationNode.asText();
            // sendRequest prepends apiUrl to a path, so an absolute location under apiUrl is cut
            // back to its path. Any other location is used unchanged, and sendRequest takes an
            // absolute one as it is.
            String path = location.startsWith(apiUrl) ? location.substring(apiUrl.length()) : location;
            // The whole wait shares one requestTimeoutMs budget. With the default of 600000 ms and
            // 2-second sleeps, this allows at most about 300 polls.
            long deadlineMs = System.currentTimeMillis() + requestTimeoutMs;
            while (System.currentTimeMillis() < deadlineMs) {
                HttpResult response = sendRequest("GET", path, null);
                // A 200 response ends the wait with that body. It comes straight from sendRequest,
                // so invokeApi's "error" check is not applied to it.
                if (response.statusCode == 200) {
                    return response.body;
                }
                // 202 and 503 mean "keep polling", and any other status fails at once.
                if (response.statusCode != 202 && response.statusCode != 503) {
                    throw new IOException("Job polling failed for " + path + ": HTTP " + response.statusCode + " " + response.text);
                }
                Thread.sleep(2000L);
            }
            throw new IOException("Timed out waiting for async job at " + path);
        }

        /**
         * Throws on HTTP 400 and above, and on a non-empty "error" object found anywhere in the
         * body, including inside JSON embedded in string values. Any other response body is
         * returned as is.
         */
        private JsonNode invokeApi(String method, String path, JsonNode body) throws Exception {
            HttpResult response = sendRequest(method, path, body);
            if (response.statusCode >= 400) {
                throw new IOException("HTTP " + response.statusCode + " for " + path + ": " + response.text);
            }
            JsonNode error = getObject(response.body, "error");
            if (error != null && !error.isMissingNode() && error.size() > 0) {
                throw new IOException("API error for " + path + ": " + error.toString());
            }
            return response.body;
        }

        private HttpResult sendRequest(String method, String path, JsonNode body) throws Exception {
            URL url = new URL(path.matches("(?i)https?://.*") ? path : apiUrl + path);
            if (verbose) {
                System.out.println("[http] " + method + " " + url.toString());
                if (body != null) {
                    System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(body));
                }
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // The same limit applies to connecting and to each read, so a single slow request can
            // take up to requestTimeoutMs.
            connection.setConnectTimeout(requestTimeoutMs);
            connection.setReadTimeout(requestTimeoutMs);
            connection.setRequestProperty("Accept", "application/json");
            if (!isBlank(sessionUuid)) {
                connection.setRequestProperty("Authorization", "OAuth " + sessionUuid);
            }
            if (body != null) {
                // The body is serialised once, so Content-Length matches the bytes actually
                // written.
                byte[] encoded = MAPPER.writeValueAsBytes(body);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Content-Length", String.valueOf(encoded.length));
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(encoded);
                } finally {
                    outputStream.close();
                }
            }

            int statusCode = connection.getResponseCode();
            // Error bodies for status 400 and above come from the error stream, which may be null
            // and then reads as "".
            InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = readStream(inputStream);
            // An empty body becomes an empty object, so field lookups return null instead of
            // failing. Non-JSON text makes readTree throw.
            JsonNode responseBody = isBlank(text) ? MAPPER.createObjectNode() : MAPPER.readTree(text);
            if (verbose) {
                System.out.println("[http-status] " + statusCode);
                System.out.println(text);
            }
            return new HttpResult(statusCode, responseBody, text);
        }

        /**
         * Reads the whole stream as UTF-8 in 4096-char chunks, then closes both the reader and the
         * stream.
         */
        private static String readStream(InputStream inputStream) throws IOException {
            if (inputStream == null) {
                return "";
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                try {
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) >= 0) {
                        builder.append(buffer, 0, read);
                    }
                    return builder.toString();
                } finally {
                    reader.close();
                }
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Keeps the raw text alongside the parsed body, because error messages and verbose output
     * quote the text.
     */
    private static final class HttpResult {
        private final int statusCode;
        private final JsonNode body;
        private final String text;

        private HttpResult(int statusCode, JsonNode body, String text) {
            this.statusCode = statusCode;
            this.body = body;
            this.text = text;
        }
    }

    /**
     * findField stops at the first field with the name, so a wrong-typed first match gives null
     * even if a later match has the right type. getArray and getText below behave the same way.
     */
    private static JsonNode getObject(JsonNode node, String fieldName) throws IOException {
        JsonNode found = findField(node, fieldName);
        return found != null && found.isObject() ? found : null;
    }

    private static JsonNode getArray(JsonNode node, String fieldName) throws IOException {
        JsonNode found = findField(node, fieldName);
        return found != null && found.isArray() ? found : null;
    }

    private static JsonNode getText(JsonNode node, String fieldName) throws IOException {
        JsonNode found = findField(node, fieldName);
        return found != null && found.isTextual() ? found : null;
    }

    // Depth-first search for the first field with the given name, also inside JSON embedded in string values.
    private static JsonNode findField(JsonNode node, String fieldName) throws IOException {
        // null, JSON null and missing nodes end the search for that branch.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        if (node.isObject()) {
            // A direct child is checked before any descent. In {"a":{"x":1},"x":2}, a search for x
            // returns 2.
            JsonNode direct = node.get(fieldName);
            if (direct != null) {
                return direct;
            }
            List<String> fieldNames = new ArrayList<String>();
            java.util.Iterator<String> names = node.fieldNames();
            while (names.hasNext()) {
                fieldNames.add(names.next());
            }
            for (String childName : fieldNames) {
                JsonNode child = node.get(childName);
                JsonNode found = findField(child, fieldName);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (node.isArray()) {
            for (JsonNode item : node) {
                JsonNode found = findField(item, fieldName);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // Only strings whose trimmed text starts with { or [ are parsed and searched. Such a
        // string that is not valid JSON makes readTree throw, and the exception escapes to the
        // caller.
        if (node.isTextual()) {
            String text = node.asText();
            if (looksLikeJson(text)) {
                return findField(MAPPER.readTree(text), fieldName);
            }
        }
        return null;
    }

    /**
     * Leading and trailing whitespace is ignored, and only the first character decides.
     */
    private static boolean looksLikeJson(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    /**
     * Digests the UTF-8 bytes into 64 bytes, which become 128 lowercase hex characters. main
     * ensures the password is non-blank before login calls this.
     */
    private static String sha512Hex(String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] hashed = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(hashed.length * 2);
        for (byte b : hashed) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Uses form encoding, so a space becomes '+'.
     */
    private static String urlEncode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
