package com.ralvelor.nfclib.plus;

/**
 * A MIFARE Plus SE card.
 */
public interface IPlusSE extends IPlus {
}
