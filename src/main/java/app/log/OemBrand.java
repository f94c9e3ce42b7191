package app.log;

/** The device makers that app.oem has a device profile for. */
public enum OemBrand {
    HTC, LETV
}
