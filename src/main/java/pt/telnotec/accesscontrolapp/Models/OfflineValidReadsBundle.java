/*
 * Serializable wrapper around a String-keyed map of OfflineValidRead, the same map type that
 * UpdateOfflineValidReadsBundle carries.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.HashMap;

public class OfflineValidReadsBundle implements Serializable
{

    public HashMap<String, OfflineValidRead> readsHashMap;
    public OfflineValidReadsBundle(HashMap<String, OfflineValidRead> readsHashMap){
        this.readsHashMap = readsHashMap;
    }
}
