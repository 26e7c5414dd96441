/*
 * Serializable door of an event, with a colour and two labels, identified by both a local doorId
 * and a doorIdCMS.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Door implements Serializable{

    public int doorId;
    /**
     * A second identifier kept next to doorId; the sector checks in OfflineTicket and
     * OfflineValidRead match on doorId only.
     */
    public int doorIdCMS;
    public int eventId;
    public String doorLabel;
    public String doorShortDesc;
    public String doorColor;

    public Door(int doorId, int doorIdCMS, int eventId, String doorLabel, String doorShortDesc, String doorColor){
        this.doorId = doorId;
        this.doorIdCMS = doorIdCMS;
        this.eventId = eventId;
        this.doorLabel = doorLabel;
        this.doorShortDesc = doorShortDesc;
        this.doorColor = doorColor;
    }
}
