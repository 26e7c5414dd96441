/*
 * Fetches offline ticket lists and offline configuration for an event session from the server into
 * local databases, and periodically exchanges locally recorded reads with the server, merging the
 * server's records back into the local access-record table. Each of the three AsyncTask classes
 * checks connectivity, builds a bearer token from saved preferences and runs a blocking Retrofit
 * call on the background thread. On success it writes the results through the database helpers and
 * stamps a timestamp on the session's EventSessionDb row. In onPostExecute it dismisses the
 * optional progress dialog and hands a result string to the listener. runLooper reposts a
 * caller-supplied Runnable through a Handler, and uses the static updateOfflineTicketsCountsTask
 * field so it starts a new counts task only when the previous one is missing or finished.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.EventSessionDb;
import pt.telnotec.accesscontrolapp.Models.OfflineConfigBundle;
import pt.telnotec.accesscontrolapp.Models.OfflineTicketsBundle;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsBundle;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsResult;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;

import retrofit2.Call;
import retrofit2.Response;

public class OfflineUtils {
    /**
     * Prefix for every log tag written through Utils.logToFile, followed by the task name.
     */
    private static String FUNCTION = "OfflineUtils";

    /**
     * Sentinel that doInBackground returns when there is no connection; onPostExecute compares
     * against it to decide whether to show the no-internet message, and listeners receive it as
     * the result too.
     */
    private static String NO_INTERNET_ERROR = "no_internet";
    /**
     * Holds the last counts task started by runLooper so its status can be checked before starting
     * another one.
     */
    public static UpdateOfflineTicketsCountsTask updateOfflineTicketsCountsTask;

    /**
     * Receives the task's result string: a localized success or error message, the no-internet
     * sentinel, "success", or an empty string, depending on the task.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(String content);
    }

    public static class SyncOfflineTicketsTask extends AsyncTask<Void, Void, String> {

        private Context ctx;
        private OnTaskCompleted listener;
        private ProgressDialog progress;
        private boolean showInternetError;
        private long duration;
        private long beginMs;

        private Integer eventId;
        private Integer sessionId;

        /**
         * The progress dialog is created and shown here rather than in onPreExecute, so it appears
         * as soon as the task is built and should be constructed on the UI thread.
         */
        public SyncOfflineTicketsTask(Context ctx, Integer eventId, Integer sessionId, OnTaskCompleted listener, boolean showInternetErr, boolean showProgress) {
            this.ctx = ctx;
            this.eventId = eventId;
            this.sessionId = sessionId;
            this.listener = listener;
            showInternetError = showInternetErr;

            if (showProgress) {
                progress = new ProgressDialog(this.ctx);
                progress.setMessage(ctx.getString(R.string.loading_getting_offline_tickets));
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Returns before beginMs is set, so no duration is computed or logged for the
            // no-connection case.
            if (!NetworkUtils.checkInternetConnection(this.ctx)) {
                return NO_INTERNET_ERROR;
            } // end if

            beginMs = Calendar.getInstance().getTimeInMillis();
            String token = "Bearer " + Preferences.getString(this.ctx, Preferences.ACCESS_TOKEN, "");
            Call<String> call = MemoryData.getInstance().getApi().getOfflineTickets(token, this.eventId, this.sessionId);

            try {
                // execute() blocks until the server answers, which is why the call is made inside
                // doInBackground and not on the UI thread.
                Response<String> response = call.execute();

                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    OfflineTicketsBundle offlineTicketBundle = gson.fromJson(response.body(), OfflineTicketsBundle.class);
                    TicketDatabaseHelper ticketDb = new TicketDatabaseHelper(this.ctx);
                    // Existing rows for this event and session are removed first, so the stored
                    // ticket set matches the server's response instead of accumulating across
                    // syncs.
                    ticketDb.deleteAllForEventAndSession(this.eventId, this.sessionId);
                    ticketDb.bulkInsertTickets(offlineTicketBundle.tickets, this.eventId, this.sessionId);

                    // Integer division truncates to whole seconds, so a 2500 ms request is logged
                    // as 2 seconds.
                    duration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;
                    Utils.logToFile(FUNCTION + ":SyncOfflineTicketsTask", "Offline tickets received : " + offlineTicketBundle.tickets.size() + " after: " + duration + " seconds");

                    /* Update Sync Date  */
                    long today = Calendar.getInstance().getTimeInMillis();
                    EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(this.ctx);
                    // Marks when the tickets were last refreshed for this event and session, using
                    // the time after the insert rather than beginMs.
                    EventSessionDb eventSessionDb = eventSessionDbHelper.get(this.eventId, this.sessionId);
                    eventSessionDb.lastUpdateOfflineTicketsDate = today;
                    eventSessionDbHelper.updateOrInsert(eventSessionDb);

                    // The success message is formatted with the number of tickets received.
                    return ctx.getString(R.string.syncTicketFileWithSuccess, offlineTicketBundle.tickets.size());
                } // end if

                // If response returns error, check if we have to let the user to re-login
                if (response.code() == 401) { // Unauthorized
                    // Only a 401 sends the user back to login; any other non-2xx status falls
                    // through to the generic error return.
                    Utils.gotToLogin(ctx);
                } // end if
            } catch (Exception e) {
                Utils.logToFile(FUNCTION + ":SyncOfflineTicketsTask", "Exception: " + e.getMessage());
                e.printStackTrace();
            } // end try

            // Reached after a non-successful response or any exception, including failures while
            // parsing or writing to the database.
            duration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;
            Utils.logToFile(FUNCTION + ":SyncOfflineTicketsTask", "Error getting Offline tickets after: " + duration + " seconds");
            return ctx.getString(R.string.syncFileError);
        } // end doInBackground

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread: the dialog is closed first, then the listener gets the
            // result, and only then is the no-internet message shown if requested.
            super.onPostExecute(result);

            if (progress != null)
                progress.dismiss();

            if (listener != null)
                listener.onTaskCompleted(result);

            if (showInternetError && NO_INTERNET_ERROR.equals(result))
                NetworkUtils.showNoInternetConnection(ctx);
        }

    }

    /**
     * Same flow as the ticket sync, but downloads the offline configuration bundle and stamps
     * lastUpdateOfflineConfigDate.
     */
    public static class SyncOfflineConfigTask extends AsyncTask<Void, Void, String> {

        private Context ctx;
        private OnTaskCompleted listener;
        private ProgressDialog progress;
        private boolean showInternetError;
        private long duration;
        private long beginMs;

        private Integer eventId;
        private Integer sessionId;

        public SyncOfflineConfigTask(Context ctx, Integer eventId, Integer sessionId, OnTaskCompleted listener, boolean showInternetErr, boolean showProgress) {
            this.ctx = ctx;
            this.eventId = eventId;
            this.sessionId = sessionId;
            this.listener = listener;
            showInternetError = showInternetErr;

            if (showProgress) {
                progress = new ProgressDialog(this.ctx);
                progress.setMessage(ctx.getString(R.string.loading_getting_offline_config));
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!NetworkUtils.checkInternetConnection(this.ctx)) {
                return NO_INTERNET_ERROR;
            } // end if

            beginMs = Calendar.getInstance().getTimeInMillis();
            String token = "Bearer " + Preferences.getString(this.ctx, Preferences.ACCESS_TOKEN, "");
            Call<String> call = MemoryData.getInstance().getApi().getOfflineConfig(token, this.eventId, this.sessionId);

            try {
                Response<String> response = call.execute();
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    OfflineConfigBundle offlineConfig = gson.fromJson(response.body(), OfflineConfigBundle.class);
                    OfflineConfigDbHelper offlineConfigDb = new OfflineConfigDbHelper(this.ctx);
                    // Deletion is by event only, not by session, so configuration stored for every
                    // session of this event is cleared before the new bundle is inserted.
                    offlineConfigDb.deleteDataForEvent(this.eventId);
                    offlineConfigDb.insertOfflineConfigBundle(offlineConfig);

                    duration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;
                    Utils.logToFile(FUNCTION + ":SyncOfflineConfigTask", "Config File received after: " + duration + " seconds");

                    /* Update Sync Date  */
                    long today = Calendar.getInstance().getTimeInMillis();
                    EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(this.ctx);
                    EventSessionDb eventSessionDb = eventSessionDbHelper.get(this.eventId, this.sessionId);
                    eventSessionDb.lastUpdateOfflineConfigDate = today;
                    eventSessionDbHelper.updateOrInsert(eventSessionDb);

                    return ctx.getString(R.string.syncFileWithSuccess);
                } // end if

                // If response returns error, check if we have to let the user to re-login
                if (response.code() == 401) { // Unauthorized
                    Utils.gotToLogin(ctx);
                } // end if
            } catch (Exception e) {
                Utils.logToFile(FUNCTION + ":SyncOfflineConfigTask", "Exception: " + e.getMessage());
                e.printStackTrace();
            } // end try

            duration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;
            Utils.logToFile(FUNCTION + ":SyncOfflineConfigTask", "Error getting Config File after: " + duration + " seconds");
            return ctx.getString(R.string.syncFileError);
        } // end doInBackground

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progress != null)
                progress.dismiss();

            if (listener != null)
                listener.onTaskCompleted(result);

            if (showInternetError && NO_INTERNET_ERROR.equals(result))
                NetworkUtils.showNoInternetConnection(ctx);
        }

    }

    /**
     * Sends locally recorded reads plus a last-update timestamp to the server, then merges the
     * reads the server returns into the local access records and records when this sync happened.
     */
    public static class UpdateOfflineTicketsCountsTask extends AsyncTask<Void, Void, String> {

        private Context ctx;
        private OnTaskCompleted listener;
        private ProgressDialog progress;
        private boolean showInternetError;
        /**
         * Time captured by the caller when it decided to sync; on success it becomes
         * lastSyncOfflineReads, so the next interval is measured from that decision, not from when
         * the task finished.
         */
        private long currentDate;

        private Integer eventId;
        private Integer sessionId;
        /**
         * Timestamp sent to the server; doInBackground replaces it with 0 when syncAll is set, or
         * with a fixed early value when it is 0.
         */
        private long lastUpdateTime;

        private EventSessionDBHelper eventSessionDbHelper;
        private AccessRecordDBHelper accessRecordsDbHelper;
        /**
         * When true, every local record is sent regardless of its synced flag and lastUpdateTime
         * is sent as 0.
         */
        private boolean syncAll;

        // DEBUG INFO
        private long beginMs;
        /**
         * Set once in onPreExecute and used for the total task duration, while beginMs is reset
         * before each phase to time it separately.
         */
        private long beginTaskMs;
        private int sentRecords = 0;
        private int receivedRecords = 0;
        private long serviceDuration;
        private long processedResultsDuration;
        private long updateDbDuration;

        public UpdateOfflineTicketsCountsTask(Context ctx, Integer eventId, Integer sessionId, long currentDate, long lastUpdateTime, OnTaskCompleted listener, boolean showProgress, boolean showInternetErr, boolean syncAll) {
            this.ctx = ctx;
            this.eventId = eventId;
            this.sessionId = sessionId;
            this.currentDate = currentDate;
            this.lastUpdateTime = lastUpdateTime;
            this.listener = listener;
            this.showInternetError = showInternetErr;
            this.syncAll = syncAll;

            // Helpers are created in the constructor and reused by doInBackground for both the
            // initial read and the final writes.
            accessRecordsDbHelper = new AccessRecordDBHelper(this.ctx);
            eventSessionDbHelper = new EventSessionDBHelper(this.ctx);

            if (showProgress) {
                progress = new ProgressDialog(this.ctx);
                progress.setMessage(ctx.getString(R.string.loading_updating_offline_tickets_counts));
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            beginMs = Calendar.getInstance().getTimeInMillis();
            beginTaskMs = Calendar.getInstance().getTimeInMillis();
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!NetworkUtils.checkInternetConnection(this.ctx)) {
                Utils.logToFile( FUNCTION + ":UpdateOfflineTicketsCountsTask", "Error no internet available to run...");
                return NO_INTERNET_ERROR;
            } // end if


            // GET OFFLINE RECORDS IN LOCAL DATABASE
            HashMap<String, OfflineValidRead> readsHashMap = accessRecordsDbHelper.getAllRecordsInHashMap(this.eventId, this.sessionId);
            // Filled with the subset of records to send; lookups below and the put at the filter
            // use the barcode as key.
            HashMap<String, OfflineValidRead> readsHashMapToUpdate = new HashMap<>();

            if (syncAll) {
                // The full map itself is reused here, not copied, so the sent set and the lookup
                // map are the same object.
                readsHashMapToUpdate = readsHashMap;
            } else {
                // GET ONLY THE RECORDS THAT WERE NOT YET SENT TO CMS
                for (OfflineValidRead rec : readsHashMap.values()) {
                    // Without syncAll only reads not yet acknowledged by the server are sent.
                    if (!rec.synced) {
                        readsHashMapToUpdate.put(rec.barcode, rec);
                    } // end if
                } // end for each
            }

            if(syncAll) {
                // Zero is sent when syncAll is set; in onPostExecute this value makes the toast
                // show a date instead of a time.
                lastUpdateTime = 0;
            } else {
                if(lastUpdateTime == 0) {
                    // ROUGHLY THE START OF THE YEAR 2000, IN MILLISECONDS SINCE THE EPOCH (1970)
                    lastUpdateTime = 946704000000L;
                } // end if
            } // end if

            Call<String> call;
            Response<String> response;
            Gson gson;
            UpdateOfflineValidReadsBundle updateOfflineValidReadsBundle = new UpdateOfflineValidReadsBundle(Utils.getDeviceSerialNumber(ctx), sessionId, lastUpdateTime, readsHashMapToUpdate);
            // Kept only for the log line and toast in onPostExecute.
            sentRecords = readsHashMapToUpdate.size();

            // Reset so serviceDuration covers only the web service call, not the database read
            // above.
            beginMs = Calendar.getInstance().getTimeInMillis();
            String token = "Bearer " + Preferences.getString(this.ctx, Preferences.ACCESS_TOKEN, "");
            call = MemoryData.getInstance().getApi().updatetOfflineTicketsCounts(token, updateOfflineValidReadsBundle);

            try {
                response = call.execute();

                if (response.isSuccessful()) {
                    serviceDuration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;

                    gson = new Gson();
                    // A body that parses to null is tolerated: the merge loop is skipped but the
                    // synced flags and sync date are still updated.
                    UpdateOfflineValidReadsResult updateOfflineValidReadsResult = gson.fromJson(response.body(), UpdateOfflineValidReadsResult.class);

                    try {
                        // Use those 3 lists to optimize database usage:
                        List<OfflineValidRead> validReadsToInsert = new ArrayList<>();
                        List<OfflineValidRead> validReadsToUpdate = new ArrayList<>();
                        List<String> localValidReadsToUpdateSynced = new ArrayList<>();

                        // If the server returned any synced tickets:
                        if (updateOfflineValidReadsResult != null && updateOfflineValidReadsResult.synctickets != null && updateOfflineValidReadsResult.synctickets.size() > 0) {
                            receivedRecords = updateOfflineValidReadsResult.synctickets.size();
                            beginMs = Calendar.getInstance().getTimeInMillis();

                            for (OfflineValidRead offlineValidReadFromServer : updateOfflineValidReadsResult.synctickets) {
                                long dtin = offlineValidReadFromServer.Dtin;
                                long dtOut = offlineValidReadFromServer.DtOut;
                                OfflineValidRead localValidRead = readsHashMap.get(offlineValidReadFromServer.barcode);

                                if (localValidRead != null) {
                                    // If this ticket record already exists in local database:
                                    // Check and compare if local Dtin is older than the one from server and store newer Dtin and nin:
                                    if (dtin > localValidRead.Dtin) {
                                        localValidRead.Dtin = dtin;
                                        localValidRead.nin = offlineValidReadFromServer.nin;
                                    }
                                    // Check and compare if local DtOut is older than the one from server and store newer DtOut and nout:
                                    if (dtOut > localValidRead.DtOut) {
                                        localValidRead.DtOut = dtOut;
                                        localValidRead.nout = offlineValidReadFromServer.nout;
                                    }
                                    // Door identifiers are always taken from the server, whichever
                                    // timestamps won, and the record is marked synced.
                                    localValidRead.doorId = offlineValidReadFromServer.doorId;
                                    localValidRead.doorIdCMS = offlineValidReadFromServer.doorIdCMS;
                                    localValidRead.synced = true;

                                    validReadsToUpdate.add(localValidRead);
                                } else {
                                    // If this offline validRead from server is not on local db yet adds to list then:
                                    OfflineValidRead newReadToInsert = new OfflineValidRead(
                                            offlineValidReadFromServer.barcode,
                                            offlineValidReadFromServer.sessionId,
                                            offlineValidReadFromServer.doorId,
                                            offlineValidReadFromServer.doorIdCMS,
                                            offlineValidReadFromServer.IdsessaoSector,
                                            offlineValidReadFromServer.nin,
                                            dtin,
                                            offlineValidReadFromServer.nout,
                                            dtOut,
                                            offlineValidReadFromServer.doorName,
                                            offlineValidReadFromServer.IdBilheteEstado,
                                            true
                                    );
                                    validReadsToInsert.add(newReadToInsert);
                                } // end if
                            } // end foreach synctickets from server

                            processedResultsDuration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;
                        } // end if


                        // Reset so updateDbDuration covers only the database writes that follow.
                        beginMs = Calendar.getInstance().getTimeInMillis();

                        // CHECK WHICH RECORDS NEED TO BE UPDATED WITH NEW "synced = true"
                        for (OfflineValidRead rec : updateOfflineValidReadsBundle.readsList.values()) {
                            if(!rec.synced){
                                localValidReadsToUpdateSynced.add(rec.barcode);
                            } // end if
                        } // end for each records in  list to send to CMS Webservice


                        /* UPDATE DATABASE WITH NEW INFORMATION FROM WEBSERVICE */
                        if(localValidReadsToUpdateSynced.size() > 0){
                            accessRecordsDbHelper.updateSyncedStatusBulk(localValidReadsToUpdateSynced, this.eventId, this.sessionId, true);
                        } // end if


                        if(validReadsToUpdate.size() > 0) {
                            accessRecordsDbHelper.updateRecordsBulk(validReadsToUpdate, this.eventId);
                        } // end if


                        if(validReadsToInsert.size() > 0) {
                            accessRecordsDbHelper.insertRecordsBulk(validReadsToInsert, this.eventId);
                        } // end if


                        /* Update LastUpdate Time Sync  */
                        EventSessionDb eventSessionDb = eventSessionDbHelper.get(this.eventId, this.sessionId);
                        // Stored only when processing reaches this point; if an exception is
                        // thrown earlier, the old value stays and runLooper will find the session
                        // due again.
                        eventSessionDb.lastSyncOfflineReads = currentDate;
                        eventSessionDbHelper.updateOrInsert(eventSessionDb);

                        updateDbDuration = (Calendar.getInstance().getTimeInMillis() - beginMs) / 1000;

                        return "success";
                    } catch (Exception e) {
                        Utils.logToFile(FUNCTION + ":UpdateOfflineTicketsCountsTask", "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // Errors while processing the results are only logged; the request itself succeeded
                    return "success";
                } else {
                    // Response not successfull. Check what might have gone wrong and log result:
                    Utils.logToFile(FUNCTION + ":UpdateOfflineTicketsCountsTask", "Response not successful: " + response.code());

                    // If response returns error, check if we have to let the user to re-login
                    if (response.code() == 401) { // Unauthorized
                        Utils.gotToLogin(ctx);
                    }
                }

            } catch(Exception e){
                    Utils.logToFile(FUNCTION + ":UpdateOfflineTicketsCountsTask", "Exception: " + e.getMessage());
                    e.printStackTrace();
            }

            // An empty result marks failure; onPostExecute treats anything other than "success",
            // including the no-internet sentinel, as not successful.
            return ""; // The request failed
        } // end doInBackground

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfHours = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy-MM-dd");

            if ("success".equals(result)) {
                // Total time since onPreExecute, spanning the web call, merge and database writes.
                long totalTaskDuration = Calendar.getInstance().getTimeInMillis() - beginTaskMs;
                StringBuilder s = new StringBuilder();
                // Durations above 1000 ms are reported in whole seconds, so 1500 ms reads as 1
                // seconds, while exactly 1000 ms reads as 1000 milliseconds.
                if(totalTaskDuration > 1000) {
                    s.append("Task ended after " + (totalTaskDuration/1000) + " seconds.");
                } else {
                    s.append("Task ended after " + totalTaskDuration + " milliseconds.");
                }
                s.append(" Sent " + sentRecords + " records and received " + receivedRecords + " new ones.");
                s.append(" Last_Update_Date_Sent: " + sdf.format(lastUpdateTime) + ".");
                s.append(" Web_Service_Duration: " + serviceDuration + " seconds.");
                s.append(" Processed_Results_Duration: " + processedResultsDuration + " seconds.");
                s.append(" Update_Database_Duration: " + updateDbDuration + " seconds.");
                Utils.logToFile(FUNCTION + ":UpdateOfflineTicketsCountsTask", s.toString());

                // DEBUG MESSAGE:
                String formatetdMsg = (lastUpdateTime > 946704000000L) ? sdfHours.format(lastUpdateTime) : sdfYear.format(lastUpdateTime);
                Toast.makeText( this.ctx, "UpdateOfflineTicketsCounts (" + totalTaskDuration/1000 + "s). Sent: " + sentRecords + ". Received: " + receivedRecords + ". Last_Update_Sent: " + formatetdMsg, Toast.LENGTH_LONG).show();
            } else {
                // Shown for every non-success result, including the no-internet case, before the
                // dialog is dismissed and the listener is called.
                Toast.makeText(this.ctx, "UpdateOfflineTicketsCounts: Response not successful", Toast.LENGTH_LONG).show();
            }

            if (progress != null)
                progress.dismiss();

            if (listener != null)
                listener.onTaskCompleted(result);

            if (showInternetError && NO_INTERNET_ERROR.equals(result))
                NetworkUtils.showNoInternetConnection(ctx);
        }

    }

    /**
     * Decides whether the counts task is due, starts it if no earlier one is still pending or
     * running, and always reposts the given Runnable on uiHandler so the check repeats.
     */
    public static void runLooper(Context ctx, int eventId, int sessionId, OnTaskCompleted listener, Runnable task, Handler uiHandler) {
        // The interval is in milliseconds, since it is compared with differences of epoch
        // milliseconds and passed to postDelayed.
        int timeBetweenUpdates = Preferences.getInt(ctx, Preferences.TIME_BETWEEN_UPDATES_OFFLINE_READS, Utils.timeBetweenUpdatesOffline);

        EventSessionDBHelper eventSessionDbHelper = new EventSessionDBHelper(ctx);
        EventSessionDb eventSessionDb = eventSessionDbHelper.get(eventId, sessionId);
        long currentDate = Calendar.getInstance().getTimeInMillis();
        long lastUpdateTime = eventSessionDb.lastSyncOfflineReads;
        // Example with a 60000 ms interval: a last sync 40000 ms ago is not due and the Runnable
        // is reposted after 20000 ms; one 70000 ms ago starts the task and reposts after 60000 ms.
        long timeToUpdate = currentDate - lastUpdateTime;

        // If first time calling or time passed since last update is more than settings predefined time then sync now:
        if (eventSessionDb.lastSyncOfflineReads == 0 || timeToUpdate > timeBetweenUpdates) {
            // A task in PENDING or RUNNING state is left alone and only a toast and a log line
            // report it.
            if (updateOfflineTicketsCountsTask == null || updateOfflineTicketsCountsTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Runs without a progress dialog, without the no-internet message and with syncAll
                // false, sending only unsynced reads.
                updateOfflineTicketsCountsTask = new UpdateOfflineTicketsCountsTask(ctx, eventId, sessionId, currentDate, eventSessionDb.lastSyncOfflineReads, listener, false, false, false);
                // The default serial executor would queue this behind any other AsyncTask, which
                // the thread pool avoids.
                updateOfflineTicketsCountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // allows task to run in parallel with others
            } else {
                Toast.makeText(ctx, "Update Offline Tickets already running...", Toast.LENGTH_SHORT).show();
                Utils.logToFile(FUNCTION, "Update Offline Tickets already running...");
            }

            // Reposted even when the task was skipped because one was already running, so the
            // check keeps repeating every interval.
            uiHandler.postDelayed(task, timeBetweenUpdates); // calls looper after timeBetweenUpdates
        } else { // SYNCED RECENTLY: SCHEDULE THE NEXT RUN FOR WHEN THE INTERVAL ENDS
            long remainingTimeForUpdate = timeBetweenUpdates - timeToUpdate;
            uiHandler.postDelayed(task, remainingTimeForUpdate); // calls looper again in remainingTimeForUpdate milliseconds
        } // end if
    }

}
