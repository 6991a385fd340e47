/*
 * Runs a single HTTP GET or POST on the Apache HttpClient, built from a URL, query parameters,
 * headers and an optional string body set before execute. Results are not returned or thrown.
 * executeRequest stores them in statusCode, responseBody and errorMessage, and callers read the
 * body through getResponseBody. Each execute call creates its own client and closes it afterward.
 */
package msc.loctracker.fieldservice.android.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class RestClient {
    private static String logTag = "msc.loctracker.fieldservice.android.utils.p";
    private String url;
    private List<NameValuePair> queryParams;
    private List<NameValuePair> headers;
    /**
     * The constructor keeps this GET default when it is given a null method.
     */
    private HttpMethod method = HttpMethod.GET;
    private String body;
    private String responseBody;
    private int statusCode;
    private String errorMessage;
    /**
     * One value serves as both the connect timeout and the socket read timeout.
     */
    private int timeoutMillis = 60 * 1000;

    public static enum HttpMethod {
        POST, GET
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    public RestClient(String url, HttpMethod method, Integer timeout) {
        this.url = url;
        this.queryParams = new ArrayList<>();
        this.headers = new ArrayList<>();

        if (timeout != null)
            this.timeoutMillis = timeout;

        if (method != null)
            this.method = method;
    }

    /**
     * Nothing is returned; errorMessage is null after a 200 response and set after any failure.
     */
    public void execute() {
        switch (this.method) {
            case POST:
                this.executePost();
                break;
            case GET:
                this.executeGet();
                break;
        }
    }

    /**
     * The query string, which is empty when there are no parameters, is appended straight to url,
     * so url itself should not already contain a "?".
     */
    public void executeGet() {
        DefaultHttpClient aClient = null;
        try {
            String queryString = buildQueryString();
            System.out.println(url + queryString);
            HttpGet httpGet = new HttpGet(url + queryString);
            // A new client is created for every request and closed in finally.
            // AndroidHttpClient is gone from the SDK; the plain client with the same user agent.
            aClient = new DefaultHttpClient();
            HttpProtocolParams.setUserAgent(aClient.getParams(), "Android");
            HttpConnectionParams.setConnectionTimeout(aClient.getParams(), this.timeoutMillis); //Timeout Limit
            HttpConnectionParams.setSoTimeout(aClient.getParams(), this.timeoutMillis); //Timeout Limit

            for (NameValuePair header : this.headers) {
                httpGet.addHeader(header.getName(), header.getValue());
            }

            this.executeRequest(aClient, httpGet);
        } catch (Exception e) {
            Log.e(logTag, "exception in REST get", e);
            this.errorMessage = e.getMessage();
        } finally {
            if (aClient != null)
                aClient.close();
        }
    }

    public void executePost() {
        DefaultHttpClient aClient = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            aClient = new DefaultHttpClient();
            HttpProtocolParams.setUserAgent(aClient.getParams(), "Android");
            HttpConnectionParams.setConnectionTimeout(aClient.getParams(), this.timeoutMillis); //Timeout Limit
            HttpConnectionParams.setSoTimeout(aClient.getParams(), this.timeoutMillis); //Timeout Limit

            if (this.body != null) {
                // The body is encoded as UTF-8 and sent as text/plain unless a Content-Type header is added.
                StringEntity stringEntity = new StringEntity(this.body, "UTF-8");
                httpPost.setEntity(stringEntity);
            }

            for (NameValuePair header : this.headers) {
                httpPost.addHeader(header.getName(), header.getValue());
            }

            this.executeRequest(aClient, httpPost);
        } catch (Exception e) {
            Log.e(logTag, "exception in REST Post", e);
            this.errorMessage = e.getMessage();
        } finally {
            if (aClient != null)
                aClient.close();
        }
    }

    /**
     * Only status 200 reads the body. Any other status sets errorMessage to "invalid result code"
     * and leaves responseBody unchanged.
     */
    private void executeRequest(DefaultHttpClient aClient, HttpUriRequest req) {
        HttpResponse response;
        InputStream in = null;
        this.errorMessage = null;
        try {
            response = aClient.execute(req);
            if (response != null) {
                int result = response.getStatusLine().getStatusCode();
                this.statusCode = result;

                if (result == 200) {
                    Log.d(logTag, "REST pull response code: " + result);
                    // BufferedHttpEntity reads the whole response into memory before it is parsed.
                    BufferedHttpEntity responseEntity = new BufferedHttpEntity(response.getEntity());
                    in = responseEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a response of "a\nb" is stored as "ab".
                    // Bytes are decoded with the platform default charset.
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    this.responseBody = responseBuilder.toString();
                } else {
                    Log.e(logTag, "Resulting code not OK: " + result);
                    this.errorMessage = "invalid result code";
                }
            } else {
                Log.e(logTag, "Response is null");
                this.errorMessage = "null response";
            }
        } catch (IOException e) {
            Log.e(logTag, "Response error", e);
            this.errorMessage = e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(logTag, "input close error", e);
                }
            }
        }
    }

    /**
     * Parameters with a null name are skipped. A null value emits only the name. Values are
     * URL-encoded as UTF-8, but names are not.
     */
    private void buildQueryString(StringBuilder sb) throws UnsupportedEncodingException {
        if (!queryParams.isEmpty()) {
            sb.append("?");

            for (NameValuePair param : queryParams) {
                String paramName = null;

                if (param.getName() != null) {
                    paramName = param.getName();
                    if (param.getValue() != null) {
                        paramName = paramName + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                    }
                }

                if (paramName != null) {
                    // The builder already holds "?", so a length of 1 means no parameter has been
                    // written yet. Example: (a,"x y") then (b,null) gives "?a=x+y&b".
                    if (sb.length() > 1) {
                        sb.append("&" + paramName);
                    } else {
                        sb.append(paramName);
                    }
                }
            }
        }
    }

    public String buildQueryString() {
        StringBuilder sb = new StringBuilder("");

        try {
            this.buildQueryString(sb);
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch passes the checked exception on
            // without declaring it.
            throw RestClient.<RuntimeException>sneakyThrow(e);
        }

        return sb.toString();
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return this.url;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
