/*
 * Groups the small enums shared across the models: scan, LED, beep and tag kinds, consult screens,
 * and two sound sets. Each sound constant carries an Android raw resource id.
 */
package pt.telnotec.accesscontrolapp.Models;

import pt.telnotec.accesscontrolapp.R;

public class Enums {
    public enum ScanType
    {
        SCAN,
        MANUAL
    }

    public enum Led
    {
        NONE,
        RED,
        GREEN,
        ORANGE,
        BLUE
    }

    public enum Beep
    {
        NONE,
        OK,
        ERROR,
        WARNING,
        OK2
    }

    public enum TagType
    {
        NONE,
        NFC,
        BARCODE
    }

    /**
     * The set of consult views; EnumBundleKeys has a CONSULT_ACTIONS key with the same name.
     */
    public enum CONSULT_ACTIONS
    {
        REGISTERS,
        UNIQUE_ACCESSES,
        ACCESES_BY_DOOR,
        ZONE_STATE
    }

    /**
     * Each constant stores the R.raw id given in its declaration, and getSoundRes returns it
     * unchanged, ready for any API that takes a raw resource id.
     */
    public enum SoundsOk
    {
        SCAN_OK(R.raw.scan_ok),
        BEEP_OK(R.raw.beep_ok);
        /**
         * Package-private and set only by the constructor, so code outside this package reads it
         * through getSoundRes.
         */
        int sound;
        SoundsOk(int sound)
        {
            this.sound = sound;
        }
        public int getSoundRes()
        {
            return sound;
        }
    }

    /**
     * Same shape as SoundsOk, with the error sounds.
     */
    public enum SoundsError
    {
        SCAN_ERROR(R.raw.scan_error),
        BEEP_ERROR(R.raw.beep_error);
        int sound;
        SoundsError(int sound)
        {
            this.sound = sound;
        }
        public int getSoundRes()
        {
            return sound;
        }
    }
}
