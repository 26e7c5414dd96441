package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * Reply of the validation requests. Its fields are those the validation screen reads; no screen
 * reads one yet.
 */
public class AccessValidationResult implements Serializable
{
}
