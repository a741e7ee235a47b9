/*
 * Wraps a remote REST API for an Android app: each public call builds form parameters or a JSON
 * body, signs and sends it with OAuth 1.0 through sendRequest, and parses the reply text with Gson
 * into model objects. sendRequest is the one path to the network. It reads the consumer key,
 * secret, access URL and user token from the shared static Properties, maps HTTP 501 and 401
 * replies to update and relogin exceptions plus listener callbacks, and turns other non-200
 * replies into exceptions. login stores the token pair in those Properties and logout removes it;
 * both may persist them to a private app file through updatePropStore. getReadings and
 * getAllAppliances also merge or filter the parsed data before returning it.
 */
package com.selvevo.shared.communication;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.selvevo.shared.R;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.model.Alert;
import com.selvevo.shared.model.AlertList;
import com.selvevo.shared.model.AlertStatus;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.ApplianceList;
import com.selvevo.shared.model.AppliancePowerState;
import com.selvevo.shared.model.AppliancePowerStateList;
import com.selvevo.shared.model.Commissioning.CheckThermostatJoinedResponse;
import com.selvevo.shared.model.Commissioning.DefaultModletResponse;
import com.selvevo.shared.model.Commissioning.StartThermSearchResponse;
import com.selvevo.shared.model.Commissioning.UpdateDefaultModletRequest;
import com.selvevo.shared.model.CountrySelectionEnum;
import com.selvevo.shared.model.DemandResponseSettings;
import com.selvevo.shared.model.MobileRegAddressList;
import com.selvevo.shared.model.MobileRegistrationUserResponse;
import com.selvevo.shared.model.Modlet;
import com.selvevo.shared.model.ModletList;
import com.selvevo.shared.model.NewUserObject;
import com.selvevo.shared.model.Plan;
import com.selvevo.shared.model.PlanList;
import com.selvevo.shared.model.Reading;
import com.selvevo.shared.model.ReadingData;
import com.selvevo.shared.model.ReadingDataList;
import com.selvevo.shared.model.ReadingList;
import com.selvevo.shared.model.ReloginRequiredException;
import com.selvevo.shared.model.SavingsSummary;
import com.selvevo.shared.model.StateProvince;
import com.selvevo.shared.model.TargetTemperatureInfo;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.model.ThermostatList;
import com.selvevo.shared.model.SelveVoClientListener;
import com.selvevo.shared.model.TzResponse;
import com.selvevo.shared.model.UpdateRequiredException;
import com.selvevo.shared.model._2048.GamePrizeObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.OAuthResponseMessage;
import net.oauth.client.httpclient4.HttpClient4;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

