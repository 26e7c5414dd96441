/*
 * Wraps a list of events in one serializable object, so the list can be passed and stored whole.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

/**
 * The events a user may choose from. Passed between screens and kept as JSON in the preferences.
 */
public class EventListBundle implements Serializable
{
    public List<Event> events;

    public EventListBundle(List<Event> events)
    {
        this.events = events;
    }
}
