package core

/**
 * What the protocol needs to reach the device: the decoded token and the BLE service and firmware UUIDs.
 */
data class ConnectParams(
    val token: ByteArray,
    val serviceUuid: String,
    val firmwareUuid: String
)

/**
 * One command frame for the device, with the token it is sent under.
 */
data class SendRequest(
    val data: ByteArray,
    val token: KeylessToken
)
