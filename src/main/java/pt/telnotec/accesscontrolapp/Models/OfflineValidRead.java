/*
 * Serializable record of one offline read of a barcode at a door: session, door ids, sector, entry
 * and exit counts with their times, ticket state, door name and a synced flag. It derives the
 * current in/out state from the counts and checks a door through the sector links.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class OfflineValidRead implements Serializable{

    public String barcode;
    public Integer sessionId;
    public Integer doorId;
    public Integer doorIdCMS;
    public Integer IdsessaoSector;
    public Integer nin;
    public long Dtin;
    public Integer nout;
    public long DtOut;
    public Integer IdBilheteEstado;
    public String doorName;
    /**
     * Defaults to false when the no-argument constructor is used.
     */
    public boolean synced;

    /**
     * Leaves every Integer and String null, both times 0 and synced false, so callers fill fields
     * one by one.
     */
    public OfflineValidRead(){

    }

    /**
     * Mind the order: doorName comes before IdBilheteEstado here, while the fields list them the
     * other way round.
     */
    public OfflineValidRead(String barcode, Integer sessionId, Integer doorId, Integer doorIdCMS, Integer IdsessaoSector,
                            Integer nin, long Dtin, Integer nout, long DtOut, String doorName, Integer IdBilheteEstado, boolean synced) {
        this.barcode = barcode;
        this.sessionId = sessionId;
        this.doorId = doorId;
        this.doorIdCMS = doorIdCMS;
        this.IdsessaoSector = IdsessaoSector;
        this.nin = nin;
        this.Dtin = Dtin;
        this.nout = nout;
        this.DtOut = DtOut;
        this.IdBilheteEstado = IdBilheteEstado;
        this.doorName = doorName;
        this.synced = synced;
    }

    // 1 when there are more entries than exits, otherwise 0
    public int getCurrentState(){
        // A null count on either side gives 0; nin 3 and nout 2 give 1, while nin 2 and nout 2
        // give 0.
        if(nout != null && nin != null && nin > nout){
            return 1;
        }
        return 0;
    }

    /**
     * Same rule as OfflineTicket: true only when a link pairs this door's doorId with this read's
     * IdsessaoSector, with false for null or empty links, a null door or a null sector.
     */
    public boolean isAValidTicketForSectorDoor(List<SectorDoors> sectorDoors, Door door){
        if(sectorDoors == null || sectorDoors.size() == 0){
            return false;
        }
        if(door == null || IdsessaoSector == null){
            return false;
        }
        boolean doorBelongsToSector = false;
        for(SectorDoors sd : sectorDoors){
            // Unboxes doorId and compares sectorId with equals, so matching is by value.
            if(sd.doorId == door.doorId && sd.sectorId.equals(IdsessaoSector)){
                doorBelongsToSector = true;
                break;
            }
        }
        return doorBelongsToSector;
    }
}
