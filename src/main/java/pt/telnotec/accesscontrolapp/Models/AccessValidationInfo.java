package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * Body of the validation requests (validateIntegratedAccess, validateExpressAccess,
 * activateTagSlot). Its fields are those the validation screen sends; no screen builds one yet.
 */
public class AccessValidationInfo implements Serializable
{
}
