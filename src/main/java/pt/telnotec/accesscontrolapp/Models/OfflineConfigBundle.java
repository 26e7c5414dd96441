/*
 * Serializable bundle of the lists that make up the offline configuration: users, events,
 * sessions, doors, door-to-sector links and sectors, each stored as passed.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

public class OfflineConfigBundle implements Serializable{
    public List<LoginUser> users;
    public List<Event> events;
    public List<Session> sessions;
    public List<Door> doors;
    /**
     * SectorDoors entries are the links that the isAValidTicketForSectorDoor checks search.
     */
    public List<SectorDoors> doorssectors;
    /**
     * Holds SectorSession values, each an idSessaoSector with its group description.
     */
    public List<SectorSession> sectors;

    public OfflineConfigBundle(List<LoginUser> users, List<Event> events, List<Session> sessions, List<Door> doors, List<SectorDoors> doorssectors, List<SectorSession> sectors){
        this.users = users;
        this.events = events;
        this.sessions = sessions;
        this.doors = doors;
        this.doorssectors = doorssectors;
        this.sectors = sectors;
    }
}
