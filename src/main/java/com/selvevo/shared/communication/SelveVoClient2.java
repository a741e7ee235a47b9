/*
 * Singleton client for the rewards REST endpoint, built on a Retrofit RestAdapter and
 * RewardsService. Login posts a password grant and writes the returned access token into a
 * caller-supplied Token holder kept in the token field. The summary and activity calls go through
 * makeRewardsRequest, which needs that token to be present. It sends it as a bearer header, reads
 * the raw body, strips backslashes and surrounding quotes, and parses the text with Gson into
 * Summary or Activity[]. Results arrive through ReplaySubjects, so login or setToken must come
 * before any data request, or the subject fails with AuthError.
 */
package com.selvevo.shared.communication;

import com.google.gson.Gson;
import com.selvevo.shared.controller.ProjectSettings;

import java.io.IOException;

import okio.ByteString;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.ReplaySubject;

/**
 * Client to work with SelveVo over HTTP interface.
 * retrofit used for http requests and rxjava for subscriptions stuff. 
 */
public class SelveVoClient2 {
    private static final String REWARDS_ENDPOINT = ProjectSettings.REWARDS_ENDPOINT;
    
    // token management
    private Token token;
    /**
     * Created lazily by getInstance, and getInstance is synchronized so that concurrent first
     * calls share one object.
     */
    private static SelveVoClient2 instance = null;
    /**
     * The endpoint is read from ProjectSettings once, when the singleton is constructed; changing
     * the setting later has no effect on this adapter.
     */
    private RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(REWARDS_ENDPOINT).build();
    private RewardsService rewardsService = restAdapter.create(RewardsService.class);

    private SelveVoClient2() {
    }
    public void setToken(Token token) {
        this.token = token;
    }
    public static synchronized SelveVoClient2 getInstance() {
        if (instance == null) {
            instance = new SelveVoClient2();
        }
        return instance;
    }
    /**
     * True only when a holder is set and it currently returns a non-null token; it does not check
     * expiry with the server.
     */
    public boolean isTokenValid() {
        return token != null && token.getToken() != null;
    }

    // Rewards service: password-grant login and bearer-authorized data requests
    interface RewardsService {
        /**
         * Sends username, password and grant_type as form fields, and Gson maps the JSON reply
         * onto AuthResponse.
         */
        @FormUrlEncoded
        @POST("/token")
        Observable<AuthResponse> login(@Field("username") String username,
                                       @Field("password") String pass,
                                       @Field("grant_type") String grantType);

        /**
         * Both data calls return the raw Response so that makeRewardsRequest can clean the body
         * before parsing.
         */
        @GET("/api/summary")
        Observable<Response> summary(@Header("Authorization") String bearer_token);

        @GET("/api/activity/getAll")
        Observable<Response> getAllActivity(@Header("Authorization") String bearer_token);
    }

    /**
     * Gson fills access_token by matching the JSON field name, so the field name must stay as it
     * is.
     */
    class AuthResponse {
        String access_token;
        public AuthResponse() {
        }

