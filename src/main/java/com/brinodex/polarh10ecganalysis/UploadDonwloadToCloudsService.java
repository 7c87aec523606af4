/*
 * Sends data to a remote server over HTTPS with OkHttp and gives back the server's reply. Each
 * public method builds its own client. The client checks certificates with the trust managers the
 * instance loads once from the platform trust store. It checks host names with the platform's
 * default verifier. Each method then POSTs a multipart form that always carries an apikey field.
 * requestSessionParameters turns a SessionParameters into XML and parses the XML reply.
 * postSessionParameters sends a string that is already serialized and returns the raw reply.
 * uploadAnnotatedFile also streams a file. No method throws: failures are logged and come back as
 * null or an empty string.
 */
package com.brinodex.polarh10ecganalysis;

import android.util.Log;

import com.zalletia.SessionParameters;
import com.zalletia.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class UploadDonwloadToCloudsService {

    /**
     * UploadAnnotatedFileTask writes uploadAnnotatedFile's reply here. No method of this class
     * reads or writes the field.
     */
    String uploadResult;
    public static final String TAG = UploadDonwloadToCloudsService.class.getName();
    // Create a trust manager that validates certificate chains against the platform trust store


    TrustManager[] trustManagers = defaultTrustManagers();

    /**
     * Gets trust managers from the factory's default algorithm. Calling init with a null KeyStore
     * makes the factory use the platform's default trust store. Every request method casts element
     * 0 to X509TrustManager, so the first entry must be one.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            // A checked security failure, such as a missing algorithm, is rethrown unchecked, so
            // it aborts creation of the service instance.
            throw new IllegalStateException(e);
        }
    }

    public UploadDonwloadToCloudsService() {}

    /**
     * Returns null when the status is not successful, when the body is empty, or on any exception.
     * It returns a parsed object only when a successful reply has a non-empty body.
     */
    public SessionParameters requestSessionParameters(String url, SessionParameters sessionParameters){
        XMLUtils<SessionParameters> xmlUtils = new XMLUtils();
        String sessionparameters = xmlUtils.writePlainObject(sessionParameters);
        SessionParameters sessionParametersResult = null;

        try {

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. The trust managers alone
            // decide which server certificates are accepted.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());


            // Create host name verifier
            HostnameVerifier hostnameVerifier = (hostname, session) -> isSessionHostTrusted(hostname,session);

            // A new client is built on every call: 60 s to connect and 180 s for each read. The
            // socket factory and the X509TrustManager passed with it come from the same array, so
            // they agree.
            OkHttpClient transport = new OkHttpClient.Builder()
                    .readTimeout(180, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .sslSocketFactory(sslContext.getSocketFactory(),(X509TrustManager) trustManagers[0])
                    .hostnameVerifier(hostnameVerifier)
                    .build();

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("apikey","YOUR_API_KEY")
                    .addFormDataPart("sessionparameters", sessionparameters)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .addHeader("Accept-Charset", "UTF-8")
                    .addHeader("User-Agent", "CodeJava")
                    .header("Cache-Control", "no-cache")
                    .build();

            // Declared outside the try so the finally block can close it. This frees the
            // connection even when reading the body throws.
            Response response = null;
            try
            {
                response = transport.newCall(request).execute();
                String result = "";
                if (response.isSuccessful()){
                    // string() reads the whole body into memory and decodes it. A body can be read
                    // only once, so the result is kept in a local.
                    result = response.body().string();
                    // An empty reply skips parsing, so the method returns null just as it does on
                    // failure.
                    if (result!=null && !result.equals("")){
                        sessionParametersResult = xmlUtils.readPlainObjectXml(result, SessionParameters.class);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                if (response!=null){
                    response.close();
                }
            }
        }catch(Exception e){
            Log.v(TAG, " Exception\r\n " +e.toString());
        }
        return sessionParametersResult;
    }

    /**
     * Hands the check to HttpsURLConnection's default verifier, so host names are matched the same
     * way as for a plain platform HTTPS connection.
     */
    private static boolean isSessionHostTrusted(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Sends a parameters string that is already serialized and returns the raw response body. It
     * returns "" for null input, for a status that is not successful, or for any error, so a
     * caller cannot tell a failure from an empty reply.
     */
    public String postSessionParameters(String sessionparameters,String url){
        String Result = "";
        if (sessionparameters!=null) {
            try {

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());

                // Create host name verifier
             HostnameVerifier hostnameVerifier = (hostname, session) -> isStatusHostTrusted(hostname,session);

                OkHttpClient transport = new OkHttpClient.Builder()
                        .readTimeout(180, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
                        .hostnameVerifier(hostnameVerifier)
                        .build();

                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("apikey", "YOUR_API_KEY")
                        .addFormDataPart("sessionparameters", sessionparameters)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .addHeader("Accept-Charset", "UTF-8")
                        .addHeader("User-Agent", "CodeJava")
                        .header("Cache-Control", "no-cache")
                        .build();

                Response response = null;
                try {
                    response = transport.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Result = response.body().string();
                    }
                } catch (OutOfMemoryError e) { // Out of memory
                    e.printStackTrace();
                    Log.v(TAG, " Exception: OutOfMemoryError\r\n " + e.toString());
                    System.gc();
                    Runtime.getRuntime().gc();
                } catch (Exception e) {
                    Log.v(TAG, " Exception: SubscriptionsStatusSyncOkhttp3\r\n " + e.toString());
                } finally{
                    if (response!=null) {
                        response.close();
                    }
                }
            } catch (Exception e) {
                Log.v(TAG, " Exception: SubscriptionsStatusSyncOkhttp3\r\n " + e.toString());
            }
        }
        return Result;
    }

     /**
      * Does the same check as isSessionHostTrusted, for the status-posting request.
      */
     private static boolean isStatusHostTrusted(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Returns a body that streams the file into the request instead of loading it whole.
     * contentLength and writeTo each read the file's size or contents when called, so the file
     * must not change between the two during an upload.
     */
    private RequestBody buildFileRequestBody(File file){
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long uploaded = 0;
                // try-with-resources closes the file source even when writing to the network fails
                // partway through.
                try (Source source = Okio.source(file)) {
                    long read;
                    // Each pass moves up to 8192 bytes into the sink's buffer, and read returns -1
                    // at end of file. The flush sends those bytes on, so the buffer holds at most
                    // one chunk and not the whole file.
                    while ((read = source.read(sink.buffer(), 8192L)) != -1) {
                        uploaded += read;
                        long progress = 100L * uploaded / file.length();
                        sink.flush();
                    }
                }
            }

            @Override
            public long contentLength() {
                return file.length();
            }};
    }

    /**
     * A null filePath skips the request and returns "". A path to a missing file still builds the
     * request; opening it fails inside writeTo during execute, and the inner catch logs it.
     */
    public String uploadAnnotatedFile(String filePath, String ecgAnnotations, String sessionparameters,String url){
        String Result = "";
        try
        {
        File mFile = null;
        if (filePath!=null){
            mFile = new File(filePath);
        }
        if (mFile!=null) {
                // Install the trust manager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new java.security.SecureRandom());

                // Create host name verifier
                HostnameVerifier hostnameVerifier = (hostname, session) -> isUploadHostTrusted(hostname,session);

                OkHttpClient transport = new OkHttpClient.Builder()
                        .readTimeout(180, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
                        .hostnameVerifier(hostnameVerifier)
                        .build();

                RequestBody requestBody = buildFileRequestBody(mFile);

                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("apikey", "YOUR_API_KEY")
                        .addFormDataPart("sessionparameters",sessionparameters)
                        .addFormDataPart("ecgannotations", ecgAnnotations)
                        .addFormDataPart("file", mFile.getName(), requestBody)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .addHeader("Accept-Charset", "UTF-8")
                        .addHeader("User-Agent", "CodeJava")
                        .header("Cache-Control", "no-cache")
                        .build();

                Response response = null;
                try
                {
                    response = transport.newCall(request).execute();
                    if (response.isSuccessful()){
                        // Only a successful status fills Result. Any other status, or any failure,
                        // returns "".
                        Result = response.body().string();
                    }
                }
                catch(Exception e){
                    Log.v(TAG, " Exception: UploadResultToCloudSync\r\n " +e.toString());
                }
                finally{
                    if (response!=null) {
                        response.close();
                    }
                }
            }
        }catch(Exception e){
            Log.v(TAG, " Exception: UploadResultToCloudSync\r\n " +e.toString());
        }
        return Result;
    }

    /**
     * Does the same host-name check as the other two verifiers, for the upload request.
     */
    private static boolean isUploadHostTrusted(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
