/*
 * Serializable value pairing an app version string and its URL with an app type number, the same
 * kind of number as BuildConfig.appTypeId.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class AppVersion implements Serializable
{
    public String appVersion;
    public String appVersionUrl;
    public int appTypeId;

    public AppVersion(int appTypeId, String appVersion, String appVersionUrl)
    {
        this.appTypeId = appTypeId;
        this.appVersion = appVersion;
        this.appVersionUrl = appVersionUrl;
    }
}
