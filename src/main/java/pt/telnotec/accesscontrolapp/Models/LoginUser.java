/*
 * Serializable user record for offline login: event, ids, credentials, partner, access level and
 * the ticket-insert flag.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class LoginUser implements Serializable{

    public int eventId;
    public int userId;
    public String username;
    /**
     * Stored exactly as given to the constructor.
     */
    public String password;
    public int partnerId;
    public int accessLevel;
    public boolean canInsertTicket;

    public LoginUser(int eventId, int userId, String username, String password, int partnerId, int accessLevel, boolean canInsertTicket){
        this.eventId = eventId;
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.partnerId = partnerId;
        // An int level, copied as is from the argument.
        this.accessLevel = accessLevel;
        this.canInsertTicket = canInsertTicket;
    }
}
