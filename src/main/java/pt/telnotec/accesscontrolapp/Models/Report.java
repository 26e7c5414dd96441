/*
 * Serializable report: a subject, a body and one attached file given as a name and content string.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class Report implements Serializable
{
    public String subject;
    public String body;
    public String fileName;
    public String fileContent;

    public Report(String subject, String body, String fileName, String fileContent)
    {
        this.subject = subject;
        this.body = body;
        this.fileName = fileName;
        this.fileContent = fileContent;
    }
}
