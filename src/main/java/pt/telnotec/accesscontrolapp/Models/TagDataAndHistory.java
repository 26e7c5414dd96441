/*
 * Serializable lookup result that carries a status code next to a tag's holder and access log; the
 * constructor stores all three as given, so callers check status before reading the other two.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.List;

/**
 * A tag's holder and its access log. status is a StatusCodes code; with "000" both userData and
 * tagHistoryList are present.
 */
public class TagDataAndHistory implements Serializable
{
    public String status;
    public TagUser userData;
    public List<TagHistory> tagHistoryList;

    public TagDataAndHistory(String status, TagUser userData, List<TagHistory> tagHistoryList)
    {
        this.status = status;
        this.userData = userData;
        this.tagHistoryList = tagHistoryList;
    }
}
