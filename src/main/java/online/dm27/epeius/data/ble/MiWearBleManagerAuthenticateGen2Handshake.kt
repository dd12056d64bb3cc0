package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.logging.AppLogger

internal suspend fun MiWearBleManager.authenticateGen2Handshake(authKeyHex: String): Boolean {
    val candidateKeys = listOfNotNull(
        authKeyHex.takeIf { it.isNotBlank() },
        activeAuthKey?.takeIf { it.isNotBlank() },
        _connectedDevice.value?.pairedDevice?.encryptKey?.takeIf { it.isNotBlank() },
        lastConnectedWatch?.pairedDevice?.encryptKey?.takeIf { it.isNotBlank() }
    ).distinct()

    AppLogger.i("MiWearBleManager", "Gen 2: Запуск рукопожатия CMD_HANDSHAKE...")
    var challenge = sendGen2Request(1, ByteArray(0), 2, 5000L)?.let {
        if (it.size >= 16) it.copyOfRange(0, 16) else null
    }
    
    // The challenge may come as a separate response instead of the handshake reply
    if (challenge == null) {
        val challengeDeferred = CompletableDeferred<ByteArray>()
        gen2ResponseDeferredMap[18] = challengeDeferred
        try {
            challenge = withTimeoutOrNull(3000L) { challengeDeferred.await() }?.let {
                if (it.size >= 16) it.copyOfRange(0, 16) else null
            }
        } finally {
            gen2ResponseDeferredMap.remove(18)
        }
    }

    if (challenge == null) {
        AppLogger.w("MiWearBleManager", "Gen 2: Не получен челлендж от часов. Пробуем продолжить без авторизации.")
        return true
    }
    
    AppLogger.i("MiWearBleManager", "Gen 2: Получен челлендж (${challenge.size}b): ${XiaomiCrypto.toHex(challenge)}")

    for (candidateKey in candidateKeys) {
        val encryptKey = runCatching { Gen2BleProtocol.hexToBytes(candidateKey) }.getOrNull()
        if (encryptKey != null && encryptKey.size == 16) {
            AppLogger.d("MiWearBleManager", "Gen 2: Проверка ключа ***")
            val encryptedChallenge = Gen2BleProtocol.encryptChallenge(challenge, encryptKey)
            val authOk = sendGen2Request(17, encryptedChallenge, 19, 4000L)
            
            if (authOk != null) {
                AppLogger.i("MiWearBleManager", "Gen 2: Авторизация успешна с ключом ***!")
                return true
            }
        }
    }

    AppLogger.w("MiWearBleManager", "Gen 2: Ни один ключ авторизации не подтвержден явно, продолжаем подключение...")
    return true
}
