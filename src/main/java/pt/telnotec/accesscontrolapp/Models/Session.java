/*
 * Serializable event session with a name and a reentry flag. Four constructors fill different
 * subsets of the fields, leaving the rest at Java defaults.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Session implements Serializable
{
    public int sessionId;
    public int eventId;
    public String sessionName;
    public boolean reentry;

    public Session(int sessionId, int eventId, String sessionName, boolean reentry)
    {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.reentry = reentry;
    }

    /**
     * eventId stays 0 and reentry false.
     */
    public Session(int sessionId, String sessionName)
    {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
    }

    /**
     * Takes eventId first, unlike the four-argument form, which starts with sessionId; sessionName
     * stays null.
     */
    public Session(int eventId, int sessionId)
    {
        this.eventId = eventId;
        this.sessionId = sessionId;

    }

    /**
     * Only the event is set; sessionId is 0 and sessionName is null.
     */
    public Session(int eventId)
    {
        this.eventId = eventId;

    }


}
