package za.obsatro.atvremote

/** Identity this client presents to an Apple TV. */
data class ClientIdentity(
    val pairingId: String,
    val name: String,
    val rpId: String,
    val deviceId: String,
)
