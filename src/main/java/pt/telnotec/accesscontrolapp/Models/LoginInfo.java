/*
 * Carries the credentials and the client type for a login request, with all three set by the
 * constructor.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

/**
 * Body of the login request. loginType tells the server which client logs in ("app").
 */
public class LoginInfo implements Serializable
{
    public String username;
    public String password;
    public String loginType;

    public LoginInfo(String username, String password, String loginType)
    {
        this.username = username;
        this.password = password;
        this.loginType = loginType;
    }
}
