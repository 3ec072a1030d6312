/*
 * Holds one discovered Apple TV's identity, network endpoint and optional model.
 */
package za.obsatro.atvremote

data class AppleTv(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val model: String?,
)
