package com.pos.connection.bridge.binder;

/**
 * Keys for the Bundle passed to ECRService.connect; the matching values are in ECRConstant.
 */
public class ECRParameters {

    private static final String TAG = "ECRParameters";

    /**
     * ecr bridge
     */
    public static final String TYPE = "type";
    public static final String MODE = "mode";

    /**
     * ecr bridge module: bluetooth
     */
    public static final String BLUETOOTH_MAC_ADDRESS = "bluetoothMacAddress";


    /**
     * ecr bridge module: wifi
     */
    public static final String WIFI_ADDRESS = "WIFIAddress";
    public static final String WIFI_PORT = "WIFIPort";


    /**
     * ecr bridge module: rs232
     */
    public static final String DATA_BITS = "DataBits";
    public static final String PARITY = "Parity";
    public static final String STOP_BITS = "StopBits";
    /**
     * The key strings differ in case, for example "baudRate" against "DataBits", and must be used
     * exactly as given.
     */
    public static final String BAUD_RATE = "baudRate";


    /**
     * ecr bridge mode: VSP
     */
    public static final String ENABLE_VSP_CABLE_CHECK = "enable_vsp_cable_check";


}
