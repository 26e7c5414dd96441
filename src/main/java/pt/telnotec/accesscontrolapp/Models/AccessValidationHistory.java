/*
 * Serializable record of one access validation: the event, the user, the scanned tag code, the
 * access group, the state, the status text, a timestamp and a photo, all set once by the single
 * constructor.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class AccessValidationHistory implements Serializable
{
    public String accessName;
    public String name;
    public String username;
    public String statusMessage;
    public Integer state;
    public Integer eventId;
    public String tagCode;
    /**
     * Private with no accessor here, so only the constructor writes it.
     */
    private String status;
    public long timestamp;
    public String photo;

    /**
     * The constructor's parameter order differs from the field order, and groupCA has no field of
     * its own: it lands in accessName.
     */
    public AccessValidationHistory(Integer eventId, String username, String tagCode, String groupCA, Integer state, String name, String status, String statusMessage, long timestamp, String photo)
    {
        this.eventId = eventId;
        this.username = username;
        this.tagCode = tagCode;
        this.name = name;
        this.accessName = groupCA;
        this.state = state;
        this.statusMessage = statusMessage;
        this.status = status;
        this.timestamp = timestamp;
        this.photo = photo;
    }
}
