// Stand-in for a CalDAV server: Debian's `radicale --config FILE` run as a plain process on 127.0.0.1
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
    private lateinit var process: Process
    var url = ""
        private set

    /** The user's password on the server; radicale reads the file at each login, so a change takes effect at once. */
    var password = password
        set(value) { field = value; users.writeText("$user:$value\n") }

    init {
        this.password = password
        val log = File(dir, "log")
        // Another process may take the free port before radicale binds it: then radicale exits and a new port is tried.
        for (attempt in 1..5) {
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            File(dir, "config").writeText("[server]\nhosts = 127.0.0.1:$port\n[auth]\ntype = htpasswd\nhtpasswd_filename = $users\n" +
                "htpasswd_encryption = plain\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = $dir/collections\n[web]\ntype = none\n" +
                "[logging]\nlevel = info\n")
            process = ProcessBuilder("radicale", "--config", "$dir/config").redirectErrorStream(true).redirectOutput(log).start()
            val deadline = System.currentTimeMillis() + 15_000
            while (process.isAlive && "Radicale server ready" !in log.readText() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            if (process.isAlive) { url = "http://127.0.0.1:$port/"; break }
        }
        check(url.isNotEmpty() && "Radicale server ready" in log.readText()) { "radicale did not start: " + log.readText() }
    }

    /** A request as the user to path (relative to the server root); headers are name, value pairs. */
    fun send(method: String, path: String, body: String = "", vararg headers: String): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(url + path)).method(method, HttpRequest.BodyPublishers.ofString(body))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        headers.toList().chunked(2).forEach { (name, value) -> request.header(name, value) }
        // A client per request: radicale (HTTP/1.0) closes each connection, which a shared client might reuse.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** Freezes (or thaws) the server process: requests then hang as on a stalled network. */
    fun stall(on: Boolean) { ProcessBuilder("kill", if (on) "-STOP" else "-CONT", "${process.pid()}").start().waitFor() }

    override fun close() {
        stall(false)
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }
}
