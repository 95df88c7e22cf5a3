/*
 * Sends one encrypted form POST to the app's web service off the main thread and hands the reply
 * to the service. Callers construct it with the service, add pairs with addParameter, then execute
 * it with the URL as the first argument. executeRequest rewrites the base URL and checks
 * connectivity, sendRequest encodes, encrypts and posts the parameters, and streamToString reads
 * the body. onPostExecute passes a non-empty body to HealthCenterService.handleResponse and
 * otherwise broadcasts the webserver error action.
 */
package com.talmeria.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Encryptor;
import com.myfitnesscompanion.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class WebServiceTask extends AsyncTask {

    final HealthCenterService service;
    /**
     * Only 1 (POST) is handled in sendRequest; any other value would leave the response null.
     */
    private int requestType = 1; // POST
    /**
     * Filled by addParameter before execute and read by sendRequest on the background thread;
     * duplicate keys are all kept.
     */
    private ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final void onPostExecute(Object response) {
        String result = (String) response;
        // Null (offline) and empty (failed send or unreadable body) both produce the error
        // broadcast.
        if ((result != null) && (result.length() > 0)) {
            HealthCenterService.handleResponse(service, result);
        } else {
            Intent webServerErrorIntent = new Intent("com.talmeria.webserver.error");
            service.sendBroadcast(webServerErrorIntent);
            if (AppConfig.debug) Log.d("MFC", "HealthCenterService:WebServiceTask: could not invoke webservice call");
        }
    }

    public WebServiceTask(HealthCenterService healthCenterService) {
        service = healthCenterService;
        requestType = 1; // POST
    }

    public final void addParameter(String key, String value) {
        parameters.add(new BasicNameValuePair(key, value));
    }

    private String executeRequest(String... params) {
        // Only the default base is swapped for the server URL saved in preferences, keeping the
        // rest of the path; with no saved value the URL is unchanged.
        String urlPath = params[0].replace("https://api.example/rest/app", service.getSharedPreferences("MyFitnessCompanionPrefs", 0).getString("com.talmeria.license.server.url", "https://api.example/rest/app"));
        // Starts empty, so a failed send or read returns an empty string rather than null.
        String result = "";

        if (!AppUtil.isConnectedToInternet(service.getApplicationContext())) {
            result = null;
        } else {
            HttpResponse response = sendRequest(urlPath);
            if (response != null) {
                try {
                    InputStream responseBodyStream = response.getEntity().getContent();
                    result = streamToString(responseBodyStream);
                    if (AppConfig.debug) Log.d("MFC", "HealthCenterService:WebServiceTask: Response: " + result);
                } catch (Exception e) {
                    service.tracker.send(MapBuilder.createException(new StandardExceptionParser(service, null).getDescription("HealthCenterService-WebServiceTask-doInBackground: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
                    Log.e("MFC", "HealthCenterService:WebServiceTask:doInBackground: " + e.getLocalizedMessage());
                }
            }
        }
        return result;
    }

    private HttpResponse sendRequest(String urlPath) {
        HttpResponse response = null;

        // Setup 30 second timeout
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Connecting may take up to 30000 ms and each socket read may wait up to 29000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 29000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        try {
            // URL encode parameters
            String parametersString = URLEncodedUtils.format(parameters, "utf-8");

            // Encrypt the encoded parameters
            Encryptor encryptor = new Encryptor(service.getString(R.string.please_wait_for_software));
            byte[] encryptedParam = encryptor.encrypt(parametersString);
            // NO_WRAP keeps the Base64 text on one line so it fits in a single form value.
            String encoded = Base64.encodeToString(encryptedParam, Base64.NO_WRAP);

            switch (requestType) {
                case 1: // POST
                    HttpPost post = new HttpPost(urlPath);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // The whole encrypted parameter set travels as the one field named payload.
                    nameValuePairs.add(new BasicNameValuePair("payload", encoded));
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = httpClient.execute(post);
                    break;
            }
        } catch (Exception e) {
            // Any failure while encoding, encrypting or posting is reported as non-fatal and
            // leaves the response null.
            service.tracker.send(MapBuilder.createException(new StandardExceptionParser(service, null).getDescription("HealthCenterService-WebServiceTask-doResponse: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
            Log.e("MFC", "HealthCenterService:WebServiceTask:doResponse: " + e.getLocalizedMessage());
        }
        return response;
    }

    /**
     * Joins lines without separators because readLine drops line endings, e.g. lines a and b give
     * ab; an IOException returns what was read so far.
     */
    private String streamToString(InputStream is) {
        String line;
        StringBuilder total = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            service.tracker.send(MapBuilder.createException(new StandardExceptionParser(service, null).getDescription("HealthCenterService-WebServiceTask-inputStreamToString: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
            Log.e("MFC", "HealthCenterService:WebServiceTask:inputStreamToString: " + e.getLocalizedMessage());
        }
        return total.toString();
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The cast needs the execute arguments to be a String[]; element 0 is the URL.
        return executeRequest((String[]) params);
    }

}
