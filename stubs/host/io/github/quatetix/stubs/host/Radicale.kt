// Stand-in for a CalDAV server (PLAN.md item 6): Debian's `radicale --config FILE` run as a plain process on 127.0.0.1
// with a free port, one plain htpasswd user and a temporary storage folder; send() talks to it as another client would.
package io.github.quatetix.stubs.host

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64

class Radicale(val user: String = "alice", password: String = "secret") : AutoCloseable {
    private val dir = Files.createTempDirectory("radicale").toFile()
    private val users = File(dir, "users")
    private val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    val url = "http://127.0.0.1:$port/"

    /** The user's password on the server; radicale reads the file at each login, so a change takes effect at once. */
    var password = password
        set(value) { field = value; users.writeText("$user:$value\n") }

    private val process: Process

    init {
        this.password = password
        File(dir, "config").writeText("[server]\nhosts = 127.0.0.1:$port\n[auth]\ntype = htpasswd\nhtpasswd_filename = $users\n" +
            "htpasswd_encryption = plain\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = $dir/collections\n[web]\ntype = none\n")
        process = ProcessBuilder("radicale", "--config", "$dir/config").redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { send("OPTIONS", "") }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "radicale did not start: " + File(dir, "log").readText() }
            Thread.sleep(100)
        }
    }

    /** A request as the user to path (relative to the server root); headers are name, value pairs. */
    fun send(method: String, path: String, body: String = "", vararg headers: String): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(url + path)).method(method, HttpRequest.BodyPublishers.ofString(body))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        headers.toList().chunked(2).forEach { (name, value) -> request.header(name, value) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }
}
