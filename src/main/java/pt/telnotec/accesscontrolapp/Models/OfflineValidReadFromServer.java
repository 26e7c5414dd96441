/*
 * Serializable form of an offline read as the server sends it, with the same fields as
 * OfflineValidRead except that the entry and exit times are Strings, not longs. Turning one into
 * an OfflineValidRead therefore needs the times converted. This type has neither the state method
 * nor the sector check.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class OfflineValidReadFromServer implements Serializable{

    public String barcode;
    public Integer sessionId;
    public Integer doorId;
    public Integer doorIdCMS;
    public Integer IdsessaoSector;
    public Integer nin;
    /**
     * A String here where OfflineValidRead keeps a long.
     */
    public String Dtin;
    public Integer nout;
    /**
     * A String as well, unlike the long in OfflineValidRead.
     */
    public String DtOut;
    public Integer IdBilheteEstado;
    public String doorName;
    public boolean synced;

    public OfflineValidReadFromServer(String barcode, Integer sessionId, Integer doorId, Integer doorIdCMS, Integer IdsessaoSector,
                                      Integer nin, String Dtin, Integer nout, String DtOut, String doorName, Integer IdBilheteEstado, boolean synced) {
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
}
