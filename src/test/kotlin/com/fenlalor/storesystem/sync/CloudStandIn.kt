package com.fenlalor.storesystem.sync

import java.io.File
import java.net.ServerSocket
import java.net.URL

/**
 * Runs stubs/cloud/CloudServer.java once per test JVM on a free loopback port and stops it when
 * the JVM exits. Port and log file live in system properties, so every Robolectric class loader
 * finds the same server.
 */
object CloudStandIn {
    private const val PORT_KEY = "fenlalor.cloud.port"
    private const val LOG_KEY = "fenlalor.cloud.log"

    val baseUrl: String get() = "http://127.0.0.1:${port()}"

    private fun port(): Int = synchronized(System.getProperties()) {
        System.getProperty(PORT_KEY)?.let { return it.toInt() }
        val port = ServerSocket(0).use { it.localPort }
        val log = File.createTempFile("cloud-stand-in", ".log").apply { deleteOnExit() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/cloud/CloudServer.java", port.toString())
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { URL("http://127.0.0.1:$port/api/ping").readText() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "cloud stand-in did not start: ${log.readText()}" }
            Thread.sleep(200)
        }
        System.setProperty(PORT_KEY, port.toString())
        System.setProperty(LOG_KEY, log.path)
        port
    }

    /** The last e-mail code the stand-in printed for [email]. */
    fun printedCode(email: String): String =
        File(System.getProperty(LOG_KEY)).readLines().last { it.contains("e-mail code for $email:") }.substringAfterLast(' ')
}
