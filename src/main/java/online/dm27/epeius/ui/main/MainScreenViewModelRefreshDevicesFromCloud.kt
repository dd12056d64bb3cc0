package online.dm27.epeius.ui.main

import kotlin.jvm.internal.Ref
import online.dm27.epeius.data.model.MiAccountToken

private suspend fun MainScreenViewModel.refreshDevicesFromCloud(
    token: Ref.ObjectRef<MiAccountToken>,
    onResult: (Boolean, String) -> Unit
) {
    // Если ssecurity пустой — пробуем восстановить из куки
    if (token.element.ssecurity.isEmpty()) {
        // A failed exchange is ignored, and the device fetch below still runs.
        cloudService.exchangeCookiesForToken("", region = token.element.region)
            .onSuccess { refreshed ->
                if (refreshed.ssecurity.isNotEmpty()) {
                    // The token is saved, published and written back to the holder together, so
                    // the caller's reference also sees it.
                    storage.saveToken(refreshed)
                    _accountToken.value = refreshed
                    token.element = refreshed
                }
            }
        // Если ssecurity всё ещё пустой после попытки обмена — продолжаем с текущим токеном
    }

    // The token's own region is passed, so a refreshed token's region applies.
    cloudService.fetchDeviceList(token.element, token.element.region)
        .onSuccess { devices ->
            storage.saveDevices(devices)
            _pairedDevices.value = devices
            onResult(true, "Загружено устройств: ${devices.size}")
        }
        .onFailure { err ->
            val errMsg = err.message ?: "Ошибка запроса к облаку"
            // The same text is shown to the user and passed to onResult.
            showError(errMsg)
            onResult(false, errMsg)
        }
}
