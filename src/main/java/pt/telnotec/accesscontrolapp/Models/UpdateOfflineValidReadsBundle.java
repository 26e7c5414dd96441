/*
 * Serializable request for syncing offline reads: the terminal serial number, the session, the
 * last update time and a String-keyed map of reads.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.HashMap;

public class UpdateOfflineValidReadsBundle implements Serializable
{
    public String terminalSerialNumber;
    public Integer sessionId;
    /**
     * A long in whatever unit the caller passes, 0 if it never ran.
     */
    public long lastUpdateTime;
    public HashMap<String, OfflineValidRead> readsList;

    public UpdateOfflineValidReadsBundle(String terminalSerialNumber, Integer sessionId, long lastUpdateTime, HashMap<String, OfflineValidRead> readsList){
        this.terminalSerialNumber = terminalSerialNumber;
        this.sessionId = sessionId;
        this.lastUpdateTime = lastUpdateTime;
        this.readsList = readsList;
    }
}
