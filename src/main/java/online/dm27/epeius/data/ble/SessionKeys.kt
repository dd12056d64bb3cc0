package online.dm27.epeius.data.ble

/**
 * Key material and nonces of an authenticated session.
 */
data class SessionKeys(
	val authKey:    ByteArray,
	val phoneNonce: ByteArray,
	val watchNonce: ByteArray,
	val decKey:     ByteArray,
	val encKey:     ByteArray,
	val decNonce:   ByteArray,
	val encNonce:   ByteArray,
)
