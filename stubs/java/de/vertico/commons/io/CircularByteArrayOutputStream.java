/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.commons.io;

import java.io.OutputStream;

/**
 * Keeps only the last capacity bytes written to it.
 */
public class CircularByteArrayOutputStream extends OutputStream {

    private final byte[] buffer;
    private long written;

    public CircularByteArrayOutputStream(int capacity) {
        this.buffer = new byte[capacity];
    }

    @Override
    public synchronized void write(int b) {
        buffer[(int) (written++ % buffer.length)] = (byte) b;
    }

    public synchronized byte[] toByteArray() {
        int size = (int) Math.min(written, buffer.length);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = buffer[(int) ((written - size + i) % buffer.length)];
        }
        return bytes;
    }
}
