/*
 * Constants naming the event, session, validation, tag, consult and ticket values; the enum itself
 * carries no data.
 */
package pt.telnotec.accesscontrolapp;

public enum EnumBundleKeys {

    EVENT_LIST,
    EVENT,
    EVENT_ID,
    SESSION_ID,
    VALIDATION,
    CONSULT_ACTIONS,
    TAG_CODE,
    INSERT_TICKET_WITH_VALIDATION,
    INSERT_TICKET_RESULT,
    TICKET_INFO
}
