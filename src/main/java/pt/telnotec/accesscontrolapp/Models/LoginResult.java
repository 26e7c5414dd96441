/*
 * Serializable login response: a token, the user id, access level, partner label and id, whether
 * tickets may be inserted, and the events available.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class LoginResult implements Serializable
{
    public String token;
    public int userid;
    public int accessLevel;
    public List<Event> eventsList;
    public boolean canInsertTicket;
    public String partnerLabel;

    public int partnerId;

    /**
     * The arguments come in a different order from the fields, with canInsertTicket before
     * eventsList and partnerId last.
     */
    public LoginResult(String token, int userid, int accessLevel, boolean canInsertTicket, List<Event> eventsList, String partnerLabel, int partnerId)
    {
        this.token = token;
        this.userid = userid;
        this.accessLevel = accessLevel;
        this.canInsertTicket = canInsertTicket;
        // The list is stored as passed, so later changes to it by the caller show up here.
        this.eventsList = eventsList;
        this.partnerLabel = partnerLabel;
        this.partnerId = partnerId;
    }
}
