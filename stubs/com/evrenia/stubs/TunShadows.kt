/*
 * Stand-in for the TUN device, which Robolectric can't give: shadows registered in
 * src/test/resources/robolectric.properties. VpnService.Builder.establish() returns a descriptor on
 * one end of a pair of connected loopback UDP sockets, so each read and write keeps one packet;
 * TunDevice.peer is the other end, held by whoever plays the network. The String overloads of
 * addAddress/addRoute/addDnsServer go to the InetAddress ones (the former need Android's
 * InetAddress.parseNumericAddress), addDisallowedApplication only records the package (the stand-in
 * routes no other app's traffic, and the real one asks a package service Robolectric lacks), and
 * protect(DatagramSocket) answers true as protect(Socket) does.
 */
package com.evrenia.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

object TunDevice {
    /** The network's end of the TUN device last established. */
    @Volatile var peer: DatagramChannel? = null
        private set
    val disallowed: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val open = Collections.synchronizedMap(IdentityHashMap<ParcelFileDescriptor, DatagramChannel>())

    fun establish(): ParcelFileDescriptor {
        val app = DatagramChannel.open().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        val net = DatagramChannel.open().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        app.connect(net.localAddress); net.connect(app.localAddress)
        val pfd = ParcelFileDescriptor(fdOf(app))
        open[pfd] = app
        peer = net
        return pfd
    }

    fun fdOf(ch: DatagramChannel): FileDescriptor =
        ch.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(ch) as FileDescriptor

    fun channelOf(pfd: ParcelFileDescriptor): DatagramChannel? = open[pfd]

    /** Wakes a reader blocked in read() (it gets -1), then closes the socket; false if not a TUN. */
    fun close(pfd: ParcelFileDescriptor): Boolean {
        val ch = open.remove(pfd) ?: return false
        val net = Class.forName("sun.nio.ch.Net")
        net.getDeclaredMethod("shutdown", FileDescriptor::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(null, fdOf(ch), 0)
        ch.close()
        return true
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { TunDevice.disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor = TunDevice.establish()
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var pfd: ParcelFileDescriptor

    @Implementation
    override fun getFileDescriptor(): FileDescriptor =
        TunDevice.channelOf(pfd)?.let { TunDevice.fdOf(it) } ?: super.getFileDescriptor()

    @Implementation
    override fun close() {
        if (!TunDevice.close(pfd)) super.close()
    }
}
