/*
 * Serializable record of one access attempt of a tag, kept as raw strings: readers parse timestamp
 * themselves with the documented pattern, and status is compared as text, so "000" and "0" are
 * different codes.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * One entry of a tag's access log. timestamp is "yyyy-MM-dd'T'HH:mm:ss.SSS"; status "000" is a
 * success. doorName and systemUser may be null.
 */
public class TagHistory implements Serializable
{
    public String timestamp;
    public String status;
    public String operation;
    public String statusDescription;
    public String doorName;
    public String systemUser;

    public TagHistory(String timestamp, String status, String operation, String statusDescription, String doorName, String systemUser)
    {
        this.timestamp = timestamp;
        this.status = status;
        this.operation = operation;
        this.statusDescription = statusDescription;
        this.doorName = doorName;
        this.systemUser = systemUser;
    }
}
