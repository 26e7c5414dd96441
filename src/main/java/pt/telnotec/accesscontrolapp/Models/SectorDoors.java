/*
 * Serializable link saying that a door, by both ids, belongs to a sector in an event.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class SectorDoors implements Serializable{

    public Integer eventId;
    public Integer sectorId;
    public Integer doorId;
    public Integer doorIdCMS;

    /**
     * Parameters run sector, door, CMS door, event, unlike the field order.
     */
    public SectorDoors(Integer sectorId, Integer doorId, Integer doorIdCMS, Integer eventId){
        this.eventId = eventId;
        this.sectorId = sectorId;
        this.doorId = doorId;
        this.doorIdCMS = doorIdCMS;
    }

}
