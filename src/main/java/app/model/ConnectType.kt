package app.model

/**
 * How the app reaches a printer: a paired Bluetooth device, a TCP socket on the local network,
 * or the printer vendor's cloud service over HTTP.
 */
enum class ConnectType {
    BLUETOOTH,
    LAN,
    WLAN,
}
