/*
 * Serializable count of tickets for one session-sector, with the access group description.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class OfflineTicketsSectorCount implements Serializable{

    public Integer idSessaoSector;
    public String DescritivoGrupoCA;
    /**
     * Nullable Integer, so a missing count stays distinct from zero.
     */
    public Integer counts;

    public OfflineTicketsSectorCount(Integer idSessaoSector, String DescritivoGrupoCA, Integer counts){
        this.idSessaoSector = idSessaoSector;
        this.DescritivoGrupoCA = DescritivoGrupoCA;
        this.counts = counts;
    }
}
