package utils;

/**
 * The device id as the server is sent it. The id is handed on unchanged.
 */
public class DeviceIdUtils {

    public static String encode(String deviceId) {
        // The id comes back itself: null stays null, spaces stay.
        return deviceId;
    }
}
