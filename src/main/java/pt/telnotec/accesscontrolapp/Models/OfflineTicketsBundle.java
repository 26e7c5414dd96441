/*
 * Serializable wrapper for the list of offline tickets, stored as passed.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class OfflineTicketsBundle implements Serializable{

    public List<OfflineTicket> tickets;
    public OfflineTicketsBundle(List<OfflineTicket> tickets){
        this.tickets = tickets;
    }
}
