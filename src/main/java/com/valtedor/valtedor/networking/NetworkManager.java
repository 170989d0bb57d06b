/*
 * Wraps one Retrofit REST client for a single backend: sign-in and account settings, job requests
 * and their messages, calendar events, bank details and payouts. Each public method shows a shared
 * progress overlay, makes an asynchronous call through one of four annotated service interfaces,
 * and converts the JSON reply into model objects or stored preferences. It then reports to the
 * caller's callback with a null Response. Failures all go through handleError, which hides the
 * overlay, shows the server's errors as a toast, and sends a local logout broadcast on HTTP 401.
 * The session token is kept both in private SharedPreferences and in a cached field, and a request
 * interceptor attaches it as a Bearer header.
 */
package com.valtedor.valtedor.networking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.networking.models.CreditCard;
import com.valtedor.valtedor.networking.models.Event;
import com.valtedor.valtedor.networking.models.JobRequest;
import com.valtedor.valtedor.networking.models.Message;
import com.valtedor.valtedor.networking.models.Payout;
import com.valtedor.valtedor.networking.models.Service;
import com.valtedor.valtedor.networking.models.User;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Holds one RestAdapter shared by four service proxies, so every request uses the same endpoint,
 * headers and error handling. Callers reach it only through getInstance.
 */
public class NetworkManager {

    public final boolean PROD = false;
    /**
     * Must be assigned before the first getInstance call, because the constructor reads the base
     * URL string and builds the overlay from it. It is also used for preferences, toasts and
     * broadcasts.
     */
    public static Context context;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NetworkManager instance = null;
    private AuthService authService;
    private ProfileService profileService;
    private PaymentService paymentService;
    private CalendarService calendarService;
    /**
     * A single overlay is shared by every call. Most methods show it before the request and
     * dismiss it on success or in handleError, so with overlapping calls the first one to finish
     * hides it for all of them.
     */
    private KProgressHUD hud;
    /**
     * Cached session token. isLoggedIn refreshes it from preferences, login and register set it,
     * and clearPrefs and a 401 in handleError null it.
     */
    private String jwt;
    /**
     * Preference key under which the session token is stored.
     */
    private String JWT = "jwt";

    /**
     * The first call builds the client, the services and the overlay. Every later call returns
     * that same object.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    protected NetworkManager() {
        RestAdapter client = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(context.getString(R.string.base_url))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs for each outgoing request. isLoggedIn re-reads the token from
                        // preferences and overwrites the field, so the header carries whatever is
                        // stored at send time, not an older cached value.
                        if (isLoggedIn())
                            request.addHeader("Authorization", "Bearer " + jwt);
                        request.addHeader("Accept", "application/json");
                    }
                }).build();
        // Each interface becomes a proxy from the same adapter, so all four share the endpoint,
        // log level and interceptor set above.
        authService = client.create(AuthService.class);
        profileService = client.create(ProfileService.class);
        paymentService = client.create(PaymentService.class);
        calendarService = client.create(CalendarService.class);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    /**
     * Reads the key from the private preferences file named after the package. As a side effect it
     * replaces the cached field, and it returns false when the key is missing or was removed by
     * clearPrefs.
     */
    public boolean isLoggedIn() {
        jwt = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(JWT, null);
        return jwt != null;
    }

