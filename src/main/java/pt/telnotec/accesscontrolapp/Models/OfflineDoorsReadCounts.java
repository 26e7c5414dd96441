/*
 * Serializable row giving, for one door name, its count of entrances and its count of exits.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class OfflineDoorsReadCounts implements Serializable {

    public String doorName;
    public Integer entrances;
    public Integer exits;

    public OfflineDoorsReadCounts(String doorName, Integer entrances, Integer exits){
        this.doorName = doorName;
        this.entrances = entrances;
        this.exits = exits;
    }
}
