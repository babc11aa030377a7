// Stand-in for the CPCL printer SDK (cpcl.PrinterHelper). No CPCL printer can be reached here:
// the port calls only mark a port as open, the page calls keep what they are sent (they return -1,
// and printText throws, when no port is open), and Print() writes the page to
// <java.io.tmpdir>/cpcl-page.txt and to lastPage so a run can read it.
package cpcl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PrinterHelper
{
    public static final String PAGE_FILE = "cpcl-page.txt";

    /** The last page Print() sent, "" before the first. */
    public static String lastPage = "";
    /** What the open port is: "WIFI:address", "BT:address", "USB:name", "" when closed. */
    public static String openPort = "";

    private static final StringBuilder page = new StringBuilder();

    /** 0 when the port is open, -1 when there is no address. */
    public static int portOpenWIFI(Context context, String address)
    {
        return open(address == null || address.isEmpty() ? "" : "WIFI:" + address);
    }

    /** 0 when the port is open, -1 when there is no address. */
    public static int portOpenBT(Context context, String address)
    {
        return open(address == null || address.isEmpty() ? "" : "BT:" + address);
    }

    /** 0 when the port is open, -1 when there is no device. */
    public static int portOpenUSB(Context context, UsbDevice device)
    {
        return open(device == null ? "" : "USB:" + device.getDeviceName());
    }

    private static int open(String port)
    {
        page.setLength(0);
        openPort = port;
        return port.isEmpty() ? -1 : 0;
    }

    public static boolean portClose()
    {
        boolean wasOpen = !openPort.isEmpty();
        openPort = "";
        page.setLength(0);
        return wasOpen;
    }

    /** ! offset horizontal-dpi vertical-dpi height quantity : starts a page. */
    public static int printAreaSize(String offset, String horizontal, String vertical, String height, String qty)
    {
        return add("! " + offset + " " + horizontal + " " + vertical + " " + height + " " + qty + "\r\n");
    }

    /** PAGE-WIDTH dots */
    public static int PageWidth(String width)
    {
        return add("PAGE-WIDTH " + width + "\r\n");
    }

    public static int printText(String text) throws IOException
    {
        return send(text);
    }

    /** FORM : after printing, feed to the top of the next label. */
    public static int Form()
    {
        return add("FORM\r\n");
    }

    /** POSTFEED distance : feed after printing. */
    public static int Postfeed(String distance)
    {
        return add("POSTFEED " + distance + "\r\n");
    }

    /** PRINT : ends the page. Returns the page's length in characters, -1 when no port is open. */
    public static int Print()
    {
        if (openPort.isEmpty())
        {
            return -1;
        }
        page.append("PRINT\r\n");
        lastPage = page.toString();
        page.setLength(0);
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), PAGE_FILE)))
        {
            out.write(lastPage.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            return -1;
        }
        return lastPage.length();
    }

    private static int add(String data)
    {
        if (openPort.isEmpty())
        {
            return -1;
        }
        page.append(data);
        return data.length();
    }

    private static int send(String data) throws IOException
    {
        if (openPort.isEmpty())
        {
            throw new IOException("Printer port is not open");
        }
        page.append(data);
        return data.length();
    }
}
