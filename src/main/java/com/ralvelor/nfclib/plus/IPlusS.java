/*
 * Marks a card as the S variant; it adds only CardDetails, which IPlus.getCardDetails returns for
 * every Plus card.
 */
package com.ralvelor.nfclib.plus;

/**
 * A MIFARE Plus S card.
 */
public interface IPlusS extends IPlus {

    /**
     * What a Plus card tells of itself: vendor, name, delivery type, memory, security level and
     * the protocol details of its reader.
     */
    class CardDetails {
        /**
         * Public mutable fields with no checks; whoever fills them decides their contents.
         */
        public int vendorID;
        public String deliveryType;
        public String cardName;
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public int maxTranscieveLength;
        public byte[] historicalBytes;
        public int totalMemory;
        public String securityLevel;
    }
}
