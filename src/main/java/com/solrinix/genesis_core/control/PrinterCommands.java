package com.solrinix.genesis_core.control;

/**
 * ESC/POS commands for slip printers. The String forms are appended to a slip as they are; the
 * byte[] forms are turned into text by the slip builder, so for the values it passes they hold
 * only 7-bit bytes.
 */
public class PrinterCommands
{
    public static final char ESC = 27;
    public static final char GS = 29;
    public static final char LF = 10;
    public static final char CR = 13;

    /** ESC @ : initialise the printer (modes back to their defaults). */
    public static String RESET()
    {
        return "" + ESC + '@';
    }

    /** ESC ! n : print mode (1 small font, 8 emphasised, 16 double height, 32 double width, 128 underline). */
    public static String MASTER_SELECT(int mode)
    {
        return "" + ESC + '!' + (char) (mode & 0xFF);
    }

    /** GS B n : white on black printing on (1) or off (0). */
    public static String BACKGROUND_MODE(int mode)
    {
        return "" + GS + 'B' + (char) (mode & 0x01);
    }

    /** ESC a n : justification, 0 left, 1 centre, 2 right. */
    public static String V_ALIGN(int align)
    {
        return "" + ESC + 'a' + (char) align;
    }

    /** ESC E 1 : emphasised on. */
    public static byte[] boldOn()
    {
        return new byte[]{ESC, 'E', 1};
    }

    /** ESC E 0 : emphasised off. */
    public static byte[] boldOff()
    {
        return new byte[]{ESC, 'E', 0};
    }

    /** n line feeds. */
    public static byte[] nextLine(int lineNum)
    {
        byte[] result = new byte[Math.max(lineNum, 0)];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = LF;
        }
        return result;
    }

    public static String CARRIAGE_RETURN()
    {
        return "" + CR;
    }

    public static String chr(int code)
    {
        return String.valueOf((char) code);
    }

    /** GS V 66 0 : feed to the cutter and cut (partial cut). */
    public static String CUT_PAPER()
    {
        return "" + GS + 'V' + (char) 66 + (char) 0;
    }

    /** ESC p 0 t1 t2 : kick the cash drawer on pin 2 (120 ms on, 240 ms off). */
    public static String OPEN_CASHDRAWER()
    {
        return "" + ESC + 'p' + (char) 0 + (char) 60 + (char) 120;
    }

    /**
     * GS h / GS w / GS H / GS k : a barcode.
     * symbology: 0 UPC-A, 1 UPC-E, 2 EAN13, 3 EAN8, 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128.
     * height in dots (1-255), width the module width (2-6), textPosition of the human readable
     * text: 0 none, 1 above, 2 below, 3 both.
     */
    public static byte[] getPrintBarCode(String data, int symbology, int height, int width, int textPosition)
    {
        String code = data;
        // CODE128 needs a code set; set B takes every printable character.
        if (symbology == 8)
        {
            code = "{B" + data;
        }
        byte[] codeBytes = code.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] result = new byte[13 + codeBytes.length];
        int k = 0;
        result[k++] = GS;
        result[k++] = 'h';
        result[k++] = (byte) height;
        result[k++] = GS;
        result[k++] = 'w';
        result[k++] = (byte) width;
        result[k++] = GS;
        result[k++] = 'H';
        result[k++] = (byte) textPosition;
        result[k++] = GS;
        result[k++] = 'k';
        result[k++] = (byte) (65 + symbology);
        result[k++] = (byte) codeBytes.length;
        System.arraycopy(codeBytes, 0, result, k, codeBytes.length);
        return result;
    }

    /** A CODE128 barcode, 80 dots high, module width 2, text below. */
    public static byte[] PrintBarcode(String data)
    {
        return getPrintBarCode(data, 8, 80, 2, 2);
    }
}
