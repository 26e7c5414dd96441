/*
 * Holds the outcome of an access check, whether it came from the server or from the offline check.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * Reply of the validation requests, and the offline validation's own result. status is a
 * StatusCodes code; state is 1 (in) or 0 (out) after the read, null when no ticket was found;
 * photo is Base64; groupCA names the ticket's group.
 */
public class AccessValidationResult implements Serializable
{
    public String status;
    public String statusMessage;
    public String name;
    public String profile;
    public String photo;
    /**
     * A boxed Integer, so that it can be null.
     */
    public Integer state;
    public String groupCA;
}
