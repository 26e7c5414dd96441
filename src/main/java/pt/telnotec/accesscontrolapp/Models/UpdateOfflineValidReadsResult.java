/*
 * Serializable reply wrapping the list of synced reads, stored as passed.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class UpdateOfflineValidReadsResult implements Serializable
{

    public List<OfflineValidRead> synctickets;
    /**
     * The Syncbilhetes argument goes into synctickets.
     */
    public UpdateOfflineValidReadsResult(List<OfflineValidRead> Syncbilhetes){
        this.synctickets = Syncbilhetes;
    }
}
