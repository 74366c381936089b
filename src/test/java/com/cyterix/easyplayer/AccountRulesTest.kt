/*
 * Pins down the rules for sign-in results, provider addresses, the HTTP transport, the
 * saved-accounts codec and the live catalog file. Each test builds its own inputs. The transport
 * test runs a local HTTP server, and the catalog test uses a temporary directory that it deletes
 * at the end. Damaged or oversized input must fail or read back as null, never as partial data.
 */
package com.cyterix.easyplayer

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules sign-in, the provider client and the account and catalog files rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class AccountRulesTest {
    private val provider = Provider("p", "Provider", "http://host:8080")
    private fun account(user: String, provider: Provider = this.provider) = Account(provider, user, "pw", 1_900_000_000L, "Europe/London")

    /**
     * Returns what the block threw, or null when it completed.
     */
    private fun fails(block: () -> Unit): Throwable? = runCatching(block).exceptionOrNull()

    @Test
    fun loginPolicyRanksExpiryThenRefusalThenStatus() {
        // The third argument is below the fourth here, and that outcome ranks above the false
        // first argument.
        assertEquals(LoginFailure.EXPIRED, LoginPolicy.failure(false, "Active", 100, 200))
        // The status is matched after trimming, and regardless of case.
        assertEquals(LoginFailure.EXPIRED, LoginPolicy.failure(true, " expired ", 0, 200))
        assertEquals(LoginFailure.INVALID, LoginPolicy.failure(false, "Active", 0, 200))
        assertEquals(LoginFailure.INACTIVE, LoginPolicy.failure(true, "Banned", 300, 200))
        assertNull(LoginPolicy.failure(true, "active", 0, 200))
    }

    @Test
    fun endpointReducesPastedAddressesAndEncodesTheQuery() {
        // The path part before player_api.php is kept, the query is dropped, and the host keeps
        // its case.
        assertEquals("https://Host:8443/sub", XtreamEndpoint.base(" https://Host:8443/sub/player_api.php?x "))
        // With no scheme given, http is assumed and the trailing slash goes.
        assertEquals("http://host.tv", XtreamEndpoint.base("host.tv/"))
        assertEquals("http://host.tv/a", XtreamEndpoint.base("HTTP://host.tv/a/xmltv.php"))
        assertTrue(fails { XtreamEndpoint.base("ftp://host.tv") } != null)
        // An address that carries credentials is refused.
        assertTrue(fails { XtreamEndpoint.base("http://user:pw@host.tv") } != null)
        val url = XtreamEndpoint.url(Account(provider, "a b", "p&q+", 0, "UTC"), "player_api.php", mapOf("action" to "get_series"))
        // Space becomes %20, & becomes %26 and + becomes %2B, so the password cannot split the
        // query.
        assertEquals("http://host:8080/player_api.php?username=a%20b&password=p%26q%2B&action=get_series", url)
    }

    @Test
    fun transportFollowsRedirectsGunzipsAndKeepsItsLimits() {
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("packed".toByteArray()) } }.toByteArray()
        // Port 0 picks a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val hop = path.removePrefix("/hop").toIntOrNull()
            val (code, location, body) = when {
                // The relative Location sub/next resolves against /start to /sub/next.
                path == "/start" -> Triple(302, "sub/next", "")
                path == "/sub/next" -> Triple(200, null, "arrived")
                path == "/big" -> Triple(200, null, "x".repeat(3000))
                path == "/loop" -> Triple(301, "/loop", "")
                path == "/nowhere" -> Triple(302, null, "")
                hop != null -> Triple(307, "/hop${hop + 1}", "")
                else -> Triple(if (path == "/gz") 200 else 404, null, "")
            }
            // The gzip bytes go out with no Content-Encoding header, so the transport must unpack
            // them from the body itself.
            val bytes = if (path == "/gz") zipped else body.toByteArray()
            location?.let { ex.responseHeaders.set("Location", it) }
            // A length of -1 tells the server that no body follows.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
        try {
            val transport = ProviderTransport { "Agent/1" }
            fun text(path: String, max: Long = 20_000_000) =
                transport.read("http://127.0.0.1:${server.address.port}$path", max) { it.readBytes().toString(Charsets.UTF_8) }
            assertEquals("arrived", text("/start"))
            assertEquals("packed", text("/gz"))
            // A body of exactly max bytes passes, and one byte less raises
            // ProviderResponseTooLarge.
            assertEquals(3000, text("/big", 3000).length)
            assertTrue(fails { text("/big", 2999) } is ProviderResponseTooLarge)
            assertEquals("Invalid provider redirect", fails { text("/loop") }?.message)
            // Every /hopN redirects to /hopN+1, so only a redirect limit ends the chain.
            assertEquals("Too many provider redirects", fails { text("/hop0") }?.message)
            // A redirect with no Location surfaces as an HTTP error that carries the 302.
            assertEquals(302, (fails { text("/nowhere") } as ProviderHttpError).status)
            assertEquals(404, (fails { text("/missing") } as ProviderHttpError).status)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun accountCodecRoundTripsAndRejectsDamagedStores() {
        val other = Provider("q", "Other", "http://other")
        val first = AccountCodec.upsert(AccountSnapshot(), account("ann"))
        val renamed = first.copy(entries = first.entries.map { it.copy(label = "Living room") })
        val second = AccountCodec.upsert(renamed, account("bob", other))
        // Every account has the same identity (hidden literal), so the second replaces the first
        // and keeps its label.
        assertEquals(1, second.entries.size)
        assertEquals("Living room", second.entries.single().label)
        assertEquals("bob", second.entries.single().account.username)
        val decoded = AccountCodec.decode(AccountCodec.encode(second))
        // Everything else round-trips, but maxConnections comes back null, so the encoding does
        // not keep it.
        assertEquals(second.entries.map { it.copy(account = it.account.copy(maxConnections = null)) }, decoded.entries)
        // An empty active id reads back as none.
        assertNull(decoded.activeId)
        // Removing the only, active entry leaves an empty snapshot with no active id.
        assertEquals(AccountSnapshot(emptyList(), null), AccountCodec.remove(second, second.activeId!!))

        val two = AccountSnapshot(listOf(SavedLogin("a", "A", account("ann")), SavedLogin("b", "B", account("bob"))), "b")
        assertEquals(two, AccountCodec.decode(AccountCodec.encode(two)))
        // Removing an entry that is not active keeps the active id.
        assertEquals("b", AccountCodec.remove(two, "a").activeId)
        val bytes = AccountCodec.encode(two)
        // A trailing byte, a cut tail, a changed leading int, an active id with no entry and
        // duplicate ids must all make decode throw.
        assertTrue(fails { AccountCodec.decode(bytes + 0.toByte()) } != null)
        assertTrue(fails { AccountCodec.decode(bytes.copyOf(bytes.size - 3)) } != null)
        assertTrue(fails { AccountCodec.decode(byteArrayOf(0, 0, 0, 2) + bytes.copyOfRange(4, bytes.size)) } != null)
        assertTrue(fails { AccountCodec.decode(AccountCodec.encode(two.copy(activeId = "c"))) } != null)
        assertTrue(fails { AccountCodec.decode(AccountCodec.encode(two.copy(entries = two.entries.map { it.copy(id = "a") }, activeId = null))) } != null)
    }

    @Test
    fun liveCatalogDiskReadsWhatItWroteAndNothingDamaged() {
        val dir = Files.createTempDirectory("live").toFile()
        val file = File(dir, "sub/live-x.bin")
        val playlist = listOf(Category("1", "News")) to listOf(
            Channel("101", "News One", "1", "http://i/1.png", "ts", false, "news1", true, 3, 1_700_000_000_000),
            Channel("102", "Ünïcode", "1")
        )
        LiveCatalogDisk.write(file, playlist)
        assertEquals(playlist, LiveCatalogDisk.read(file))
        // Only the finished file is left in the newly created subdirectory, with no temporary file
        // beside it.
        assertEquals(listOf("live-x.bin"), file.parentFile.list()!!.toList())
        // A file cut to 20 bytes reads as null rather than as a partial catalog.
        file.writeBytes(file.readBytes().copyOf(20))
        assertNull(LiveCatalogDisk.read(file))
        file.writeBytes(byteArrayOf(0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0))
        assertNull(LiveCatalogDisk.read(file))
        assertNull(LiveCatalogDisk.read(File(dir, "missing.bin")))
        val tooMany = File(dir, "many.bin")
        // With 20,001 categories, write leaves no file at all.
        LiveCatalogDisk.write(tooMany, List(20_001) { Category("$it", "") } to emptyList())
        assertTrue(!tooMany.exists())
        dir.deleteRecursively()
    }
}