/**
 * An instance holds the context, the listener and the HTTP clients of its latest request. The
 * token Properties and apiBaseURL are static, so a second instance replaces the Properties the
 * first one reads, and login changes the base URL for all instances.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class SelveVoClient {
    // Log tag used only by logThermostat.
    static final String THERMOSTAT_LOG_TAG = "THERMOSTAT";

    // Fourteen digits running from year to second, used by timeToPrimarySelveVoFormatUTC for the
    // reading range sent to the server.
    public static final String PRIMARY_DATE_FORMAT_PATTERN = "yyyyMMddHHmmss";
    public static final String SECONDARY_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    // Property keys. The consumer key, secret and access URL are set by every constructor call,
    // the token keys are written by login and removed by logout, and cur_usr is read by
    // getUsername.
    private static final String PROP_CONSUMER_KEY = "consumerKey";
    private static final String PROP_CONSUMER_SECRET = "consumerSecret";
    public static final String PROP_ACCESS_URL = "accessUrl";
    private static final String PROP_CURRENT_USER = "cur_usr";
    private static final String PROP_OAUTH_TOKEN = "oauth_token";
    private static final String PROP_OAUTH_TOKEN_SECRET = "oauth_token_secret";
    // Static, so every instance shares it; each constructor replaces it with a freshly loaded one.
    public static Properties properties;
    // Prefix for every API URL except the login URL, which comes from the access URL property;
    // login reassigns it after a successful sign-in.
    public static String apiBaseURL = ProjectSettings.SERVER_URL_2012;

    // Sent as the apiversion parameter on every request.
    private static final String API_VER = "1.0";

    // Paths appended to apiBaseURL; the matching ids parameter carries either a comma-joined id
    // list or the word all.
    private static final String UP_MODLET = "/modlet/retrieve";
    private static final String UP_APPLIANCE = "/appliance/retrieve";
    private static final String UP_THERMOSTAT = "/thermostat/retrieve";

    private static final String PROP_API_VER = "apiversion";
    private static final String P_MODLET_IDS = "modlet_ids";
    private static final String P_APPLIANCE_IDS = "appliance_ids";
    private static final String P_THERMOSTAT_IDS = "thermostat_ids";

    private Context context;
    private SelveVoClientListener listener = null;
    // Set by the first 401 that triggers a relogin, so later 401s throw without notifying the
    // listener again; only login clears it.
    private boolean isReloginRequired;
    // Both hold the clients built by the most recent sendRequest; release shuts down the
    // connection manager of httpClient.
    private HttpClient4 oAuthHttp4BasedClient;
    private DefaultHttpClient httpClient;
    private String userAgentString;
    // Name of the private app file the Properties are loaded from and saved to.
    private String userPropertyFileStore;
    // False until setSaveProps(true) is called, so by default tokens are kept only in memory.
    private boolean saveProps;
    // Timeout override passed to sendRequest by the reachability and join checks in place of the
    // project default.
    private final int CHECK_CONNECTION_TIMEOUT = 5000;

    // Loads any saved properties first, then sets the consumer key, secret and access URL. The
    // values passed here therefore always win over stored ones, while a saved token carries over
    // from the file.
    public SelveVoClient(Context context, String oauthConsumerKey, String oauthConsumerSecret, String oauthAccessURL, String userPropertyFileStore) {
        properties = new Properties();
        try {
            // On the first run the file does not exist, openFileInput throws FileNotFoundException
            // (an IOException), and the client starts with empty properties.
            FileInputStream propInput = context.openFileInput(userPropertyFileStore);
            properties.load(propInput);
        } catch (IOException e) {
            //do nothing.
        }
        properties.setProperty(PROP_CONSUMER_KEY, oauthConsumerKey);
        properties.setProperty(PROP_CONSUMER_SECRET, oauthConsumerSecret);
        properties.setProperty(PROP_ACCESS_URL, oauthAccessURL);

        this.userPropertyFileStore = userPropertyFileStore;
        this.context = context;

        // The agent string needs package information; if that lookup throws, the plain system
        // agent is used so requests still carry one.
        try {
            userAgentString = calculateUserAgentString();
        } catch (Exception e) {
            userAgentString = System.getProperty("http.agent");
        }
    }

    // Returns a new default Gson for each parse; calls that need custom adapters, like
    // getStateDropdownList, build their own.
    private static Gson createGSON() {
        return new Gson();
    }

    // Formats in UTC whatever the calendar's own zone, so a local midnight comes out shifted by
    // the device's offset from UTC.
    public static String timeToPrimarySelveVoFormatUTC(Calendar cal) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(PRIMARY_DATE_FORMAT_PATTERN);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(cal.getTime());
    }

    // Unlike isLoggedIn, which checks only the token key, this also requires the secret and treats
    // null properties as having no token.
    public boolean noToken() {
        return properties == null || properties.get(PROP_OAUTH_TOKEN) == null || properties.get(PROP_OAUTH_TOKEN_SECRET) == null;
    }

    // Joins package name, versionName and the system agent with slashes; for package pkg at
    // version 2.1 the result is pkg/2.1/ followed by the http.agent value.
    private String calculateUserAgentString() throws Exception {
        // Get App Internal Name
        ApplicationInfo ai = context.getApplicationInfo();

        //Get Version Number
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String appVersion = pInfo.versionName;

        String appName = ai.packageName;

        return appName + "/" + appVersion + "/" + System.getProperty("http.agent");
    }

    // Builds a fresh accessor from the current properties on each call, so a changed access URL or
    // consumer pair takes effect on the next request; the request-token and authorize URLs are
    // left null.
    private OAuthAccessor createOAuthAccessor() {
        OAuthServiceProvider provider = new OAuthServiceProvider(null, null, properties.getProperty(PROP_ACCESS_URL));
        OAuthConsumer consumer = new OAuthConsumer(null, properties.getProperty(PROP_CONSUMER_KEY), properties.getProperty(PROP_CONSUMER_SECRET), provider);
        return new OAuthAccessor(consumer);
    }

    private void updatePropStore() throws IOException {
        // Writes only when a file name was given and setSaveProps(true) was called; otherwise the
        // token lives only in memory. MODE_PRIVATE replaces the file.
        if (userPropertyFileStore != null && saveProps) {
            FileOutputStream propOutput = context.openFileOutput(userPropertyFileStore, Context.MODE_PRIVATE);
            properties.store(propOutput, null);
        }
    }


    // Adds apiversion plus every entry of requestProperties as OAuth parameters, signs them with
    // the stored token, sends them through a new HTTP client and returns the reply only if the
    // status checks below let it through. Keys and values must be Strings or the casts fail. A
    // non-null timeoutOverride replaces both the connect and read timeouts, and a non-null
    // contentType is added to the client's HTTP parameters.
    private OAuthMessage sendRequest(Map requestProperties, String url, String method, String body, String contentType, Integer timeoutOverride) throws Exception {

        ArrayList<Map.Entry> params = new ArrayList<Map.Entry>();
        params.add(new OAuth.Parameter(PROP_API_VER, API_VER));

        if (requestProperties != null)
            for (Object entry : requestProperties.entrySet()) {
                Map.Entry p = (Map.Entry) entry;
                params.add(new OAuth.Parameter((String) p.getKey(), (String) p.getValue()));
            }

        OAuthAccessor accessor = createOAuthAccessor();
        // Before login both are null, so the request is signed with the consumer credentials
        // alone, as when login posts the user's credentials.
        accessor.accessToken = properties.getProperty(PROP_OAUTH_TOKEN);
        accessor.tokenSecret = properties.getProperty(PROP_OAUTH_TOKEN_SECRET);
        // Each HttpClient4 gets connections of its own, which release() can shut down.
        final DefaultHttpClient callsHttpClient = httpClient = new DefaultHttpClient();
        // The field may already hold another thread's client, so this call's own one is handed on.
        OAuthClient client = new OAuthClient(oAuthHttp4BasedClient = new HttpClient4(server -> callsHttpClient));
        client.getHttpParameters().put("connectTimeout", timeoutOverride != null ? timeoutOverride : ProjectSettings.DEFAULT_CONNECTION_TIMEOUT);
        client.getHttpParameters().put("readTimeout", timeoutOverride != null ? timeoutOverride : ProjectSettings.DEFAULT_CONNECTION_TIMEOUT);
        client.getHttpParameters().put("http.useragent", userAgentString);
        if (contentType != null) {
            client.getHttpParameters().put("Content-Type", contentType);
        }

        OAuthMessage mess;
        try {
            // blocking call, waits for the response
            ByteArrayInputStream bodyStream = body != null ? new ByteArrayInputStream(body.getBytes()) : null;
            // ParameterStyle.BODY asks the OAuth library to place the signed parameters in the
            // request body.
            mess = client.access(accessor.newRequestMessage(method, url, params, bodyStream), ParameterStyle.BODY);

        } catch (Throwable th) {
            System.out.println("oAuth exception: " + th.getMessage());
            throw new Exception(context.getString(R.string.net_conn_err));
        }


        // 501 is the server's signal that the app must be updated: the listener is told first,
        // then the caller gets UpdateRequiredException.
        if (getStatusCode(mess) == HttpURLConnection.HTTP_NOT_IMPLEMENTED) { //needs update
            if (listener != null) {
                listener.notifyUpdateRequired();
            }
            throw new UpdateRequiredException();
        } else if (getStatusCode(mess) == HttpURLConnection.HTTP_UNAUTHORIZED && listener != null) { //needs relogin
            synchronized (this) {
                // The first 401 from any URL other than the login URL logs out, notifies the
                // listener and throws. A 401 from the login URL itself passes through and is
                // returned, which is how login sees wrong credentials and returns false.
                if (!isReloginRequired && !url.equals(properties.getProperty(PROP_ACCESS_URL))) {
                    isReloginRequired = true;
                    logout(); //will not call this method so further we can send message reliably.
                    String reason = "Error: " + getStatusCode(mess) + "; Method: " + method + "; Url: " + url;
                    try {
                        // The server's body replaces the composed reason when it can be read; if
                        // reading fails, the composed reason stays.
                        reason = mess.readBodyAsString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.notifyReloginRequired(reason);
                    throw new ReloginRequiredException();
                } else if (isReloginRequired)
                    throw new ReloginRequiredException();
            }
        } else if (getStatusCode(mess) != HttpURLConnection.HTTP_OK) {
            // Prefers the server's own error text. An empty or missing body gets the localized
            // bad-response message with the numeric status appended, e.g. a 404 ends with the
            // response-code label followed by 404.
            String messError = mess.readBodyAsString();
            String message;
            if (messError == null || Objects.equals(messError, "")) {
                message = context.getString(R.string.bad_server_response) + "\n" + context.getString(R.string.resp_code) + " " + getStatusCode(mess);
            } else {
                message = messError;
            }
            throw new Exception(message);
        }

        return mess;
    }

    // Casts to OAuthResponseMessage to reach the raw HTTP response and its status code; the result
    // is read again at each comparison.
    private static int getStatusCode(OAuthMessage mess) throws IOException {
        return ((OAuthResponseMessage) mess).getHttpResponse().getStatusCode();
    }

    public SelveVoClientListener getListener() {
        return listener;
    }

    public void setListener(SelveVoClientListener listener) {
        this.listener = listener;
    }

    public void setSaveProps(boolean saveProps) {
        this.saveProps = saveProps;
    }

    // True as soon as a token is stored, even if its secret is missing. Synchronized with logout,
    // so it waits while a logout is removing the pair.
    public synchronized boolean isLoggedIn() {
        return properties.containsKey(PROP_OAUTH_TOKEN);
    }

    // Still returns the last user after logout, because logout removes only the token pair.
    public String getUsername() {
        return properties.getProperty(PROP_CURRENT_USER);
    }


    /**
     * Calls Mobile Registration API to check a pre-registration key for the given e-mail
     */
    public MobileRegistrationUserResponse crossCheckPreRegKey(String email, String preRegKey) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("email", email);
        paramProperties.setProperty("preRegKey", preRegKey);
        // The two values travel as signed form fields. The JSON reply is parsed straight into
        // MobileRegistrationUserResponse, and Gson gives null for an empty body.
        OAuthMessage mobileRegUserResponse = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/crosscheckpreregkey", "POST", null, null, null);
        String resp = mobileRegUserResponse.readBodyAsString();
        return createGSON().fromJson(resp, MobileRegistrationUserResponse.class);
    }

    /**
     * Calls Mobile Registration API to check a full registration key
     */
    public MobileRegistrationUserResponse crossCheckFullRegKey(String fullRegKey) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("fullRegKey", fullRegKey);
        OAuthMessage mobileRegUserResponse = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/crosscheckfullregkey", "POST", null, null, null);
        String resp = mobileRegUserResponse.readBodyAsString();
        return createGSON().fromJson(resp, MobileRegistrationUserResponse.class);
    }

    // Returns the server's boolean as parsed by Gson: true or false map directly, and an empty
    // body gives null.
    public Boolean getShowCompanyName(String key) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("fullRegKey", key);
        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/checkshowcompanyname", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Boolean.class);
    }

    public Boolean checkIsWifi() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/wificommissioning/checkiswifi", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Boolean.class);
    }

    // Unboxes the parsed Integer, so an empty body, which Gson parses to null, ends in a
    // NullPointerException here.
    public int getZigbeeModletCount() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/wificommissioning/getzigbeemodletcount", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Integer.class);
    }

    public int getWifiModletCount() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/wificommissioning/getwifimodletcount", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Integer.class);
    }

    // Uses the short CHECK_CONNECTION_TIMEOUT so an unreachable server fails fast; any network
    // failure surfaces as sendRequest's connection-error exception.
    public boolean checkIfWebAppIsReachable() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/wificommissioning/mymodletisreachable", "POST", null, null, CHECK_CONNECTION_TIMEOUT);
        String json = response.readBodyAsString();

        return createGSON().fromJson(json, Boolean.class);
    }

    // Posts the MAC address as a form field with the short timeout and returns the parsed boolean.
    public boolean getDiscoveredWifiDeviceExists(String macAddress) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("macAddress", macAddress);
        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/wificommissioning/discoveredwifimodletexists", "POST", null, null, CHECK_CONNECTION_TIMEOUT);
        String json = response.readBodyAsString();

        return createGSON().fromJson(json, Boolean.class);
    }

    // Only the MAC address is sent; the reply is parsed into DefaultModletResponse.
    public DefaultModletResponse addDefaultWifiModlet(String macAddress) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("macAddress", macAddress);
        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/wificommissioning/addmodletanddefaults", "POST", null, null, null);

        return createGSON().fromJson(response.readBodyAsString(), DefaultModletResponse.class);
    }

    // Wraps the JSON body as {"requestModel": ...} and sends it as application/json; e.g. an
    // update that serialises to {"a":1} goes out as {"requestModel":{"a":1}}.
    public boolean updateDefaultWifiModlet(UpdateDefaultModletRequest modletUpdate) throws Exception {
        String updateModletStr = createGSON().toJson(modletUpdate);
        String body = "{\"requestModel\":" + updateModletStr + "}";

        OAuthMessage response = sendRequest(null, apiBaseURL + "/wificommissioning/updatedefaultmodlet", "POST", body, "application/json", null);

        return createGSON().fromJson(response.readBodyAsString(), Boolean.class);
    }

    public boolean getIsGamer() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/gamification/isgamer", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Boolean.class);
    }

    public String getNextRaffleDate() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/gamification/nextraffledate", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), String.class);
    }

    public GamePrizeObject[] getMyPrizes() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/gamification/getmyeligibleprizes", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), GamePrizeObject[].class);
    }

    public int getMyBoostPoints() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/gamification/getmyboostpoints", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Integer.class);
    }

    // score is sent as its decimal text, e.g. 512 becomes "512"; date is passed through unchanged.
    public boolean setGameScore(int score, String date) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("score", "" + score);
        paramProperties.setProperty("dateAchieved", date);
        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/gamification/setgamescore", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), Boolean.class);
    }

    public StartThermSearchResponse startThermSearch(String modletMac) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("macAddress", modletMac);
        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/wificommissioning/startsearchforthermostat", "POST", null, null, null);
        return createGSON().fromJson(response.readBodyAsString(), StartThermSearchResponse.class);
    }

    // Polled with the short timeout, so each call either returns the current join state or fails
    // quickly.
    public CheckThermostatJoinedResponse checkForThermJoined(String modletMac) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("macAddress", modletMac);
        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/wificommissioning/checkforjoinedthermostat", "POST", null, null, CHECK_CONNECTION_TIMEOUT);

        if (getStatusCode(response) != HttpURLConnection.HTTP_OK) {
            throw new NetworkErrorException("Request status: " + getStatusCode(response));
        }
        return createGSON().fromJson(response.readBodyAsString(), CheckThermostatJoinedResponse.class);
    }

    /**
     * Calls Mobile Registration API to get addresses associated with modlet installation
     */
    public MobileRegAddressList getWebAppAddresses(String key) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("fullRegKey", key);
        OAuthMessage addressListResponse = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/getmymodletcompanyaddresses", "POST", null, null, null);
        return createGSON().fromJson(addressListResponse.readBodyAsString(), MobileRegAddressList.class);
    }

    /**
     * Calls Mobile Registration API to get State Enums
     */
    public StateProvince[] getStateDropdownList(String key) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("fullRegKey", key);
        OAuthMessage stateList = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/getstatedropdown", "POST", null, null, null);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CountrySelectionEnum.class, new CountrySelectionDeserializer());
        return gsonBuilder.create().fromJson(stateList.readBodyAsString(), StateProvince[].class);
    }

    /**
     * Calls Mobile Registration API to get TimeList
     */
    public String[] getTimeZoneDropDownList() throws Exception {
        OAuthMessage tzList = sendRequest(null, apiBaseURL + "/mobileregistration/gettimezonedropdown", "POST", null, null, null);
        return createGSON().fromJson(tzList.readBodyAsString(), String[].class);
    }

    // Sends an Olson zone name such as America/New_York and returns the converted string from
    // TzResponse, or null when the body parses to nothing.
    public String getWindowsTzFromOlsonTz(String olsonTz) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("olsonTimeZone", olsonTz);
        OAuthMessage windowsTz = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/converttimezonefromolsontotimezoneinfoid", "POST", null, null, null);
        TzResponse res = createGSON().fromJson(windowsTz.readBodyAsString(), TzResponse.class);
        return res != null ? res.ConvertedTimeZoneString : null;
    }

    public Boolean getKeyIsWifi(String fullRegKey) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("fullRegKey", fullRegKey);
        OAuthMessage result = sendRequest(paramProperties, apiBaseURL + "/mobileregistration/getkeyiswifi", "POST", null, null, null);
        return createGSON().fromJson(result.readBodyAsString(), Boolean.class);
    }

    // Wraps the serialised user as {"newUser": ...} and posts it as JSON; the reply is parsed as a
    // bare boolean.
    public Boolean createNewUser(NewUserObject newUser) throws Exception {
        String userStr = createGSON().toJson(newUser);
        String body = "{\"newUser\":" + userStr + "}";
        OAuthMessage response = sendRequest(null, apiBaseURL + "/mobileregistration/adduser", "POST", body, "application/json", null);
        String resp = response.readBodyAsString();
        return createGSON().fromJson(resp, Boolean.class);
    }

    // Returns true at once if a token is already stored, without sending the credentials.
    // Otherwise it posts them to the access URL. On 200 it stores the user name and the response's
    // oauth_token and oauth_token_secret parameters; on 401 it returns false, and any other status
    // that reaches here throws.
    public boolean login(String username, String password) throws Exception {
        if (isLoggedIn())
            return true;
        else {
            // Cleared before the request so the 401 handling in sendRequest starts fresh and a
            // later expired token can trigger a new relogin notice.
            isReloginRequired = false;

            Properties paramProperties = new Properties();
            paramProperties.setProperty("username", username);
            paramProperties.setProperty("password", password);

            // Goes to the access URL rather than apiBaseURL, which lets sendRequest return a 401
            // here instead of throwing.
            OAuthMessage response = sendRequest(paramProperties, properties.getProperty(PROP_ACCESS_URL), "POST", null, null, null);

            if (getStatusCode(response) == HttpURLConnection.HTTP_OK) {
                properties.setProperty(PROP_CURRENT_USER, username);
                properties.setProperty(PROP_OAUTH_TOKEN, response.getParameter("oauth_token"));
                properties.setProperty(PROP_OAUTH_TOKEN_SECRET, response.getParameter("oauth_token_secret"));

                //Now try to get preferred server URL and set variable url if successfull.  Any failures should result in setting of safe default url.
                boolean gotUrl = false;
                String url = null;
                try {
                    if (!gotUrl || "".equals(url))
                        throw new Exception("Server returned an empty preferred url.  Using project settings url: " + ProjectSettings.SERVER_URL);
                    apiBaseURL = "https://" + url + "/restapi";
                    ProjectSettings.SERVER_URL = apiBaseURL;
                } catch (Exception e) {
                    apiBaseURL = ProjectSettings.SERVER_URL;
                }
                // Runs only after the token pair is set; whether it reaches disk depends on
                // setSaveProps.
                updatePropStore();
                return true;
            } else if (getStatusCode(response) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return false;
            } else {
                throw new Exception("Auth err");
            }
        }
    }

    // Uses apiBaseURL, so before the first login in a process it targets the project's default
    // server URL.
    public Boolean sendResetPwLink(String username) throws Exception {
        Properties paramProperties = new Properties();
        paramProperties.setProperty("username", username);

        OAuthMessage response = sendRequest(paramProperties, apiBaseURL + "/oauth/sendPasswordResetLink", "POST", null, null, null);

        return createGSON().fromJson(response.readBodyAsString(), Boolean.class);
    }

    // Removes only the token pair; the consumer settings and user name stay, so isLoggedIn turns
    // false while getUsername still answers.
    public synchronized void logout() {
        properties.remove(PROP_OAUTH_TOKEN);
        properties.remove(PROP_OAUTH_TOKEN_SECRET);

        try {
            // A failed save is printed and ignored, so the in-memory logout still completes.
            updatePropStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // release is synchronized on this client too, so the new thread waits until the caller
        // leaves logout and any enclosing synchronized block, such as sendRequest's relogin path.
        new Thread(() -> release()).start(); // release oAuthHttp4BasedClient resources
    }

    // Acts only after at least one request has created the clients, and then shuts down the
    // connection manager of the most recent request's client.
    public synchronized void release() {
        if (oAuthHttp4BasedClient != null) {
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getUserUrl() throws Exception {
        OAuthMessage urlResponse = sendRequest(null, apiBaseURL + "/user/url", "POST", null, null, null);
        return createGSON().fromJson(urlResponse.readBodyAsString(), String.class);
    }

    // Wraps the single id in an array and returns the first match, or null when the server returns
    // none.
    public Modlet getModlet(Integer id) throws Exception {
        Modlet[] modlets = getModlets(new Integer[]{id});

        return modlets != null && modlets.length > 0 ? modlets[0] : null;
    }

    // Joins the ids with commas, e.g. {3, 7} becomes "3,7"; returns null rather than an empty
    // array when nothing matches.
    public Modlet[] getModlets(Integer[] ids) throws Exception {
        String joinedIds = StringUtils.join(ids, ",");

        Properties paramProps = new Properties();
        paramProps.setProperty(P_MODLET_IDS, joinedIds);

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + UP_MODLET, "POST", null, null, null);
        String json = response.readBodyAsString();
        ModletList modletList = createGSON().fromJson(json, ModletList.class);

        return modletList != null && modletList.modlets.length > 0 ? modletList.modlets : null;
    }

    // Sends the single id as text and keeps only the first appliance returned, or null.
    public Appliance getAppliance(Integer id) throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty(P_APPLIANCE_IDS, id.toString());

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + UP_APPLIANCE, "POST", null, null, null);
        String json = response.readBodyAsString();

        ApplianceList appList = createGSON().fromJson(json, ApplianceList.class);

        return appList != null && appList.appliances.length > 0 ? appList.appliances[0] : null;
    }

    public Thermostat getThermostat(Integer id) throws Exception {
        Thermostat[] thermostats = getThermostats(new Integer[]{id});

        return thermostats != null && thermostats.length > 0 ? thermostats[0] : null;
    }

    // Joins the ids with commas like getModlets; returns null rather than an empty array when
    // nothing matches.
    public Thermostat[] getThermostats(Integer[] ids) throws Exception {
        String joinedIds = StringUtils.join(ids, ",");

        Properties paramProps = new Properties();
        paramProps.setProperty(P_THERMOSTAT_IDS, joinedIds);

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + UP_THERMOSTAT, "POST", null, null, null);
        String json = response.readBodyAsString();
        ThermostatList thermostatList = createGSON().fromJson(json, ThermostatList.class);

        return thermostatList != null && thermostatList.thermostats.length > 0 ? thermostatList.thermostats : null;
    }

    // Makes two requests with the same appliance_ids=all parameter: power states first, then the
    // appliance list. It then copies each appliance's on state onto it by matching id.
    public ApplianceList getAllAppliances() throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty(P_APPLIANCE_IDS, "all");

        OAuthMessage powerStates = sendRequest(paramProps, apiBaseURL + "/appliance/powerstate/retrieve", "POST", null, null, null);
        AppliancePowerStateList powerStateList = createGSON().fromJson(powerStates.readBodyAsString(), AppliancePowerStateList.class);

        OAuthMessage appliances = sendRequest(paramProps, apiBaseURL + "/appliance/Retrieve", "POST", null, null, null);
        String json = appliances.readBodyAsString();
        ApplianceList res = createGSON().fromJson(json, ApplianceList.class);

        ArrayList<Appliance> apps = new ArrayList<Appliance>();
        boolean isAnyDropped = false;
        for (Appliance app : res.appliances)
            // appliances with modlet id -1 are left out
            if (app.modletId != -1) {

                // Fresh empty energy records replace whatever was parsed for each kept appliance.
                app.totalEnergy = new Appliance.EnergyRecord();
                app.averagePower = new Appliance.EnergyRecord();


                // Linear search by id; an appliance with no power-state entry keeps the flag
                // values it was parsed with.
                for (AppliancePowerState ps : powerStateList.appliancePowerStates) {
                    if (app.id == ps.id) {
                        app.isPoweredOn = ps.isPoweredOn;
                        app.isPluggedIn = true;
                        // A thermostatId of 0 or more counts as thermostatted, so -1 gives false.
                        app.isThermostatted = app.thermostatId >= 0;
                        break;
                    }
                }
                apps.add(app);
            } else {
                isAnyDropped = true;
            }

        // The array is rebuilt only when something was dropped; otherwise the parsed array, with
        // its entries updated in place, is returned. For example, appliances with modlet ids 4, -1
        // and 9 leave an array of two.
        if (isAnyDropped) {
            res.appliances = new Appliance[apps.size()];
            for (int n = 0; n < apps.size(); n++) {
                res.appliances[n] = apps.get(n);
            }
        }

        return res;
    }

    // Returns the parsed list unchanged. The loop only writes debug logs, one line for each of the
    // three DR conditions a thermostat meets.
    public ThermostatList getAllAirConditioners() throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty(P_THERMOSTAT_IDS, "all");

        OAuthMessage thermostatResponse = sendRequest(paramProps, apiBaseURL + UP_THERMOSTAT, "POST", null, null, null);
        String json = thermostatResponse.readBodyAsString();
        ThermostatList thermList = createGSON().fromJson(json, ThermostatList.class);

        for (Thermostat thermostat : thermList.thermostats) {
            if (thermostat.drStatus != Thermostat.DrStatuses.NONE.ordinal())
                logThermostat(thermostat);
            if (thermostat.hasAnyCurrentOrFutureDrEvents())
                logThermostat(thermostat);
            if (thermostat.hasEnabledCurrentOrFutureDrEvents())
                logThermostat(thermostat);
        }
        return thermList;
    }

    // Logs app name, MAC address, id and DR status on one debug line.
    private void logThermostat(Thermostat thermostat) {
        Log.d(THERMOSTAT_LOG_TAG, thermostat.appName + ", " + thermostat.macAddress + ", " + thermostat.id + ". " + thermostat.drStatus);
    }

    // period.toString() gives the wire value, e.g. DAY gives last24hrs, which is sent both as a
    // parameter and as the body periodType=last24hrs.
    public SavingsSummary getSavingsSummary(TimePeriod period) throws Exception {
        Properties paramProps = new Properties();

        paramProps.setProperty("periodType", period.toString());
        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/EnergySummary/Retrieve", "POST", "periodType=" + period, null, null);
        String json = response.readBodyAsString();
        return createGSON().fromJson(json, SavingsSummary.class);
    }

    @SuppressWarnings("unchecked")
    public ReadingList getReadings(TimePeriod period, String appIDs) throws Exception {
        String startDate;
        String endDate;
        String timeResolution;
        long normResolution = 0;

        Calendar locCal = Calendar.getInstance();
        // Adding 24 minus the current hour, then zeroing minutes, seconds and milliseconds, lands
        // on the coming midnight: at 15:42 it adds 9 hours to reach 00:42 the next day, then trims
        // to 00:00.
        locCal.add(Calendar.HOUR_OF_DAY, 24 - locCal.get(Calendar.HOUR_OF_DAY));
        locCal.set(Calendar.MILLISECOND, 0);
        locCal.set(Calendar.SECOND, 0);
        locCal.set(Calendar.MINUTE, 0);
        endDate = SelveVoClient.timeToPrimarySelveVoFormatUTC(locCal); //End Date is Midnight current day

        switch (period) {
            case DAY:
                // Going back 24 hours from the coming midnight starts the window at the midnight
                // that began today.
                locCal.add(Calendar.HOUR_OF_DAY, -24);
                timeResolution = "minute";
                normResolution = 60; // add readings each every minute (seconds)
                break;
            case WEEK:
                locCal.add(Calendar.DAY_OF_YEAR, -7);
                timeResolution = "day";
                normResolution = 3600 * 24; // add readings each every day (seconds)
                break;
            case MONTH:
                timeResolution = "day";
                normResolution = 3600 * 24; // add readings each every day (seconds)
                locCal.add(Calendar.MONTH, -1);
                break;
            // YEAR takes this branch: the window starts one calendar year before its end.
            default:
                timeResolution = "day";
                normResolution = 3600 * 24; // add readings each every day (seconds)
                locCal.add(Calendar.YEAR, -1);
                break;
        }

        // Both ends are formatted in UTC, so they are the local midnights shifted by the device's
        // offset.
        startDate = SelveVoClient.timeToPrimarySelveVoFormatUTC(locCal);

        Properties paramProps = new Properties();
        paramProps.setProperty(P_APPLIANCE_IDS, appIDs);
        paramProps.setProperty("start_date", startDate);
        paramProps.setProperty("end_date", endDate);
        paramProps.setProperty("resolution", timeResolution);

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/Reading/Retrieve", "POST", null, null, null);
        String jSonStr = response.readBodyAsString();

        ReadingList list = new ReadingList();

        ReadingDataList readingDataList = createGSON().fromJson(jSonStr, ReadingDataList.class);
        // Keyed by epoch seconds; the TreeMap keeps the merged series sorted ascending whatever
        // order appliances and readings arrive in.
        SortedMap<Long, Long> allReadings = new TreeMap<Long, Long>();

        // Both arrays have one slot per appliance in the response and are filled in response order
        // through nFiltered.
        list.filteredAppliances = new int[readingDataList.readingData.length];
        list.totalEnergy = new double[readingDataList.readingData.length];

        int nFiltered = 0;
        for (ReadingData rd : readingDataList.readingData) {
            list.filteredAppliances[nFiltered] = rd.applianceId;
            list.totalEnergy[nFiltered] = 0.0;

            for (Reading reading : rd.readings) {
                Long power = reading.power;
                Long epochSeconds = reading.epochSeconds;

                // Readings that share a timestamp across appliances are added together: 5 at
                // second 100 from one appliance and 7 at second 100 from another store 12.
                Long powerSum = allReadings.get(epochSeconds);
                if (powerSum != null)
                    powerSum += power;
                else
                    powerSum = power;

                allReadings.put(epochSeconds, powerSum);
                list.totalEnergy[nFiltered] += power;
            }
            // The raw sum is multiplied by the per-reading interval and divided by 3,600,000; e.g.
            // day readings of 1000 and 2000 give 3000 × 86400 / 3600000 = 72.
            list.totalEnergy[nFiltered] = list.totalEnergy[nFiltered] * normResolution / 3600000;
            nFiltered++;
        }

        //normalize data by filling gaps and "breaking" gap transitions
        Set<Long> sortedKeys = allReadings.keySet();
        int n = 0;
        boolean isNeedNormalizeData = false;

        if (isNeedNormalizeData && sortedKeys.size() > 0) {
            ArrayList<Reading> tempArray = new ArrayList<Reading>();
            long[] epocs = new long[sortedKeys.size()];

            int j = 0;
            for (Long key : sortedKeys) {
                epocs[j] = key;
                j++;
            }

            tempArray.add(new Reading(epocs[0], allReadings.get(epocs[0])));
            for (int i = 1; i < epocs.length; i++) {
                if (epocs[i] - epocs[i - 1] >= normResolution) {
                    tempArray.add(new Reading(epocs[i - 1] + 1, -1l));
                    tempArray.add(new Reading(epocs[i - 1] - 1, -1l));
                }
                tempArray.add(new Reading(epocs[i], allReadings.get(epocs[i])));
            }

            list.readings = new Reading[tempArray.size()];
            list.readings = tempArray.toArray(list.readings);
        } else {
            // Copies the merged map in key order, one Reading per distinct timestamp.
            list.readings = new Reading[sortedKeys.size()];
            for (Long key : sortedKeys) {
                list.readings[n] = new Reading(key, allReadings.get(key));
                n++;
            }
        }

        list.timePeriod = period;

        return list;
    }

    // Parses the reply as an AlertList without further changes.
    public AlertList getAlerts() throws Exception {
        OAuthMessage response = sendRequest(null, apiBaseURL + "/Alert/Retrieve", "POST", null, null, null);
        String json = response.readBodyAsString();
        return createGSON().fromJson(json, AlertList.class);
    }

    // Requests every plan with plan_ids=all and returns the inner array, which Gson leaves null if
    // the reply has no plans field.
    public Plan[] getPlans() throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty("plan_ids", "all");

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/plan/Retrieve", "POST", null, null, null);

        PlanList res = createGSON().fromJson(response.readBodyAsString(), PlanList.class);

        return res.plans;
    }

    // Sends id,0 to turn an appliance off or id,1 to turn it on, based on its current local flag;
    // e.g. appliance 12 that is on gives "12,0". The local flag flips only after a 200, and the
    // returned state is the new one.
    public AppliancePowerState toggleAppliancePower(Appliance app) throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty("appliance_power_states", app.id + "," + (app.isPoweredOn ? "0" : "1"));

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/appliance/powerstate/set", "POST", null, null, null);

        if (getStatusCode(response) != HttpURLConnection.HTTP_OK) {
            throw new NetworkErrorException("Request status: " + getStatusCode(response));
        }

        response.readBodyAsString();

        app.isPoweredOn = !app.isPoweredOn;
        return new AppliancePowerState(app.isPoweredOn);
    }

    // Works like toggleAppliancePower but is keyed by the thermostat's applianceId and its
    // thermState flag, and does not read the reply body.
    public AppliancePowerState toggleThermPower(Thermostat therm) throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty("appliance_power_states", therm.applianceId + "," + (therm.thermState ? "0" : "1"));

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/appliance/powerstate/set", "POST", null, null, null);

        if (getStatusCode(response) != HttpURLConnection.HTTP_OK) {
            throw new NetworkErrorException("Request status: " + getStatusCode(response));
        }

        therm.thermState = !therm.thermState;
        return new AppliancePowerState(therm.thermState);
    }

    // Sends id,temperature, e.g. thermostat 5 at 72 gives "5,72", and stores the target on the
    // thermostat only after a 200.
    public TargetTemperatureInfo setTargetTemperature(Thermostat therm, int tarTemp) throws Exception {
        TargetTemperatureInfo tarTempInfo = new TargetTemperatureInfo(tarTemp);

        Properties paramProps = new Properties();
        paramProps.setProperty("thermostat_target_temperatures", therm.id + "," + tarTemp);

        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/thermostat/targettemperature/set", "POST", null, null, null);

        if (getStatusCode(response) != HttpURLConnection.HTTP_OK) {
            throw new NetworkErrorException("Request status: " + getStatusCode(response));
        }

        therm.targetT = tarTemp;

        return tarTempInfo;
    }

    // Flips demand response: a thermostat with enabled current or future DR events is asked to
    // disable, any other is asked to enable, sending e.g. "5,false". Any exception from the
    // request is logged and swallowed, and the returned settings then report the unchanged state;
    // on success the thermostat is updated and the new state is reported.
    public DemandResponseSettings setDemandResponseEnabled(Thermostat airCond) throws Exception {
        boolean enabled = !airCond.hasEnabledCurrentOrFutureDrEvents();
        DemandResponseSettings settings = new DemandResponseSettings(enabled);

        Properties paramProps = new Properties();
        paramProps.setProperty("thermostat_dr_states", airCond.id + "," + (enabled));
        OAuthMessage response = null;

        try {
            response = sendRequest(paramProps, apiBaseURL + "/thermostat/drenabledstate/set", "POST", null, null, null);
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }

        if (response == null || getStatusCode(response) != HttpURLConnection.HTTP_OK) {
            settings = new DemandResponseSettings(!enabled);
        } else {
            airCond.updateDrStatus(enabled);
        }
        return settings;
    }

    // PUTs the serialised status as the body and returns the locally built status; the reply body
    // is not read.
    public AlertStatus markAsRead(Alert alert) throws Exception {
        AlertStatus status = new AlertStatus("read");

        sendRequest(null, apiBaseURL + "/alerts/" + alert.id + "/status", "PUT", createGSON().toJson(status), null, null);

        return status;
    }

    // Sends plan_id as a parameter and the whole plan as JSON, and returns the plan parsed from
    // the reply rather than the one passed in.
    public Plan editPlan(Plan plan) throws Exception {
        Properties paramProps = new Properties();
        paramProps.setProperty("plan_id", plan.id + "");
        OAuthMessage response = sendRequest(paramProps, apiBaseURL + "/plan/Set", "POST", createGSON().toJson(plan), null, null);

        return createGSON().fromJson(response.readBodyAsString(), Plan.class);
    }

    // Returns the argument itself; the caller learns of a failure only through the exception
    // sendRequest throws.
    public Plan createPlan(Plan plan) throws Exception {
        sendRequest(null, apiBaseURL + "/plans/", "POST", createGSON().toJson(plan), null, null);
        return plan;
    }


    // Each constant carries the text the server expects, and toString returns it, so
    // getSavingsSummary sends that text. getReadings switches on the constant itself instead.
    public enum TimePeriod {
        DAY("last24hrs"),
        WEEK("lastweek"),
        MONTH("lastmonth"),
        YEAR("yeartodate");

        private String value;

        TimePeriod(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    // installs an SSL socket factory that uses the platform's default certificate checks
    private void installDefaultSslSocketFactory() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // maps integer country codes to CountrySelectionEnum values
    private static class CountrySelectionDeserializer implements JsonDeserializer<CountrySelectionEnum> {
        /**
         * Reads the element as an int, so a non-numeric value fails inside Gson; what an unknown
         * number maps to is decided by CountrySelectionEnum.findByValue.
         */
        public CountrySelectionEnum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
            int typeInt = json.getAsInt();

            return CountrySelectionEnum.findByValue(typeInt);
        }
    }
}
