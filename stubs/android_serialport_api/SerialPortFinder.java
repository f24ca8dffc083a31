// Stand-in for the serial port library's device finder: MyApplication only constructs it and
// calls none of its members, so it has none.
package android_serialport_api;

public class SerialPortFinder {
}
