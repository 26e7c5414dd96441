/*
 * Serializable record tying an event id and a session id to three long stamps: the last offline
 * read sync and the last offline ticket and config updates. All five values are set once by the
 * constructor, with the stamps in whatever unit the caller passes.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class EventSessionDb implements Serializable {
    public int eventId;
    public int sessionId;
    public long lastSyncOfflineReads;
    public long lastUpdateOfflineTicketsDate;
    public long lastUpdateOfflineConfigDate;


    public EventSessionDb(int eventId, int sessionId, long lastSyncOfflineReads, long lastUpdateOfflineTicketsDate, long lastUpdateOfflineConfigDate){
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.lastSyncOfflineReads = lastSyncOfflineReads;
        this.lastUpdateOfflineTicketsDate = lastUpdateOfflineTicketsDate;
        this.lastUpdateOfflineConfigDate = lastUpdateOfflineConfigDate;
    }
}
