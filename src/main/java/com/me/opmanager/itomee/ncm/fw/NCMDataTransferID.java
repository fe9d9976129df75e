/*
 * Fixed integer module IDs, in the range 2600 to 2609, that NCM modules use to register for and
 * address data transfers. NCMEEDeviceDetailsListener registers with and reports
 * NCM_DEVICE_DETAILS.
 */
package com.me.opmanager.itomee.ncm.fw;

/**
 * NOC Module ID's reserved for NCM
 */
public interface NCMDataTransferID {
    public static final int NCM_DEVICE_DETAILS = 2600;
    public static final int NCM_START_UP_DOWNLOAD = 2601;
    public static final int NCM_SETTINGS_DATA_TOPROBES = 2602;
    public static final int NCM_DEVICE_TEMPLATE_TRANSFER = 2603;
    public static final int NCM_PROBE_STATUS_UPDATE = 2604;
    
    /**
     * IDs 2605 to 2609 continue the same numbering, so a new ID has to avoid every value already
     * listed here.
     */
    public static final int NCM_INVENTORY_DATA_DISTRIBUTION = 2605;
    public static final int NCM_REPORTS_DATA_DISTRIBUTION = 2606;
    public static final int NCM_FIRMWARE_VULNERABILITY_DATA_DISTRIBUTION= 2607;

    public static final int NCM_START_UP_UPDATE=2608;    
    public static final int NCM_INTEGRATION_DATA_DISTRIBUTION= 2609;
}
