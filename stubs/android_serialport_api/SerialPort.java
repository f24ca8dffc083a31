// Stand-in for the serial port library: no registry here serves it and its native part can't
// load on the JVM. It opens the device file itself, for reading and writing, and never creates it.
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class SerialPort {
    private final FileChannel mChannel;

    /** The baud rate and flags are taken as the library takes them; the device file keeps its line settings. */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        mChannel = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    public void close() {
        try {
            mChannel.close();
        } catch (IOException ignored) {
            // Nothing is left to release once close has been tried.
        }
    }
}
