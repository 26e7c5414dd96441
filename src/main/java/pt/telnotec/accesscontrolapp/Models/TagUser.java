/*
 * Serializable holder of a tag owner's data as a list of fieldname and value pairs rather than
 * fixed fields, so a reader finds the name or the photo by searching the list for its fieldname.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

/**
 * The data fields of a tag's holder, such as "Nome" (name) and "Foto" (Base64 photo).
 */
public class TagUser implements Serializable
{
    public static class UserData implements Serializable
    {
        public String fieldname;
        public String value;

        public UserData(String fieldname, String value)
        {
            this.fieldname = fieldname;
            this.value = value;
        }
    }

    public List<UserData> userDataList;

    public TagUser(List<UserData> userDataList)
    {
        this.userDataList = userDataList;
    }
}
