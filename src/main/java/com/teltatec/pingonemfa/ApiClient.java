/*
 * Sends signed requests to one region's service over HTTPS and hands back the status code with the
 * verified reply. Subclasses supply only the region and its Endpoints. buildUrl turns a request
 * into a URL. sendRequest signs the request as a JWT through JwtHelper, posts it and verifies the
 * JWT that comes back. sendAsync hands a request to a SingleRequestTask on a background executor,
 * sendBlocking calls sendRequest on the caller's thread and maps the result onto a TrustCallback,
 * and uploadLogs posts a log file as multipart form data to the logs path of the same base URL.
 * blockingPending is shared state: pairing requests set it, and device-posture requests are routed
 * by it.
 */
package com.teltatec.pingonemfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.appmattus.certificatetransparency.cache.AndroidDiskCache;
import org.jose4j.lang.JoseException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import com.appmattus.certificatetransparency.CTHostnameVerifierBuilder;

public abstract class ApiClient {
    public static final Logger LOG = LoggerFactory.getLogger(ApiClient.class);

    /**
     * Supplies baseUrl and region, which buildUrl uses to form every request URL.
     */
    public abstract Endpoints getEndpoints();

    public abstract Region getRegion();

    /**
     * Set to true by sendAsync when a PairingRequest goes out. While it is true,
     * DevicePostureRequests run on their own thread instead of queueing on dbUpdateExecutor. This
     * class only ever sets it to true.
     */
    public boolean blockingPending = false;

    /**
     * Has one worker thread, so requests that update the database on success run one at a time, in
     * the order they were submitted.
     */
    public final ExecutorService dbUpdateExecutor = Executors.newFixedThreadPool(1);
    public final ExecutorService secondaryExecutor = Executors.newFixedThreadPool(1);

    /**
     * Picks the base URL, adds the request's path and always appends the app's package name as a
     * query parameter. A null body targets the logs path. A UserActionRequest's postfix is already
     * a complete URL. Any other request's postfix is appended to the base. Example: base B with
     * postfix "/status" gives "B/status?packageName=<package>".
     */
    public final String buildUrl(Context context, BaseRequest body) {
        String url = null;
        Endpoints endpoints = getEndpoints();

        // A locally stored URL is only honoured in the test environment or the test app
        boolean useLocalUrl = false;
        if ("envProd".equals("envTest") ||
                context.getPackageName().equals("com.teltatec.p14c.test")) {
            useLocalUrl = true;
        }

        if (useLocalUrl) {
            SharedPreferences internalPrefs = context.getSharedPreferences("InternalPrefs", Context.MODE_PRIVATE);
            url = internalPrefs.getString("LOCAL_URL", null);
        }
        // Falls back to the region's baseUrl when no local URL applies or none was stored.
        if (url == null) {
            url = endpoints.baseUrl;
        }
        String resultUrl;
        if (body == null) {
            // Upload logs
            resultUrl = url.concat("/logs");
        } else if (body instanceof UserActionRequest) {
            // The postfix of a UserActionRequest is used as the whole URL, so the base is not
            // prepended here.
            LOG.info("flow=[HTTPS_COMMUNICATION] message=\"opening connection to {}\" region={}", body.getServicePostfix(), endpoints.region);
            resultUrl = body.getServicePostfix();
        } else {
            LOG.info("flow=[HTTPS_COMMUNICATION] message=\"Opening connection to {}\"", endpoints.baseUrl.concat(body.getServicePostfix()));
            resultUrl = url.concat(body.getServicePostfix());
        }
        String packageName = context.getPackageName();
        // Uri.Builder adds '?' or '&' as needed and encodes the value, so a postfix that already
        // carries a query keeps it.
        Uri uri = Uri.parse(resultUrl);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter("packageName", packageName);
        return uriBuilder.build().toString();
    }

