package com.ralvelor.nfclib.icode;

/**
 * The custom commands of the ICODE -L tags (EAS/AFI, destroy and privacy passwords, EAS ID,
 * inventory page read and the EAS alarm), as ICodeLCommon implements them. No caller reaches
 * them through this type.
 */
interface ICodeLCommands {
}
