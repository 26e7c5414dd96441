/*
 * Serializable bundle of what a validation needs: the event, the access name, the session and the
 * door, each stored as passed.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class ValidationBundle implements Serializable
{
    public Event event;
    public String accessName;
    public Session session;
    public Door door;

    public ValidationBundle(Event event, String accessName, Session session, Door door) {
        this.event = event;
        this.accessName = accessName;
        this.session = session;
        this.door = door;
    }
}
