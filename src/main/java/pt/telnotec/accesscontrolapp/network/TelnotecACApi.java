package pt.telnotec.accesscontrolapp.network;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.AppVersion;
import pt.telnotec.accesscontrolapp.Models.HTMLSessionInfo;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.Report;
import pt.telnotec.accesscontrolapp.Models.Sector;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.Models.TagDataAndHistory;
import pt.telnotec.accesscontrolapp.Models.Ticket;
import pt.telnotec.accesscontrolapp.Models.TicketInfo;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsBundle;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths that start with "/" are resolved by Retrofit from the host root, while paths without it
 * are appended to the base URL path. With the current base URL, which has no path, both forms
 * reach the same address. If a path segment is ever added to the base URL, only the relative paths
 * will include it. The client never adds the Authorization header itself. Each authenticated call
 * takes it as an argument, and getNewestAppVersion, login, testConnectivity and sendReportViaEmail
 * send none. Fields declared in an interface are implicitly public static final, so the client and
 * Retrofit instance below are built once and shared by every caller.
 */
public interface TelnotecACApi {
    /**
     * Get Newest App Version
     *
     * @param appTypeId App type ID
     * @return AppVersion
     */
    @GET("/api/appversion/getNewestAppVersion")
    Call<AppVersion> getNewestAppVersion(@Query("appTypeId") Integer appTypeId);

    /**
     * Login
     *
     * @param loginInfo Login Information (from LoginInfo Model)
     * @return LoginResult
     */
    @POST("/api/login/loginAppAccessValidation")
    Call<LoginResult> login(@Body LoginInfo loginInfo);

    /**
     * Test Connectivity
     *
     * @return String
     */
    @GET("/api/test/testConnectivity")
    Call<String> testConnectivity();

    /**
     * Get Sessions And Doors
     *
     * @param authorization Authorization header value
     * @param eventId       Event ID
     * @return SessionDoorsResponse
     */
    @GET("/api/accesses/getSessionsAndDoors")
    Call<SessionsDoorsResponse> getSessionsAndDoors(@Header("Authorization") String authorization, @Query("eventId") Integer eventId);

    /**
     * Add Session
     *
     * @param authorization Authorization header value
     * @param session       Session Model holding the eventId of the new session
     * @return Session, the new session with its sessionId and sessionName
     */
    @POST("/api/accesses/addSession")
    Call<Session> addSession(@Header("Authorization") String authorization, @Body Session session);

    /**
     * Validate Integrated Access
     *
     * @param authorization              Authorization header value
     * @param AccessValidationInfoModel AccessValidationInfo Model
     * @return AccessValidationResult
     */
    @POST("api/accesses/validateIntegratedAccess")
    Call<AccessValidationResult> validateIntegratedAccess(@Header("Authorization") String authorization, @Body AccessValidationInfo AccessValidationInfoModel);

    /**
     * Validate Express Access
     *
     * @param authorization              Authorization header value
     * @param AccessValidationInfoModel AccessValidationInfo Model
     * @return AccessValidationResult
     */
    @POST("api/accesses/validateExpressAccess")
    Call<AccessValidationResult> validateExpressAccess(@Header("Authorization") String authorization, @Body AccessValidationInfo AccessValidationInfoModel);

    /**
     * Get Tag Data And History
     *
     * @param authorization Authorization header value
     * @param eventId       Event ID
     * @param tagCode       Tag Code
     * @return TagDataAndHistory
     */
    @GET("/api/tags/getTagDataAndHistory")
    Call<TagDataAndHistory> getTagDataAndHistory(@Header("Authorization") String authorization, @Query("eventId") Integer eventId, @Query("tagCode") String tagCode);

    /**
     * Get Session Information
     *
     * @param authorization Authorization header value
     * @param sessionId     Session ID
     * @return HTMLSessionInfo
     */
    @GET("/api/information/getSessionInfo")
    Call<HTMLSessionInfo> getHTMLSessionInfo(@Header("Authorization") String authorization, @Query("sessionId") Integer sessionId);

    /**
     * ClearTagDataAndLogs
     *
     * @param authorization Authorization header value
     * @param eventId       Event ID
     * @param tagCode       Tag Code
     * @return String
     */
    @GET("/api/tags/clearTagDataAccessesAndLogs")
    Call<String> clearTagDataAndLogs(@Header("Authorization") String authorization, @Query("eventId") Integer eventId, @Query("tagCode") String tagCode);

    /**
     * Get TicketInfo
     *
     * @param authorization Authorization header value
     * @param tagCode       Tag Code
     * @return TicketInfo
     */
    @GET("/api/tickets/getTicketInfo")
    Call<TicketInfo> getTicketInfo(@Header("Authorization") String authorization, @Query("tagCode") String tagCode);

    /**
     * Activate Tag Slot
     *
     * @param authorization            Authorization header value
     * @param activateTagSlotInfoModel AccessValidationInfo Model
     * @return AccessValidationResult
     */
    @POST("api/tagsApp/activateTagSlot")
    Call<AccessValidationResult> activateTagSlot(@Header("Authorization") String authorization, @Body AccessValidationInfo activateTagSlotInfoModel);

    /**
     * Get Sectors
     *
     * @param authorization            Authorization header value
     * @param sessionId                SessionId
     * @return List<Sector>
     */
    @GET("/api/tickets/getSectors")
    Call<List<Sector>> getSectors(@Header("Authorization") String authorization, @Query("sessionId") Integer sessionId);

    /**
     * Insert Ticket
     *
     * @param authorization Authorization header value
     * @param ticketModel   Ticket Model
     * @return Integer
     */
    @POST("api/tickets/insertTicket")
    Call<Integer> insertTicket(@Header("Authorization") String authorization, @Body Ticket ticketModel);

    /**
     * GetOfflineConfig
     *
     * @param authorization Authorization header value
     * @return String
     */
    @GET("/api/offlinetickets/getOfflineConfig")
    Call<String> getOfflineConfig(@Header("Authorization") String authorization, @Query("eventId") Integer eventId, @Query("sessionId") Integer sessionId);

    /**
     * GetOfflineTickets
     *
     * @param authorization Authorization header value
     * @return String
     */
    @GET("/api/offlinetickets/getOfflineTickets")
    Call<String> getOfflineTickets(@Header("Authorization") String authorization, @Query("eventId") Integer eventId, @Query("sessionId") Integer sessionId);

    /**
     * updatetOfflineTicketsCounts
     *
     * @param authorization Authorization header value
     * @return String
     */
    @POST("api/offlinetickets/updatetOfflineTicketsCounts")
    Call<String> updatetOfflineTicketsCounts(@Header("Authorization") String authorization, @Body UpdateOfflineValidReadsBundle updateOfflineValidReadsBundleModel);

    /**
     * sendReportViaEmail
     *
     * @return String
     */
    @POST("api/report/sendReportViaEmail")
    Call<String> sendReportViaEmail(@Body Report reportModel);

    // Shared client with long read/write timeouts
    OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5 * 60, TimeUnit.SECONDS)
            .writeTimeout(5 * 60, TimeUnit.SECONDS)
            .build();

    /**
     * Retrofit requires the base URL to end with "/", and the builder throws without it. Gson
     * converts both request bodies and responses, including the Call<String> and Call<Integer>
     * results. The client gives up connecting after 5 seconds but lets a read or write wait 5 * 60
     * = 300 seconds for data. A stalled offline-ticket download can therefore hang for up to five
     * minutes before failing.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://api.accesscontrol.example/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
}
