// Stand-in for the printer port of the HK716 terminal (its built-in slip printer). No HK716 is
// here: write() keeps the bytes it is sent in lastData and writes them to
// <java.io.tmpdir>/hk716-slip.bin so a run can read them.
package hk716;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HK716Printer
{
    public static final String SLIP_FILE = "hk716-slip.bin";

    /** The last bytes written, empty before the first. */
    public static byte[] lastData = new byte[0];

    /** Returns the number of bytes written. */
    public static int write(byte[] data) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), SLIP_FILE)))
        {
            out.write(data);
        }
        lastData = data.clone();
        return data.length;
    }
}