        public String getAccess_token() {
            return access_token;
        }
        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AuthResponse)) return false;
            final AuthResponse other = (AuthResponse) o;
            if (!other.canEqual(this)) return false;
            final Object this$access_token = this.getAccess_token();
            final Object other$access_token = other.getAccess_token();
            if (this$access_token == null ? other$access_token != null : !this$access_token.equals(other$access_token))
                return false;
            return true;
        }

        /**
         * Starts at 1 and multiplies by 59 before adding the token's hash; a null token gives
         * 1*59+0 = 59.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $access_token = this.getAccess_token();
            result = result * PRIME + ($access_token == null ? 0 : $access_token.hashCode());
            return result;
        }

        /**
         * Both sides are checked, so a subclass that overrides canEqual can refuse equality with
         * this class.
         */
        public boolean canEqual(final Object other) {
            return other instanceof AuthResponse;
        }

        public String toString() {
            return "SelveVoClient2.AuthResponse(access_token=" + this.getAccess_token() + ")";
        }
    }

    // Login request. use accessToken for data requests.
    public synchronized ReplaySubject<String> login(String user, String password, Token token) {
        // The token holder is stored before the request. On success the access token is written
        // into it, and a null response or missing token errors the subject. The request starts
        // before the caller subscribes, so the outcome is kept for late subscribers.
        this.token = token;
        final ReplaySubject<String> subject = ReplaySubject.create();

        rewardsService.login(user, password, "password")
                .subscribe(authResponse -> {
                    if ((authResponse != null) && (authResponse.access_token != null)) {
                        token.setToken(authResponse.access_token);
                        subject.onNext(authResponse.access_token);
                        subject.onCompleted();
                    } else {
                        subject.onError(new Throwable("Access token is null"));
                    }
                }, throwable -> subject.onError(throwable));

        return subject;
    }

    /**
     * Clears the holder's contents but keeps the reference. Whether isTokenValid then fails
     * depends on what this Token implementation's getToken returns after clearToken.
     */
    public synchronized void logout() {
        if (token != null) {
            token.clearToken();
        }
    }

    /**
     * Used as the error for data requests made without a token, so subscribers can tell it apart
     * from network errors.
     */
    public static class AuthError extends Throwable {
        public AuthError(String detailMessage) {
            super(detailMessage);
        }
    }

    public interface Token {
        public static final String TOKEN = "TOKEN";

        void setToken(String token);
        String getToken();
        void clearToken();
    }

    // Data structures
    public static class Summary {
        /**
         * Filled by Gson from the summary JSON, and it keeps null when the field is absent.
         */
        Activity latestActivity;
        Integer totalPoints;

        public boolean canEqual(final Object other) {
            return other instanceof Summary;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Summary)) return false;
            final Summary other = (Summary) o;
            if (!other.canEqual(this)) return false;
            final Object this$totalPoints = this.getTotalPoints();
            final Object other$totalPoints = other.getTotalPoints();
            if (this$totalPoints == null ? other$totalPoints != null : !this$totalPoints.equals(other$totalPoints))
                return false;
            final Object this$latestActivity = this.getLatestActivity();
            final Object other$latestActivity = other.getLatestActivity();
            if (this$latestActivity == null ? other$latestActivity != null : !this$latestActivity.equals(other$latestActivity))
                return false;
            return true;
        }

        /**
         * Folds totalPoints and then latestActivity with factor 59; with both null the result is
         * (1*59+0)*59+0 = 3481.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $totalPoints = this.getTotalPoints();
            result = result * PRIME + ($totalPoints == null ? 0 : $totalPoints.hashCode());
            final Object $latestActivity = this.getLatestActivity();
            result = result * PRIME + ($latestActivity == null ? 0 : $latestActivity.hashCode());
            return result;
        }

        public String toString() {
            return "SelveVoClient2.Summary(totalPoints=" + this.getTotalPoints() + ", latestActivity=" + this.getLatestActivity() + ")";
        }

        public Integer getTotalPoints() {
            return totalPoints;
        }

        public void setTotalPoints(Integer totalPoints) {
            this.totalPoints = totalPoints;
        }

        public Activity getLatestActivity() {
            return latestActivity;
        }

        public void setLatestActivity(Activity latestActivity) {
            this.latestActivity = latestActivity;
        }
    }

    /**
     * Gson maps each element of the activity array onto these fields. equals, hashCode and
     * toString read date through getDate, so they use the reformatted value.
     */
    public static class Activity {
        String activityType;
        String activityDescription;
        String date;
        Integer points;


        public boolean canEqual(final Object other) {
            return other instanceof Activity;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Activity)) return false;
            final Activity other = (Activity) o;
            if (!other.canEqual(this)) return false;
            final Object this$activityType = this.getActivityType();
            final Object other$activityType = other.getActivityType();
            if (this$activityType == null ? other$activityType != null : !this$activityType.equals(other$activityType))
                return false;
            final Object this$activityDescription = this.getActivityDescription();
            final Object other$activityDescription = other.getActivityDescription();
            if (this$activityDescription == null ? other$activityDescription != null : !this$activityDescription.equals(other$activityDescription))
                return false;
            final Object this$date = this.getDate();
            final Object other$date = other.getDate();
            if (this$date == null ? other$date != null : !this$date.equals(other$date))
                return false;
            final Object this$points = this.getPoints();
            final Object other$points = other.getPoints();
            if (this$points == null ? other$points != null : !this$points.equals(other$points))
                return false;
            return true;
        }

        /**
         * Four fields folded with factor 59; all null gives 59^4 = 12117361.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $activityType = this.getActivityType();
            result = result * PRIME + ($activityType == null ? 0 : $activityType.hashCode());
            final Object $activityDescription = this.getActivityDescription();
            result = result * PRIME + ($activityDescription == null ? 0 : $activityDescription.hashCode());
            final Object $date = this.getDate();
            result = result * PRIME + ($date == null ? 0 : $date.hashCode());
            final Object $points = this.getPoints();
            result = result * PRIME + ($points == null ? 0 : $points.hashCode());
            return result;
        }

        public String toString() {
            return "SelveVoClient2.Activity(activityType=" + this.getActivityType() + ", activityDescription=" + this.getActivityDescription() + ", date=" + this.getDate() + ", points=" + this.getPoints() + ")";
        }

        public String getActivityType() {
            return activityType;
        }

        public void setActivityType(String activityType) {
            this.activityType = activityType;
        }

        public String getActivityDescription() {
            return activityDescription;
        }

        public void setActivityDescription(String activityDescription) {
            this.activityDescription = activityDescription;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public Integer getPoints() {
            return points;
        }

        public void setPoints(Integer points) {
            this.points = points;
        }

        /**
         * date must be non-null. When it contains a T, the T becomes a space and only five
         * characters after it are kept, so "XXXXTHH:MM:SS" becomes "XXXX HH:MM"; fewer than five
         * characters after the T makes substring throw.
         */
        public String getDate() {
            int t = date.indexOf("T");
            return ((t > -1) ? (date.substring(0, t) + " " + date.substring(t + 1, t + 6)) : date);
        }

        /**
         * Takes the five characters just before the first T, for example "ABCDEFGHIJTxx" gives
         * "FGHIJ"; with no T, or a T in the first five characters, the raw value is returned.
         */
        public String getShortDate() {
            int t = date.indexOf("T");
            return ((t > 4) ? date.substring(t - 5, t) : date);
        }
    }

    /**
     * A new Gson per call turns the cleaned body into a Summary.
     */
    public ReplaySubject<Summary> getRewardsSummary() {
        return makeRewardsRequest(rewardsService::summary,
                // Create Summary instance
                (String s) -> new Gson().fromJson(s, Summary.class)
        );
    }


    /**
     * Parsed as a JSON array, and an empty array yields a zero-length Activity[].
     */
    public ReplaySubject<Activity[]> getRewardsAllActivity() {
        return makeRewardsRequest(rewardsService::getAllActivity,
                // Create Activity[] instance
                (String s) -> new Gson().fromJson(s, Activity[].class)
        );
    }

    /**
     * requestCall receives the full Authorization header value, and parseBody turns the cleaned
     * text into the emitted value; subscribe(subject) forwards its value, completion or error.
     */
    public <T> ReplaySubject<T> makeRewardsRequest(Func1<String, Observable<Response>> requestCall,
                                                    Func1<String, T> parseBody) {
        // The request starts before the caller subscribes, so a reply is kept for late subscribers.
        ReplaySubject<T> subject = ReplaySubject.create();

        if ((token != null) && (token.getToken() != null)) {
            requestCall.call("bearer " + token.getToken()).map(
                    response -> {
                        // Read the response body manually as UTF-8
                        String data = "";
                        try {
                            // The body's declared length is cast to int and tells ByteString how
                            // many bytes to read from the stream.
                            ByteString byteString = ByteString.read(response.getBody().in(), (int) response.getBody().length());
                            data = byteString.utf8();
                        } catch (IOException e) {
                            subject.onError(new Throwable("Can't read summary response string"));
                        }

                        //clear string
                        data = data.replaceAll("\\\\", "");
                        if (data.startsWith("\"")) {
                            data = data.substring(1);
                        }
                        if (data.endsWith("\"")) {
                            data = data.substring(0, data.length() - 1);
                        }

                        // parseBody receives the cleaned text. Both callers here pass Gson JSON
                        // parsers, and its result is what subscribers of the subject receive.
                        return parseBody.call(data);
                    }
            ).subscribe(subject);
        } else {
            // No request is made; the subject fails at once, and a late subscriber still receives
            // the error.
            subject.onError(new SelveVoClient2.AuthError("User isn't authorized for reading Rewards"));
        }

        return subject;
    }
}
