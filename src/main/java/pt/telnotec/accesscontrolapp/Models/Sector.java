/*
 * Serializable sector with its own id, its session-sector id and a description.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Sector implements Serializable
{
    public int IDSector;
    /**
     * The identifier holds a non-ASCII letter, which Java allows; the source encoding must keep it
     * intact.
     */
    public int IDSessãoSector;
    public String Descritivo;

    public Sector(int IDSector, int IDSessãoSector, String Descritivo)
    {
        this.IDSector = IDSector;
        this.IDSessãoSector = IDSessãoSector;
        this.Descritivo = Descritivo;
    }

}
