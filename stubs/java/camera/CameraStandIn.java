// Stand-in for the device camera together with ML Kit's barcode detector, neither of which can be
// had here. A started camera source opens it with a receiver; feed(code) hands a barcode to the
// open receiver, as the detector would report a barcode it read from a camera frame.
package camera;

public class CameraStandIn
{
    /** Gets what the detector would read from a frame. */
    public interface Receiver
    {
        void onBarcode(String barcode);
    }

    private static Receiver current = null;

    public static synchronized void open(Receiver receiver)
    {
        current = receiver;
    }

    public static synchronized void close(Receiver receiver)
    {
        if (current == receiver)
        {
            current = null;
        }
    }

    public static synchronized boolean isOpen()
    {
        return current != null;
    }

    /** Hands barcode to the open camera; false when no camera is open. */
    public static boolean feed(String barcode)
    {
        Receiver receiver;
        synchronized (CameraStandIn.class)
        {
            receiver = current;
        }
        if (receiver == null)
        {
            return false;
        }
        receiver.onBarcode(barcode);
        return true;
    }
}
