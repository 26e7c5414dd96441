/*
 * Serializable offline ticket: a barcode, the session-sector it belongs to, a validation text and
 * a state id. It can check itself against a door through the door-to-sector links.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class OfflineTicket implements Serializable {

    public String barcode;
    public Integer IdsessaoSector;
    public String validationText;
    public Integer IdBilheteEstado;

    public OfflineTicket(String barcode, Integer IdsessaoSector, String validationText, Integer IdBilheteEstado){
        this.barcode = barcode;
        this.IdsessaoSector = IdsessaoSector;
        this.validationText = validationText;
        this.IdBilheteEstado = IdBilheteEstado;
    }

    /**
     * Returns true only when some link pairs this door's doorId with this ticket's IdsessaoSector;
     * for example, a ticket for sector 12 at door 3 passes only if a link has doorId 3 and
     * sectorId 12.
     */
    public boolean isAValidTicketForSectorDoor(List<SectorDoors> sectorDoors, Door door){
        // A null or empty link list can match nothing, so the answer is false.
        if(sectorDoors == null || sectorDoors.size() == 0){
            return false;
        }
        // Without a door or a sector on the ticket, no link can match.
        if(door == null || IdsessaoSector == null){
            return false;
        }
        boolean doorBelongsToSector = false;
        for(SectorDoors sd : sectorDoors){
            // The Integer fields are compared by value: doorId through unboxing and sectorId
            // through equals.
            if(sd.doorId == door.doorId && sd.sectorId.equals(IdsessaoSector)){
                doorBelongsToSector = true;
                break;
            }
        }
        return doorBelongsToSector;
    }
}
