package online.dm27.epeius.data.ble

/** Protocol version selector. */
enum class ProtocolVersion { V1, V2 }
