/*
 * Maps three-digit string codes to named constants, and getStatusCode turns a raw code back into
 * its constant by a linear search over every value.
 */
package pt.telnotec.accesscontrolapp.network;

public enum StatusCodes {

    SUCCESS("000"),
    OFFLINE_VALID_ACCESS("800"),
    OFFLINE_ACCESS_NOT_VALID("801"),
    OFFLINE_TICKET_NOT_FOUND("802"),
    TELNOTEC_SERVICE_CA_RESULT("900"),
    TELNOTEC_SERVICE_DOOR_ID_NOT_SET("901"),
    TELNOTEC_SERVICE_WRISTBAND_TICKET_CA_RESULT("903"),
    NOT_ALLOWED("666"),
    EXIT_OR_ENTRANCE_DUPLICATED("002"),
    NON_REENTRY_ZONE("003"),
    EXIT_NON_REENTRY_ZONE("004"),
    TAG_NOT_ENABLED("005"),
    TAG_NOT_IN_DATABASE("008"),
    USER_NOT_REGISTERED("009"),
    TAG_ACCESS_REL_EXISTS("006"),
    PARTNER_USERNAME_ALREADY_EXISTS("007"),
    MAX_USERS_REACHED("010"),
    INEXISTENT_USER("011"),
    WARNING_USER_NOT_REGISTERED("012"),
    WARNING_ERROR_POSTING_USERDATA_TO_SITE("013"),
    USER_EXIT_WITHOUT_ENTRANCE("014"),
    USER_ACCESS_WITH_PRECEDENCE("015"),
    USER_ALREADY_REGISTERED("101"),
    INVALID_ID("102"),
    GENERIC_ERROR("999");

    /**
     * Kept as a String so that leading zeros, as in "000" or "002", are preserved.
     */
    private final String code;

    StatusCodes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
    /**
     * Matching is exact string equality, so "0" or "000 " will not match SUCCESS; null, unknown
     * codes and "999" itself all yield GENERIC_ERROR.
     */
    public static StatusCodes getStatusCode(String statusCode) {
        if (statusCode != null) {
            for (StatusCodes code : StatusCodes.values()) {
                if (code.getCode().equals(statusCode)) {
                    return code;
                }
            }
        }
        return GENERIC_ERROR;
    }
}
