/*
 * Serializable sector of a session: its idSessaoSector, group description and event.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class SectorSession implements Serializable {
    public Integer eventId;
    public Integer idSessaoSector;
    public String DescritivoGrupoCA;

    /**
     * Takes eventId last, although that field is declared first.
     */
    public SectorSession(Integer idSessaoSector, String DescritivoGrupoCA, Integer eventId){
        this.eventId = eventId;
        this.idSessaoSector = idSessaoSector;
        this.DescritivoGrupoCA = DescritivoGrupoCA;
    }
}
