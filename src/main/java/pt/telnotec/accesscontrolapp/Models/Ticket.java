/*
 * Serializable ticket: session, session-sector, tag code and whether it has been validated.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Ticket implements Serializable{

    public int sessionId;
    public int sessionSectorId;
    public String tagCode;
    public boolean validated;

    public Ticket(int sessionId, int sessionSectorId, String tagCode, boolean validated){
        this.sessionId = sessionId;
        this.sessionSectorId = sessionSectorId;
        this.tagCode = tagCode;
        this.validated = validated;
    }
}