    /**
     * On success, cb fires only after a second request (getUser) has loaded and saved the profile.
     * A failure of either request reaches cb.failure with a null error.
     */
    public void login(String email, String password, String role, final Callback<Object> cb) {
        hud.show();
        authService.login(email, password, role, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                // The token is written and committed before getUser runs, because the interceptor
                // takes the header value from preferences rather than from the field.
                editor.putString(JWT, json.get("jwt").getAsString());
                jwt = json.get("jwt").getAsString();
                editor.commit();
                // If this follow-up fails, the caller sees a failure even though the token is
                // already stored and the user is effectively signed in.
                getUser(cb);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                // The error is not passed on; handleError has already dismissed the overlay and
                // shown any message.
                cb.failure(null);
            }
        });
    }

    /**
     * Any successful reply counts as success; the body is ignored and cb gets nulls.
     */
    public void forgotPassword(String email, final Callback<Object> cb) {
        hud.show();
        authService.forgotPassword(email, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * The whole response body is saved as the user's JSON, unlike updateUser and the other
     * settings calls, which save only its "user" member.
     */
    public void getUser(final Callback<Object> cb) {
        hud.show();
        authService.getUser(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject user, Response response) {
                hud.dismiss();
                // Saved before cb is told, so a caller reading the stored user in its success
                // handler sees the new profile.
                User.saveUser(user.toString(), context);
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * The local session is cleared only when the server confirms the deletion; on failure the
     * token stays.
     */
    public void deleteUser(final Callback<Object> cb) {
        hud.show();
        authService.deleteUser(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject user, Response response) {
                hud.dismiss();
                clearPrefs();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * The overlay is shown only while a logout request runs; with no token none is sent and the
     * callback succeeds at once. The local session is cleared right after the request is queued,
     * without waiting for the server's answer. The interceptor had already captured the header
     * when the call was built.
     */
    public void logoutUser(final Callback<Object> cb) {
        // Tests the cached field without re-reading preferences, so a token that only exists in
        // storage does not lead to a logout request here.
        if (jwt != null) {
            hud.show();
            authService.logoutUser(new Callback<JsonObject>() {
                @Override
                public void success(JsonObject user, Response response) {
                    // Guarded because handleError or another call may already have hidden the
                    // shared overlay.
                    if (hud.isShowing())
                        hud.dismiss();
                    cb.success(null, null);

                }

                @Override
                public void failure(RetrofitError error) {
                    handleError(error);
                    cb.failure(null);
                }
            });
        } else {
            // With no token the caller is told of success at once, and no overlay is shown.
            cb.success(null, null);
        }
        clearPrefs();
    }

    /**
     * Passing null to putString removes the key, so isLoggedIn then returns false. The "token" key
     * is set to an empty string rather than removed. commit writes synchronously, so the cleared
     * state is visible as soon as this returns.
     */
    private void clearPrefs() {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(JWT, null);
        editor.putString("token", "");
        jwt = null;
        editor.commit();
    }

    /**
     * Stores the returned token the same way login does, then records terms acceptance before
     * telling the caller. This is the only method that hands the RetrofitError itself to
     * cb.failure.
     */
    public void register(String email, String password, String phone, String role, String name, final Callback<Object> cb) {
        hud.show();
        authService.register(email, password, phone, role, name, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                editor.putString(JWT, json.get("jwt").getAsString());
                jwt = json.get("jwt").getAsString();
                editor.commit();
                // Milliseconds are turned into whole seconds by integer division: 12,345,678 ms
                // becomes 12,345. Because this request is chained, the caller's success waits for
                // it.
                sendAcceptTimestamp(System.currentTimeMillis() / 1000, cb);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(error);
            }
        });
    }


    /**
     * No overlay is shown here. The provider field is always "gcm", and the token is sent as
     * "uuid". handleError may still dismiss an overlay that another call is showing.
     */
    public void registerDevice(String token, final Callback<Object> cb) {
        authService.registerDevice("gcm", token, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });

    }

    /**
     * The reply must contain a "user" member, which replaces the stored user; a reply without it
     * makes json.get return null and the toString call fail.
     */
    public void updateUser(boolean isPush, boolean isOnline, String phone, String name, final Callback<Object> cb) {
        hud.show();
        authService.updateUser(isPush, isOnline, phone, name, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                User.saveUser(json.get("user").toString(), context);
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });

    }

    /**
     * Always sends terms_accepted as true together with the given seconds value, and stores the
     * user object the server returns.
     */
    public void sendAcceptTimestamp(long timestamp, final Callback<Object> cb) {
        hud.show();
        authService.sendAcceptTimestamp(timestamp, true, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                User.saveUser(json.get("user").toString(), context);
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });

    }

    /**
     * Both the avatar content and its file name travel as plain form fields; the refreshed user
     * from the reply is stored.
     */
    public void updateUserPhoto(String avatar, String filename, final Callback<Object> cb) {
        hud.show();
        authService.updateUserPhoto(avatar, filename, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {

                hud.dismiss();
                User.saveUser(json.get("user").toString(), context);
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Shared failure path. It hides the overlay, then either signals an expired session or builds
     * a toast text from the error body.
     */
    private void handleError(RetrofitError error) {
        if (hud.isShowing())
            hud.dismiss();
        // On 401 only the cached field is cleared, and a local broadcast with action
        // "<package>.logout" is sent; the stored preference is not changed here, and no toast is
        // shown.
        if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
            jwt = null;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName() + ".logout"));
        } else {
            // The body is read as a JsonObject whatever the callback's type (Object or a list
            // would convert it to a map or a list).
            JsonObject body = (JsonObject) error.getBodyAs(JsonObject.class);
            String message = "";
            if (body != null) {
                // When the body reports another account, the method returns without any message;
                // the overlay has already been hidden above.
                if (body.has("has_another_account") && body.get("has_another_account").getAsBoolean())
                    return;
                JsonObject errors = body.getAsJsonObject("errors");
                if (errors != null) {
                    // Each value in "errors" is joined with a period and newline. For example,
                    // {"email":"is taken","phone":"is invalid"} gives "is taken.\nis invalid.\n",
                    // and trim later drops the last newline. Each value must be readable with
                    // getAsString.
                    Set<Map.Entry<String, JsonElement>> entries = errors.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        String text = entry.getValue().getAsString();
                        message += text + ".\n";
                    }
                } else {
                    // When the body has no "errors" object, Retrofit's own error text is used
                    // instead.
                    message = error.getLocalizedMessage();
                }
            } else {
                message = error.getLocalizedMessage();
            }
            // A connectivity failure replaces any text built above, whatever the body held.
            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                message = "You do not seem to be connected to a network. Please check your connection and try again.";
            }
            // getLocalizedMessage may return null, in which case no toast is shown. The text "404
            // Not Found" is also suppressed.
            if (message != null && !message.equals("404 Not Found")) {
                Toast.makeText(context, message.trim(), Toast.LENGTH_LONG).show();
            }
        }
    }


    public interface AuthService {

        @FormUrlEncoded
        @POST("/auth/login")
        void login(@Field("email") String email, @Field("password") String password, @Field("role") String role, Callback<JsonObject> cb);

        @FormUrlEncoded
        @POST("/auth/password")
        void forgotPassword(@Field("email") String email, Callback<JsonObject> cb);

        @GET("/profile/settings")
        void getUser(Callback<JsonObject> cb);

        @DELETE("/auth/account")
        void deleteUser(Callback<JsonObject> cb);

        @DELETE("/auth/logout")
        void logoutUser(Callback<JsonObject> cb);

        @FormUrlEncoded
        @POST("/auth/register")
        void register(@Field("email") String email, @Field("password") String password, @Field("phone") String phone, @Field("role") String role, @Field("name") String name, Callback<JsonObject> cb);

        @FormUrlEncoded
        @POST("/profile/devices")
        void registerDevice(@Field("provider") String provider, @Field("uuid") String token, Callback<JsonObject> jsonObjectCallback);

        /**
         * These three methods all PUT to the same settings resource, each sending only its own
         * subset of fields.
         */
        @FormUrlEncoded
        @PUT("/profile/settings")
        void updateUser(@Field("notifications_enabled") boolean isPush, @Field("is_online") boolean isOnline, @Field("phone") String phone, @Field("name") String name, Callback<JsonObject> cb);

        @FormUrlEncoded
        @PUT("/profile/settings")
        void sendAcceptTimestamp(@Field("terms_accepted_at") long timestamp, @Field("terms_accepted") boolean acceptTerms, Callback<JsonObject> cb);

        @FormUrlEncoded
        @PUT("/profile/settings")
        void updateUserPhoto(@Field("avatar[file]") String avatar, @Field("avatar[file_name]") String filename, Callback<JsonObject> cb);
    }

    /**
     * Job-request, messaging, location and invitation endpoints. Endpoints whose replies are only
     * acknowledged use Callback<Object>, so no particular body shape is required.
     */
    public interface ProfileService {
        @GET("/profile/services")
        void getUserServices(Callback<List<Service>> cb);

        @FormUrlEncoded
        @PUT("/profile/services/{id}")
        void updateUserService(@Path("id") String id, @Field("enabled") boolean enabled, @Field("hourly_rate") float hourly_rate, Callback<JsonObject> jsonObjectCallback);

        @GET("/profile/job_requests")
        void getJobRequests(@Query("page") int page, Callback<JsonObject> jsonObjectCallback);

        @GET("/profile/job_requests/{id}")
        void getJobRequest(@Path("id") String id, Callback<JsonObject> jsonObjectCallback);

        @PUT("/profile/job_requests/{id}/accept")
        void acceptJob(@Path("id") String id, Callback<Object> jsonObjectCallback);

        @PUT("/profile/job_requests/{id}/finish")
        void finishJob(@Path("id") String id, Callback<Object> jsonObjectCallback);

        /**
         * The integer time value is sent under the form field name "content".
         */
        @FormUrlEncoded
        @PUT("/profile/job_requests/{id}/request_more_time")
        void requestMoreTime(@Path("id") String id, @Field("content") int time, Callback<Object> jsonObjectCallback);

        @PUT("/profile/job_requests/{id}/cancel")
        void cancelJob(@Path("id") String id, Callback<Object> jsonObjectCallback);

        @PUT("/profile/job_requests/{id}/start")
        void startJob(@Path("id") String id, Callback<Object> jsonObjectCallback);

        @FormUrlEncoded
        @POST("/profile/job_requests/{id}/messages")
        void sendMessage(@Path("id") String id, @Field("content") String content, Callback<JsonObject> jsonObjectCallback);

        /**
         * Retrofit leaves out a query parameter whose value is null, so getMessages sends only one
         * of the two ids.
         */
        @GET("/profile/job_requests/{id}/messages")
        void getMessages(@Path("id") String id, @Query("last_message_id") String lastId, @Query("first_message_id") String firstId, Callback<JsonObject> jsonObjectCallback);

        @FormUrlEncoded
        @POST("/profile/locations")
        void sendLocation(@Field("latitude") String latitude, @Field("longitude") String longitude, @Field("address") String address, Callback<JsonObject> jsonObjectCallback);

        @FormUrlEncoded
        @POST("/profile/invitations")
        void sendInvitations(@Field("collection") String collection, Callback<JsonObject> jsonObjectCallback);
    }

    /**
     * Year and month are passed as strings and become path segments, for example "2" and "5" give
     * /profile/schedule/2/5.
     */
    public interface CalendarService {
        @GET("/profile/schedule/{year}/{month}")
        void getEventsForMonth(@Path("year") String year, @Path("month") String month, Callback<JsonObject> jsonObjectCallback);

        @FormUrlEncoded
        @POST("/profile/events")
        void createEvent(@Field("title") String title, @Field("starts_at") long starts_at, @Field("ends_at") long ends_at, @Field("travel_time") long travel_time, Callback<JsonObject> jsonObjectCallback);

        @FormUrlEncoded
        @PUT("/profile/events/{id}")
        void updateEvent(@Path("id") String id, @Field("title") String title, @Field("starts_at") long starts_at, @Field("ends_at") long ends_at, @Field("travel_time") long travel_time, Callback<JsonObject> jsonObjectCallback);

        @DELETE("/profile/events/{id}")
        void deleteEvent(@Path("id") String id, Callback<JsonObject> jsonObjectCallback);
    }


    /**
     * Bank account and payout endpoints; the "credit card" methods post bank details such as a
     * routing code and an address.
     */
    public interface PaymentService {
        @GET("/profile/bank_accounts")
        void getCreditCard(Callback<JsonObject> jsonObjectCallback);

        @FormUrlEncoded
        @POST("/profile/bank_accounts")
        void createCreditCard(@Field("number") String number, @Field("name") String name, @Field("routing_code") String code, @Field("date_of_birth") String dob, @Field("street_address") String streetAddress, @Field("locality") String city, @Field("region") String region, @Field("postal_code") String postal, Callback<JsonObject> jsonObjectCallback);

        @FormUrlEncoded
        @PUT("/profile/bank_accounts/{id}")
        void updateCreditCard(@Path("id") String id, @Field("number") String number, @Field("name") String name, @Field("routing_code") String code, @Field("date_of_birth") String dob, @Field("street_address") String streetAddress, @Field("locality") String city, @Field("region") String region, @Field("postal_code") String postal, Callback<JsonObject> jsonObjectCallback);

        @GET("/profile/payouts")
        void getPayouts(@Query("page") int page, Callback<JsonObject> jsonObjectCallback);

        @POST("/profile/payouts/{id}/report")
        void report(@Path("id") String id, Callback<JsonObject> jsonObjectCallback);
    }

    /**
     * The converter parses the list straight into Service objects. The list is stored in the
     * static Service.services field, and cb receives only nulls, so callers read the result from
     * that field.
     */
    public void getUserServices(Callback<Object> cb) {
        hud.show();
        profileService.getUserServices(new Callback<List<Service>>() {
            @Override
            public void success(List<Service> services, Response response) {
                hud.dismiss();
                Service.services = services;
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Sends the service's id, enabled flag and hourly rate; the reply body is ignored.
     */
    public void updateUserService(Service service, final Callback<Object> cb) {
        hud.show();
        profileService.updateUserService(service.id, service.isEnabled(), service.getHourlyRate(), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }


    /**
     * Each element of the reply's "data" array is turned back into text and parsed as a
     * JobRequest. A three-element array gives a three-item list in the same order, and an empty
     * array gives an empty list. A reply without "data" makes the loop fail.
     */
    public void getJobRequests(int page, final Callback<List<JobRequest>> cb) {
        hud.show();
        profileService.getJobRequests(page, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                Gson gson = new Gson();
                List<JobRequest> requests = new ArrayList<>();
                for (int i = 0; i < json.getAsJsonArray("data").size(); i++) {
                    JobRequest jobRequest = gson.fromJson(json.getAsJsonArray("data").get(i).toString(), JobRequest.class);
                    requests.add(jobRequest);
                }
                cb.success(requests, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * The job is read from the "job_request" member of the reply and passed to cb with a null
     * Response.
     */
    public void getJobRequest(String id, final Callback<JobRequest> cb) {
        hud.show();
        profileService.getJobRequest(id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                Gson gson = new Gson();
                JobRequest jobRequest = gson.fromJson(json.getAsJsonObject("job_request").toString(), JobRequest.class);
                cb.success(jobRequest, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * acceptJob, finishJob, requestMoreTime, cancelJob and startJob share the same pattern: the
     * reply body is discarded, and success only means the server accepted the change.
     */
    public void acceptJob(String id, final Callback<Object> cb) {
        hud.show();
        profileService.acceptJob(id, new Callback<Object>() {
            @Override
            public void success(Object obj, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    public void finishJob(String id, final Callback<Object> cb) {
        hud.show();
        profileService.finishJob(id, new Callback<Object>() {
            @Override
            public void success(Object obj, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    public void requestMoreTime(String id, int time, final Callback<Object> cb) {
        hud.show();
        profileService.requestMoreTime(id, time, new Callback<Object>() {
            @Override
            public void success(Object obj, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Uses the cached token field as last set or read; it does not re-read preferences.
     */
    public String invoiceUrl(String id) {
        // the auth token is passed as a query parameter for this endpoint
        return context.getString(R.string.base_url) + "/profile/payouts/" + id + ".pdf?authorization_token=" + jwt;
    }

    public void cancelJob(String id, final Callback<Object> cb) {
        hud.show();
        profileService.cancelJob(id, new Callback<Object>() {
            @Override
            public void success(Object obj, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    public void startJob(String id, final Callback<Object> cb) {
        hud.show();
        profileService.startJob(id, new Callback<Object>() {
            @Override
            public void success(Object obj, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    public void sendMessage(String id, String content, final Callback<Object> cb) {
        hud.show();
        profileService.sendMessage(id, content, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * isNewest picks which query parameter carries messageId. For example, ("42", true) sends
     * last_message_id=42, and ("42", false) sends first_message_id=42. A null messageId sends
     * neither.
     */
    public void getMessages(String messageId, boolean isNewest, String jobId, final Callback<List<Message>> cb) {
        hud.show();
        String last = isNewest ? messageId : null;
        String first = isNewest ? null : messageId;
        profileService.getMessages(jobId, last, first, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                Gson gson = new Gson();
                // Parsed the same way as job requests: one Message for each "data" element, in
                // server order.
                List<Message> messages = new ArrayList<>();
                for (int i = 0; i < json.getAsJsonArray("data").size(); i++) {
                    Message message = gson.fromJson(json.getAsJsonArray("data").get(i).toString(), Message.class);
                    messages.add(message);
                }
                cb.success(messages, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    public void sendLocation(String latitude, String longitude, String address, final Callback<Object> cb) {
        hud.show();
        profileService.sendLocation(latitude, longitude, address, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }


    public void sendInvitations(String collection, final Callback<Object> cb) {
        hud.show();
        profileService.sendInvitations(collection, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Only the first element of "data" is used. An empty array makes cb.success receive null, so
     * callers must treat null as "no account on file".
     */
    public void getCreditCard(final Callback<CreditCard> cb) {
        hud.show();
        paymentService.getCreditCard(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                CreditCard card = null;
                if (json.getAsJsonArray("data").size() > 0) {
                    String cardJson = json.getAsJsonArray("data").get(0).toString();
                    Gson gson = new Gson();
                    card = gson.fromJson(cardJson, CreditCard.class);
                }
                cb.success(card, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * The eight detail fields are passed unchanged; the server's reply is ignored.
     */
    public void createCreditCard(String number, String name, String code, String dob, String streetAddress, String city, String region, String postal_code, final Callback<Object> cb) {
        hud.show();
        paymentService.createCreditCard(number, name, code, dob, streetAddress, city, region, postal_code, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Same fields as createCreditCard, plus the id that chooses which stored account is replaced.
     */
    public void updateCreditCard(String id, String number, String name, String code, String dob, String streetAddress, String city, String region, String postal_code, final Callback<Object> cb) {
        hud.show();
        paymentService.updateCreditCard(id, number, name, code, dob, streetAddress, city, region, postal_code, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Builds one Payout for each element of the page's "data" array, keeping the server's order.
     */
    public void getPayouts(int page, final Callback<List<Payout>> cb) {
        hud.show();
        paymentService.getPayouts(page, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                Gson gson = new Gson();
                List<Payout> payouts = new ArrayList<>();
                for (int i = 0; i < json.getAsJsonArray("data").size(); i++) {
                    Payout payout = gson.fromJson(json.getAsJsonArray("data").get(i).toString(), Payout.class);
                    payouts.add(payout);
                }
                cb.success(payouts, null);
            }

            @Override
            public void failure(RetrofitError error) {

                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Posts only the payout id, with no form body, and reports nothing but success or failure.
     */
    public void report(String id, final Callback<Object> cb) {
        hud.show();
        paymentService.report(id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * "data" holds one object per day, each with its own "events" array, and the result is
     * flattened. Days with 1 and 3 events give a list of 4, in day order and then in order within
     * each day.
     */
    public void getEvents(String year, String month, final Callback<List<Event>> cb) {
        hud.show();
        calendarService.getEventsForMonth(year, month, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                Gson gson = new Gson();
                List<Event> events = new ArrayList<>();
                for (int i = 0; i < json.getAsJsonArray("data").size(); i++) {
                    JsonObject day = json.getAsJsonArray("data").get(i).getAsJsonObject();
                    for (int j = 0; j < day.get("events").getAsJsonArray().size(); j++) {
                        Event event = gson.fromJson(day.get("events").getAsJsonArray().get(j), Event.class);
                        events.add(event);
                    }
                }
                cb.success(events, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Sends the event's title, start, end and travel time. The event returned under "event" is
     * passed to cb, so the caller gets the server's copy, including its id.
     */
    public void createEvent(Event event, final Callback<Event> cb) {
        hud.show();
        calendarService.createEvent(event.title, event.starts_at, event.ends_at, event.travel_time, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                Gson gson = new Gson();
                Event created = gson.fromJson(json.get("event").toString(), Event.class);
                cb.success(created, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * The event's id selects the server record; the same fields as createEvent are sent and the
     * reply is ignored.
     */
    public void updateEvent(Event event, final Callback<Object> cb) {
        hud.show();
        calendarService.updateEvent(event.id, event.title, event.starts_at, event.ends_at, event.travel_time, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }

    /**
     * Only event.id is used, so the event must already have a server id.
     */
    public void deleteEvent(Event event, final Callback<Object> cb) {
        hud.show();
        calendarService.deleteEvent(event.id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject json, Response response) {
                hud.dismiss();
                cb.success(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError(error);
                cb.failure(null);
            }
        });
    }
}
