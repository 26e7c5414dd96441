/*
 * Lists the feature sets a build can choose; BuildConfig sets FULL.
 */
package pt.telnotec.accesscontrolapp;

public enum EnumAppFeatures {
    FULL,
    EXPRESS,
    ACTIVATE_TAG
}
