/*
 * Keeps one Bluetooth RFCOMM socket to the device at the address PrinterConnection holds, and
 * hands the socket's streams to the writer. connect must run first, since openOutput and openInput
 * throw IOException while no socket is held. close drops the socket, so the next connect builds a
 * new one.
 */
package app.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import app.printer.PrinterConnection
import app.printer.Renderer2
import printer.EscPosWriter
import printer.BondHelper
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID

/**
 * A printer paired over Bluetooth, reached through an RFCOMM socket on the serial port profile.
 * Until a writer is set it sends an empty receipt.
 */
class BluetoothPrinter(
    writer: Renderer2 = EscPosWriter(BondHelper.PrinterType.Type58, Charset.forName("GBK"), emptyList())
) : PrinterConnection(writer) {

    private var socket: BluetoothSocket? = null

    /**
     * This only silences the lint check; the Bluetooth permissions must already be granted when
     * connect runs.
     */
    @SuppressLint("MissingPermission")
    override fun connect() {
        // A socket that is still connected is reused, so a second connect does nothing.
        if (socket?.isConnected == true) return
        socket?.let { runCatching { it.close() } }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("no Bluetooth adapter")
        val device = adapter.getRemoteDevice(address)
        // Discovery is stopped before connecting because a running scan slows the socket connect.
        adapter.cancelDiscovery()
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID).also {
            try {
                it.connect()
            } catch (e: Exception) {
                // A failed connect closes the new socket and rethrows the original error to the
                // caller.
                runCatching { it.close() }
                throw e
            }
        }
    }

    override fun openOutput(): OutputStream =
        socket?.outputStream ?: throw IOException("printer $address not connected")

    override fun openInput(): InputStream =
        socket?.inputStream ?: throw IOException("printer $address not connected")

    override fun close() {
        val s = socket
        // The field is cleared before close, so the printer counts as disconnected even if close
        // throws.
        socket = null
        s?.close()
    }

    companion object {
        /** The serial port profile every Bluetooth receipt printer offers. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
