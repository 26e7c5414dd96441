/*
 * Carries the tag code together with the event, session and door it was read at, in one object
 * built by the constructor and sent as a request body.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * Body of the validation requests (validateIntegratedAccess, validateExpressAccess,
 * activateTagSlot): the code read and where it was read, from the ValidationBundle.
 */
public class AccessValidationInfo implements Serializable
{
    public String tagCode;
    public int eventId;
    public int sessionId;
    /**
     * Two door numbers travel together, doorId and doorIdCMS, and the constructor takes them in
     * that order.
     */
    public int doorId;
    public int doorIdCMS;

    public AccessValidationInfo(String tagCode, int eventId, int sessionId, int doorId, int doorIdCMS)
    {
        this.tagCode = tagCode;
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.doorId = doorId;
        this.doorIdCMS = doorIdCMS;
    }
}
