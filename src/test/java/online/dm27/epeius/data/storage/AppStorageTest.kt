package online.dm27.epeius.data.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import online.dm27.epeius.data.model.MiAccountToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStorageTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("epeius_storage", Context.MODE_PRIVATE)
    private val storage = AppStorage(context)

    @Test
    fun devKeyAndTokenAreStoredEncryptedAndReadBack() {
        storage.setDevApiKey("dev-key-123")
        val first = prefs.getString("dev_api_key", null)!!
        assertTrue(first.startsWith("enc:"))
        assertFalse(first.contains("dev-key-123"))
        assertEquals("dev-key-123", storage.getDevApiKey())
        storage.setDevApiKey("dev-key-123")
        assertNotEquals(first, prefs.getString("dev_api_key", null))

        val token = MiAccountToken("ssec", "svc-token", "c1", "eu", "pass", "1001", "dev9")
        storage.saveToken(token)
        assertFalse(prefs.getString("service_token", null)!!.contains("svc-token"))
        assertEquals(token, AppStorage(context).getToken())
        storage.clearToken()
        assertNull(storage.getToken())
    }

    @Test
    fun corruptValueReadsEmptyAndLegacyPlainTextPassesThrough() {
        prefs.edit().putString("dev_api_key", "enc:zz:00").commit()
        assertEquals("", storage.getDevApiKey())
        prefs.edit().putString("dev_api_key", "plain-old-key").commit()
        assertEquals("plain-old-key", storage.getDevApiKey())
    }
}