    /**
     * Posts the request as a signed JWT and returns the status code with the verified reply. body
     * must be non-null because it is dereferenced for logging and signing. Only 200 and 201 take
     * the success branch. Any other status still has its error body verified, and a failed
     * verification is thrown to the caller instead of being returned.
     */
    public final Pair<Integer, String> sendRequest(Context context, BaseRequest body)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, JoseException, InvalidJwtException {
        DataOutputStream outputStream = null;
        // InputStream initialized to null so it can be closed in the finally block.
        InputStream inputStream = null;
        HttpsURLConnection urlConnection = null;
        String response;
        try {
            // Create URL
            String stringUrl = buildUrl(context, body);
            URL mUrl = new URL(stringUrl);
            // Create connection
            urlConnection = (HttpsURLConnection) mUrl.openConnection();
            // Allows 5 s to connect and 15 s per read. Either timeout reaches the caller as an
            // IOException.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestProperty("Accept", "application/jwt");
            urlConnection.setRequestProperty("Content-type", "application/jwt; charset=utf-8");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setDoOutput(true);
            // Chunked streaming sends the body in 4096-byte chunks, so its length is not needed up
            // front.
            urlConnection.setChunkedStreamingMode(4096);
            urlConnection.setRequestProperty("Connection", "close");

            // Builds a certificate-transparency hostname verifier around the connection's default
            // one. It caches log data on disk and reports through SctLogger.
            HostnameVerifier hostnameVerifier = urlConnection.getHostnameVerifier();
            CTHostnameVerifierBuilder v = new CTHostnameVerifierBuilder(hostnameVerifier).setDiskCache(new AndroidDiskCache(context)).setLogger(new SctLogger());

            // Must be set before connect(), because the handshake uses whichever verifier is
            // installed at that moment.
            urlConnection.setHostnameVerifier(v.build());
            urlConnection.connect();
            // Send request
            outputStream = new DataOutputStream(urlConnection.getOutputStream());
            LOG.info("URL={}, Request Params={}", urlConnection.getURL().toString(), body.toJsonString());

            // writeBytes keeps only the low byte of each char. That is enough here because a
            // compact JWT is plain ASCII.
            String rawRequest = JwtHelper.createJwt(context, body);
            LOG.debug("Raw request {} JWT={}", body.getRequestType(), rawRequest);
            outputStream.writeBytes(rawRequest);
            outputStream.flush();
            outputStream.close();

            // Get Response
            int responseCode = urlConnection.getResponseCode();
            if (urlConnection.getHeaderFields().containsKey("Correlation-Id")) {
                LOG.info("flow=[HTTPS_COMMUNICATION] message=\"Received response with Correlation-Id={}\" " +
                                "request={}", urlConnection.getHeaderField("Correlation-Id"),
                        body.getRequestType());
            }
            // In this branch the body is read from getInputStream. On any other status that call
            // would throw, so the error stream is used instead.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                LOG.info("flow=[HTTPS_COMMUNICATION] message=\"Successful status code={}, " +
                                "correlation-id={}\", request={}", urlConnection.getResponseCode(),
                        urlConnection.getHeaderField("Correlation-Id"), body.getRequestType());

                inputStream = urlConnection.getInputStream();

                // Accept-Encoding is set by hand, so the connection does not unzip on its own. The
                // reply is wrapped only when the server says it used gzip.
                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder jwtBuilder = new StringBuilder();
                String line;
                // readLine drops line terminators, so the lines are joined back into one JWT
                // string.
                while ((line = bufferedReader.readLine()) != null) {
                    jwtBuilder.append(line);
                }
                LOG.debug("flow=[HTTPS_COMMUNICATION], message=\"successful raw response={}\"",
                        jwtBuilder);
                // The reply is checked for this client's region. A check that fails throws, and no
                // pair is returned.
                response = JwtHelper.verifyJwt(context, jwtBuilder.toString(), getRegion());
                LOG.info("flow=[HTTPS_COMMUNICATION], message=\"successful dictionary " +
                        "response={} for request={} at region={}\"", response,
                        body.getRequestType(), getRegion().name());
                bufferedReader.close();
                inputStream.close();
            } else {
                LOG.error("flow=[HTTPS_COMMUNICATION], message=\"Bad status code={}, " +
                                "correlation-id={}\" request={}", urlConnection.getResponseCode(),
                        urlConnection.getHeaderField("Correlation-Id"), body.getRequestType());

                // Statuses of 400 and up offer their body only through getErrorStream.
                inputStream = urlConnection.getErrorStream();
                // A reply with no body (such as 204) has no error stream: only its status is reported.
                if (inputStream == null) {
                    return new Pair<>(responseCode, "");
                }

                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder jwtBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    jwtBuilder.append(line);
                }
                LOG.debug("flow=[HTTPS_COMMUNICATION], message=\"error raw" +
                        " response={}\"", jwtBuilder);
                // Error bodies go through the same verification, so an error body that fails it
                // ends in an exception rather than a returned status.
                response = JwtHelper.verifyJwt(context, jwtBuilder.toString(), getRegion());
                bufferedReader.close();
                inputStream.close();
            }

            return new Pair<>(responseCode, response);
        } finally {
            // Runs on every exit, including the early empty-body return and thrown exceptions, so
            // the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Fills a SingleRequestTask and picks its thread. A device-posture request sent while a
     * pairing is pending, or any request that does not update the database, gets a fresh
     * single-use thread. Database-updating requests queue on dbUpdateExecutor.
     */
    public final void sendAsync(Context context, BaseRequest requestBody, ResponseCallback callback) {
        if (requestBody instanceof PairingRequest) {
            // Remember that a pairing request has been triggered.
            blockingPending = true;
        }

        SingleRequestTask singleRequestTask = new SingleRequestTask(this);
        singleRequestTask.context = context;
        singleRequestTask.request = requestBody;
        singleRequestTask.callback = callback;

        LOG.info("flow=[HTTPS_COMMUNICATION] message=\"trigger asynchronous blocking request {}\"", requestBody.getRequestType());

        // A pending pairing keeps device-posture requests off the database queue, so they do not
        // wait behind earlier database updates.
        if (requestBody instanceof DevicePostureRequest && blockingPending) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(singleRequestTask);
            // shutdown still lets the already-submitted task finish, and then lets the single-use
            // thread end.
            executorService.shutdown();
        } else {
            if (requestBody.isDatabaseUpdatedOnSuccess()) {
                dbUpdateExecutor.execute(singleRequestTask);
            } else {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(singleRequestTask);
                executorService.shutdown();
            }
        }
    }

    /**
     * Does its network I/O on the calling thread. A 200 or 201 reaches onSuccess with the verified
     * reply. Any exception from sendRequest reaches onException. A 417 fires no callback at all.
     * Every other status reaches onError with the code and the error body.
     */
    public final void sendBlocking(final Context context, final TrustRequest requestBody, final TrustCallback callback) {
        LOG.info("flow=[HTTPS_COMMUNICATION] message=\"trigger blocking request {}\"", requestBody.getRequestType());
        try {
            Pair<Integer, String> response = sendRequest(context, requestBody);
            switch (response.first) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    callback.onSuccess(response.second);
                    break;
                case 417:
                    // Expectation failed: the response is not passed to the callback.
                    break;
                default:
                    callback.onError(response.first, response.second);
            }
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | IOException | JoseException | InvalidJwtException e) {
            LOG.error("flow=[HTTPS_COMMUNICATION] message=\"exception while running sync request {}\"", requestBody.getRequestType(), e);
            callback.onException(e);
        }
    }

    /**
     * Posts the log bytes as one multipart part and returns the status code with the status
     * message. On an IOException it reports to callback.onException and returns null. An
     * IOException raised while closing in finally still propagates.
     */
    public final Pair<Integer, String> uploadLogs(Context context, String jwtString, ByteArrayOutputStream byteArrayOutputStream, ResponseCallback callback) throws IOException {

        String boundary = "*****";
        String crlf = "\r\n";
        DataOutputStream outputStream = null;
        HttpsURLConnection urlConnection = null;
        // Create URL
        String stringUrl = buildUrl(context, null /*empty body*/);
        LOG.info("flow=[SEND_LOGS] message=\"opening connection to {}\"", stringUrl);
        try {
            URL mUrl = new URL(stringUrl);
            // Create connection
            urlConnection = (HttpsURLConnection) mUrl.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("content-type", "multipart/form-data; boundary=" + boundary);
            // The JWT travels in a header because the body carries only the log file.
            urlConnection.setRequestProperty("Ping-Mobile-Logs", jwtString);
            outputStream = new DataOutputStream(urlConnection.getOutputStream());

            // PrintWriter's autoflush acts only on println, printf and format, never on append, so
            // each group of appends is flushed by hand.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(
                    outputStream, StandardCharsets.UTF_8), true
            );

            // Add the file to messages body
            printWriter.append(crlf).append("--").append(boundary).append(crlf);
            printWriter.append("Content-Disposition: form-data; name=\"log-file\";" + " filename=\"" + "log-file" + "\"")
                    .append(crlf);
            printWriter.append("Content-Type: application/octed-stream").append(crlf);
            printWriter.append("Content-Transfer-Encoding: binary").append(crlf);
            printWriter.append(crlf);
            // This flush must come before writeTo. The bytes go straight to outputStream, so
            // header text still buffered in the writer would otherwise land after them.
            printWriter.flush();
            byteArrayOutputStream.writeTo(outputStream);
            outputStream.flush();

            printWriter.append(crlf);
            printWriter.flush();
            // The closing delimiter "--*****--" ends the multipart body. The CRLF written just
            // before it separates it from the file bytes.
            printWriter.append("--").append(boundary).append("--").append(crlf);
            printWriter.flush();
            outputStream.flush();
            outputStream.close();
            byteArrayOutputStream.close();

            // Reading header fields waits for the server's reply. The "sent" line below is logged
            // whatever status comes back, so the caller must check the returned code.
            if (urlConnection.getHeaderFields().containsKey("Correlation-Id")) {
                LOG.info("flow=[SEND_LOGS] Received response with Correlation-Id={}",
                        urlConnection.getHeaderField("Correlation-Id"));
            }
            LOG.info("flow=[SEND_LOGS] Log file was sent");
            return new Pair<>(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
        } catch (IOException ex) {
            LOG.error("flow=[SEND_LOGS] Error", ex);
            callback.onException(ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return null;
    }
}
