/*
 * A plain Serializable value object that bundles an event's sessions, its doors and the
 * new-session flag; the constructor stores both lists as given, without copying them.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

/**
 * The sessions and doors of an event, and whether the user may start a new session.
 */
public class SessionsDoorsResponse implements Serializable
{
    public List<Session> sessions;
    public List<Door> doors;
    public boolean canAddSession;

    public SessionsDoorsResponse(List<Session> sessions, List<Door> doors, boolean canAddSession)
    {
        this.sessions = sessions;
        this.doors = doors;
        this.canAddSession = canAddSession;
    }
}
