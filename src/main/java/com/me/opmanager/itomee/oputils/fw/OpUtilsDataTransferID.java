/*
 * Declares two integer data-transfer identifiers, 700 and 701, as interface constants.
 */
package com.me.opmanager.itomee.oputils.fw;

public interface OpUtilsDataTransferID
{
    int OPUTILS_SPM = 700;
    int OPUTILS_IPAM = 701;
}
