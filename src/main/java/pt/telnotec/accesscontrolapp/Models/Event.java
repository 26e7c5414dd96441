/*
 * Serializable event with a name, a photo and three flags: whether accreditations are controlled,
 * whether wristbands are controlled, and whether tickets may be inserted.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Event implements Serializable
{
    public int eventId;
    public String eventName;
    public String photo;
    public boolean controlAccreditations;
    public boolean controlWristbands;
    /**
     * LoginResult and LoginUser carry a flag of the same name, kept apart from this one.
     */
    public boolean canInsertTicket;


    public Event(int eventId, String eventName, String photo, boolean controlAccreditations, boolean controlWristbands, boolean canInsertTicket)
    {
        this.eventId = eventId;
        this.eventName = eventName;
        this.photo = photo;
        this.controlAccreditations = controlAccreditations;
        this.controlWristbands = controlWristbands;
        this.canInsertTicket=canInsertTicket;
    }

    /**
     * Returns only the name, so any text rendering of an Event, such as string concatenation,
     * shows that name, or "null" when it is unset.
     */
    @Override
    public String toString() {
        return eventName;
    }
}
