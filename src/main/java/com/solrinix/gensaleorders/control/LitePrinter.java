/*
 * Builds one receipt as a StringBuilder from a document header, its lines and the branch, company,
 * till and rep records, mixing PrinterCommands control sequences with text padded to
 * GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS columns. Park_Slip and Sale_Slip follow the same path: a
 * highlighted title, a centred branch block whose address lines are joined with newlines, labelled
 * header fields printed in bold, the item lines, totals, a barcode of DOCNO and a closing sequence
 * that cuts the paper. Both builders catch any exception and return the text built so far. The
 * class holds no fields; the only shared state is the GLOBAL_SESSION line settings read on each
 * call. Print_CPCL sends a finished string through the CPCL PrinterHelper and reports the outcome
 * in a SparseArray instead of throwing.
 */
package com.solrinix.gensaleorders.control;

import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.PrinterCommands;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;

import cpcl.PrinterHelper;

import java.text.NumberFormat;
import java.util.List;

/**
 * Builds printer command strings for park slips and sale slips.
 */
public class LitePrinter {

    /**
     * Builds a park slip with a header block, an item section chosen by SLIP_TYPE, the park value
     * and a barcode of the document number. The result is empty when header is null. tillmaster
     * and sysRep are read without a null check, so they must be non-null whenever header.TILLNO or
     * sysRep.RepCode are reached.
     */
    public static StringBuilder Park_Slip(SysBranch sysBranch,
                                          SysCompany sysCompany,
                                          POSTillMaster tillmaster,
                                          SysSalesRep sysRep,
                                          DOCHeader header,
                                          List<DOCDetails> lines,
                                          String SLIP_TYPE) {
        StringBuilder Slip = new StringBuilder();
        String com_address_str = "";

        try {

            // With a null header nothing is appended, and the caller gets an empty StringBuilder
            // rather than null.
            if (header != null) {
                Slip.append(PrinterCommands.RESET());
                Slip.append(PrinterCommands.MASTER_SELECT(16));
                Slip.append(PrinterCommands.BACKGROUND_MODE(1));
                Slip.append(PrinterCommands.V_ALIGN(1));
                // The title is centred across SLIP_LINE_CHAR_TOTALS columns while background mode
                // is on. RESET on the following lines clears that mode and the size set by
                // MASTER_SELECT(16) before the branch block starts.
                Slip.append(Utils.FullSizeString_CENTER("*** PARK SALE ***", " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                Slip.append("\n");
                Slip.append(PrinterCommands.V_ALIGN(0));
                Slip.append(PrinterCommands.BACKGROUND_MODE(0));
                Slip.append(PrinterCommands.RESET());
                // A null sysBranch skips the whole block, including the company registration and
                // VAT numbers, because sysCompany is only read inside it.
                if (sysBranch != null) {
                    Slip.append(PrinterCommands.V_ALIGN(1));
                    if (!sysBranch.BRName.isEmpty())
                        Slip.append(sysBranch.BRName).append("\n");

                    // Each non-empty address line is added, with a newline before it only when
                    // text is already there. For example, Address1 "12 Main Rd", an empty Address2
                    // and Address3 "Springs" give "12 Main Rd\nSprings" with no blank line between
                    // them.
                    if (!sysBranch.BRBusAddress1.isEmpty())
                        com_address_str += sysBranch.BRBusAddress1;
                    if (!sysBranch.BRBusAddress2.isEmpty()) {
                        if (com_address_str.isEmpty())
                            com_address_str += sysBranch.BRBusAddress2;
                        else
                            com_address_str += "\n" + sysBranch.BRBusAddress2;
                    }
                    if (!sysBranch.BRBusAddress3.isEmpty()) {
                        if (com_address_str.isEmpty())
                            com_address_str += sysBranch.BRBusAddress3;
                        else
                            com_address_str += "\n" + sysBranch.BRBusAddress3;
                    }
                    if (!sysBranch.BRBusAddress4.isEmpty()) {
                        if (com_address_str.isEmpty())
                            com_address_str += sysBranch.BRBusAddress4;
                        else
                            com_address_str += "\n" + sysBranch.BRBusAddress4;
                    }

                    // The label appears once. Every later address line starts a new printed line
                    // under it, because the joined string holds the newlines.
                    if (!com_address_str.isEmpty())
                        Slip.append("Address: " + com_address_str + "\n");

                    if (!sysBranch.BRTel.isEmpty())
                        Slip.append("Phone: ").append(sysBranch.BRTel).append("\n");
                    if (!sysBranch.BRFax.isEmpty())
                        Slip.append("Fax: ").append(sysBranch.BRFax).append("\n");
                    if (!sysBranch.BREmail.isEmpty())
                        Slip.append("Email: ").append(sysBranch.BREmail).append("\n");
                    // sysCompany is dereferenced here without a check. A null sysCompany throws,
                    // and the catch at the end returns the slip cut off at this point.
                    if (!sysCompany.COREGNO.isEmpty())
                        Slip.append("Reg No: ").append(sysCompany.COREGNO).append("\n");
                    if (!sysCompany.COVATNO.isEmpty())
                        Slip.append("VAT No: ").append(sysCompany.COVATNO).append("\n");
                    Slip.append(Utils.CharReplicate("*", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                    Slip.append(PrinterCommands.V_ALIGN(0));
                }
                //Order Number and Date...
                if (header != null) {
                    // Each field follows the same pattern: a label, boldOn, the value, boldOff,
                    // then one line feed. Park_Slip turns these command bytes into text with new
                    // String, while Sale_Slip uses Utils.Cp1252String.
                    if (!header.DOCNO.isEmpty()) {
                        Slip.append("Park No. :");
                        Slip.append(new String(PrinterCommands.boldOn()));
                        Slip.append(header.DOCNO);
                        Slip.append(new String(PrinterCommands.boldOff()));
                        Slip.append(new String(PrinterCommands.nextLine(1)));
                    }

                    if (!header.TRANDATE.isEmpty()) {
                        Slip.append("Park Date  :");
                        Slip.append(new String(PrinterCommands.boldOn()));
                        // Only TRANDATE is tested. TRANTIME is appended after a space whatever it
                        // holds.
                        Slip.append(header.TRANDATE).append(" ").append(header.TRANTIME);
                        Slip.append(new String(PrinterCommands.boldOff()));
                        Slip.append(new String(PrinterCommands.nextLine(1)));
                    }

                    if (!header.TILLNO.isEmpty()) {
                        Slip.append("Till: ");
                        Slip.append(new String(PrinterCommands.boldOn()));
                        // tillmaster.NAME is read as soon as TILLNO is non-empty. A null
                        // tillmaster throws here, and the slip stops without its closing commands.
                        Slip.append(header.TILLNO).append("/").append(tillmaster.NAME);
                        Slip.append(new String(PrinterCommands.boldOff()));
                        Slip.append(new String(PrinterCommands.nextLine(1)));
                    }

                    if (!sysRep.RepCode.isEmpty()) {
                        Slip.append("Rep: ");
                        Slip.append(new String(PrinterCommands.boldOn()));
                        Slip.append(sysRep.RepCode).append("[").append(sysRep.RepName).append("]");
                        Slip.append(new String(PrinterCommands.boldOff()));
                        Slip.append(new String(PrinterCommands.nextLine(1)));
                    }

                    // The line is gated on NAME, but it prints ACCOUNT followed by NAME in
                    // brackets, so an empty ACCOUNT still prints as "[name]".
                    if (!header.NAME.isEmpty()) {
                        Slip.append("Customer: ");
                        Slip.append(new String(PrinterCommands.boldOn()));
                        Slip.append(header.ACCOUNT).append("[").append(header.NAME).append("]");
                        Slip.append(new String(PrinterCommands.boldOff()));
                        Slip.append(new String(PrinterCommands.nextLine(1)));
                    }

                    if (!header.DETAILS.isEmpty()) {
                        Slip.append("Reference: ");
                        Slip.append(new String(PrinterCommands.boldOn()));
                        Slip.append(header.DETAILS);
                        Slip.append(new String(PrinterCommands.boldOff()));
                        Slip.append(new String(PrinterCommands.nextLine(1)));
                    }
                }

                Slip.append(PrinterCommands.MASTER_SELECT(1));
                Slip.append(PrinterCommands.V_ALIGN(1));
                Slip.append(Utils.CharReplicate("*", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                Slip.append(PrinterCommands.V_ALIGN(0));

                // Any value other than "2" or "3", after trimming, leaves out the item section
                // entirely and goes straight to the park value. A null SLIP_TYPE throws, and the
                // slip ends here.
                switch (SLIP_TYPE.trim().toUpperCase()) {
                    case "2":
                        // Items: description and codes only
                        Slip.append(PrinterCommands.V_ALIGN(1));
                        Slip.append("I T E M   D E T A I L S\n");
                        Slip.append(PrinterCommands.V_ALIGN(0));
                        for (DOCDetails line : lines) {
                            StringBuilder item = new StringBuilder();
                            String stockDesc = line.DESCRIPTION1;
                            String stockCode = line.STOCKCODE;

                            // A non-empty LINKCODE replaces STOCKCODE as the code shown. The
                            // barcode is printed either way.
                            if (!line.LINKCODE.isEmpty())
                                stockCode = line.LINKCODE;

                            item.append(stockDesc).append("\n");
                            item.append("Item Code: ").append(stockCode).append(" | ").append(line.BARCODE).append("\n");
                            Slip.append(item);
                            Slip.append(PrinterCommands.V_ALIGN(1));
                            // The separator under each item is a fixed 45 dashes, not
                            // SLIP_LINE_CHAR_TOTALS as in Sale_Slip.
                            Slip.append(Utils.CharReplicate("-", 45)).append("\n");
                            Slip.append(PrinterCommands.V_ALIGN(0));
                        }
                        break;
                    case "3":
                        // Items: description, codes, VAT rate, quantity, price and line total
                        Slip.append(PrinterCommands.V_ALIGN(1));
                        Slip.append("I T E M   D E T A I L S\n");
                        Slip.append(PrinterCommands.V_ALIGN(0));
                        for (DOCDetails line : lines) {

                            StringBuilder item = new StringBuilder();
                            String stockDesc = line.DESCRIPTION1;
                            String stockCode = line.STOCKCODE;

                            if (!line.LINKCODE.isEmpty())
                                stockCode = line.LINKCODE;
                            item.append(stockDesc).append("\n");
                            item.append("Item Code: ").append(stockCode).append(" | ").append(line.BARCODE).append("\n");
                            Slip.append(item);
                            Slip.append(PrinterCommands.V_ALIGN(2));
                            // Math.round takes the VAT rate to the nearest whole number, with
                            // halves rounded up, so 14.6 prints as "15%" and 14.5 as "15%".
                            // LINETOTAL is printed as stored rather than worked out from quantity
                            // and price.
                            Slip.append(Math.round(line.VATRATE)).append("%")
                                    .append("  ")
                                    .append(Utils.formatWeight(line.QUANTITY))
                                    .append(" @ ")
                                    .append(Utils.formatDecimal(line.PRICE))
                                    .append("    ")
                                    .append(Utils.formatDecimal(line.LINETOTAL)).append("\n");
                            Slip.append(PrinterCommands.V_ALIGN(1));
                            Slip.append(Utils.CharReplicate("-", 45)).append("\n");
                            Slip.append(PrinterCommands.V_ALIGN(0));
                        }
                        break;
                }
                Slip.append(PrinterCommands.MASTER_SELECT(8));
                Slip.append(PrinterCommands.V_ALIGN(2));
                // The park value is header.TOTALINCL, passed to Utils.FullSizeString with a width
                // of 12. It is not a sum of the printed lines, so it shows whatever the header
                // holds.
                Slip.append("Park Value: ").append(Utils.FullSizeString(Utils.formatDecimal(header.TOTALINCL), " ", 12)).append("\n");
                Slip.append(new String(PrinterCommands.nextLine(1)));
                Slip.append(PrinterCommands.V_ALIGN(0));

                Slip.append(PrinterCommands.V_ALIGN(1));

                // The barcode encodes DOCNO and is only printed when DOCNO is non-empty. The
                // numeric arguments are passed to PrinterCommands.getPrintBarCode unchanged.
                if (!header.DOCNO.isEmpty()) {
                    String _barcode = header.DOCNO;
                    Slip.append(new String(PrinterCommands.getPrintBarCode(_barcode, 4, 80, 3, 2))).append("\n");
                }

                Slip.append(PrinterCommands.V_ALIGN(0));
                // Five line feeds come before the closing sequence, which moves the printed
                // barcode before the paper is cut.
                Slip.append(new String(PrinterCommands.nextLine(5)));

                Slip.append(PrinterCommands.RESET());
                Slip.append(PrinterCommands.CARRIAGE_RETURN());
                // This closing sequence matches the one in Sale_Slip's finally block, but no cash
                // drawer command follows it here.
                Slip.append(PrinterCommands.chr(27) + "P" + PrinterCommands.chr(1));
                Slip.append(PrinterCommands.CUT_PAPER());
                Slip.append(PrinterCommands.RESET());
            }

        } catch (Exception ex) {
            // The exception is swallowed. Because there is no finally block, a slip that fails
            // partway comes back without the reset, carriage return and cut commands.
            ex.fillInStackTrace();
        }
        return Slip;
    }

    /**
     * Builds a sale or refund receipt from the header, lines and branch records. The title comes
     * from header.TXTP and RE_PRINT; the closing commands are always appended. SLIP_OFFSET,
     * SLIP_DELAY and os_id are not read. tillmaster and sysRep may be null, but header, lines and
     * DEVICE_MODEL are dereferenced directly.
     */
    public static StringBuilder Sale_Slip(int SLIP_OFFSET,
                                          float SLIP_DELAY,
                                          String RE_PRINT,
                                          DOCHeader header,
                                          List<DOCDetails> lines,
                                          POSTillMaster tillmaster,
                                          SysBranch sysBranch,
                                          SysCompany sysCompany,
                                          SysSalesRep sysRep,
                                          String os_id,
                                          String DEVICE_MODEL) {
        StringBuilder Slip = new StringBuilder();
        String com_address_str = "";

        try {
            boolean IS_TAX_INVOICE = false;
            boolean IS_CREDIT_NOTE = false;

            // TXTP is compared ignoring case. POSCSH and POSASL mark a tax invoice, and POSCSR and
            // POSART a credit note. Any other type sets neither flag. A null header throws here,
            // and the finally block alone fills the slip.
            if (header.TXTP.equalsIgnoreCase("POSCSH"))
                IS_TAX_INVOICE = true;
            else if (header.TXTP.equalsIgnoreCase("POSASL"))
                IS_TAX_INVOICE = true;
            else if (header.TXTP.equalsIgnoreCase("POSCSR"))
                IS_CREDIT_NOTE = true;
            else if (header.TXTP.equalsIgnoreCase("POSART"))
                IS_CREDIT_NOTE = true;


            String tax_invoice_str = "";
            String credit_note_str = "";
            String re_print = "";

            if (IS_TAX_INVOICE)
                tax_invoice_str = "TAX INVOICE";
            if (IS_CREDIT_NOTE)
                credit_note_str = "*TAX CREDIT-NOTE*";
            // Only "Y" or "y" marks a re-print. Any other non-null value leaves re_print empty.
            if (RE_PRINT.equalsIgnoreCase("Y"))
                re_print = " RE-PRINT";

            Slip.append(PrinterCommands.RESET());
            Slip.append(PrinterCommands.MASTER_SELECT(16));
            Slip.append(PrinterCommands.BACKGROUND_MODE(1));
            Slip.append(PrinterCommands.V_ALIGN(1));

            // The title is chosen in this order: re-print, then credit note, then tax invoice. A
            // re-printed credit note shows only " RE-PRINT". A type matching neither flag falls to
            // the last branch and centres the empty tax_invoice_str.
            if (!re_print.isEmpty()) {
                Slip.append(Utils.FullSizeString_CENTER("" + re_print, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                Slip.append("\n");
                Slip.append(PrinterCommands.V_ALIGN(0));
            } else if (IS_CREDIT_NOTE) {
                Slip.append(Utils.FullSizeString_CENTER("" + credit_note_str, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                Slip.append("\n");
                Slip.append(PrinterCommands.V_ALIGN(0));
            } else {
                Slip.append(Utils.FullSizeString_CENTER("" + tax_invoice_str, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
                Slip.append("\n");
                Slip.append(PrinterCommands.V_ALIGN(0));
            }

            Slip.append(PrinterCommands.BACKGROUND_MODE(0));
            Slip.append(PrinterCommands.RESET());
            Slip.append(PrinterCommands.MASTER_SELECT(8));
            Slip.append(PrinterCommands.V_ALIGN(1));
            // DETAILS is centred on its own line with no emptiness check, unlike the other header
            // fields below.
            Slip.append(Utils.FullSizeString_CENTER(header.DETAILS, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS));
            Slip.append(PrinterCommands.RESET());
            Slip.append("\n");
            Slip.append(PrinterCommands.V_ALIGN(0));
            Slip.append(PrinterCommands.RESET());
            Slip.append("\n");
            Slip.append(PrinterCommands.RESET());

            if (sysBranch != null) {
                Slip.append(PrinterCommands.V_ALIGN(1));
                if (!sysBranch.BRName.isEmpty())
                    Slip.append(Utils.Cp1252String(sysBranch.BRName.getBytes())).append("\n");

                if (!sysBranch.BRBusAddress1.isEmpty())
                    com_address_str += sysBranch.BRBusAddress1;
                if (!sysBranch.BRBusAddress2.isEmpty()) {
                    if (com_address_str.isEmpty())
                        com_address_str += sysBranch.BRBusAddress2;
                    else
                        com_address_str += "\n" + sysBranch.BRBusAddress2;
                }
                if (!sysBranch.BRBusAddress3.isEmpty()) {
                    if (com_address_str.isEmpty())
                        com_address_str += sysBranch.BRBusAddress3;
                    else
                        com_address_str += "\n" + sysBranch.BRBusAddress3;
                }
                if (!sysBranch.BRBusAddress4.isEmpty()) {
                    if (com_address_str.isEmpty())
                        com_address_str += sysBranch.BRBusAddress4;
                    else
                        com_address_str += "\n" + sysBranch.BRBusAddress4;
                }

                if (!com_address_str.isEmpty())
                    Slip.append("Address : ").append(com_address_str).append("\n");

                if (!sysBranch.BRTel.isEmpty())
                    Slip.append("Phone : ").append(sysBranch.BRTel).append("\n");
                if (!sysBranch.BRFax.isEmpty())
                    Slip.append("Fax : ").append(sysBranch.BRFax).append("\n");
                if (!sysBranch.BREmail.isEmpty())
                    Slip.append("Email : ").append(sysBranch.BREmail).append("\n");
                if (!sysCompany.COREGNO.isEmpty())
                    Slip.append("Reg No : ").append(sysCompany.COREGNO).append("\n");
                if (!sysCompany.COVATNO.isEmpty())
                    Slip.append("VAT No : ").append(sysCompany.COVATNO).append("\n");

                Slip.append(PrinterCommands.V_ALIGN(1));
                Slip.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS) + "\n");
                Slip.append(PrinterCommands.V_ALIGN(0));
            }
            Slip.append(PrinterCommands.RESET());
            //Order Number and Date...
            if (header != null) {
                // Unlike Park_Slip, Reference here prints header.REFERENCE, and the date line is
                // labelled "Time".
                if (!header.DOCNO.isEmpty()) {
                    Slip.append("Document No. : ");
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    Slip.append(header.DOCNO);
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }

                if (!header.REFERENCE.isEmpty()) {
                    Slip.append("Reference : ");
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    Slip.append(Utils.Cp1252String(header.REFERENCE.getBytes()));
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }

                // The till line needs both a non-null tillmaster and a non-empty TILLNO; otherwise
                // it is left out without error.
                if (tillmaster != null) {
                    if (!header.TILLNO.isEmpty()) {
                        Slip.append("Till : ");
                        Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                        Slip.append(header.TILLNO).append("/").append(Utils.Cp1252String(tillmaster.NAME.getBytes()));
                        Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                        Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                    }
                }

                // A null sysRep leaves out the rep line, whereas Park_Slip requires a rep.
                if (sysRep != null) {
                    if (!sysRep.RepCode.isEmpty()) {
                        Slip.append("Rep : ");
                        Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                        Slip.append(sysRep.RepCode).append("[").append(Utils.Cp1252String(sysRep.RepName.getBytes())).append("]");
                        Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                        Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                    }
                }
                if (!header.NAME.isEmpty()) {
                    Slip.append("Customer : ");
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    Slip.append(header.ACCOUNT).append("[").append(Utils.Cp1252String(header.NAME.getBytes())).append("]");
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }

                if (!header.TRANDATE.isEmpty()) {
                    Slip.append("Time : ");
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    Slip.append(header.TRANDATE).append(" ").append(header.TRANTIME);
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }

                // The loyalty line appears only when Vipno is non-empty. A null Vipno throws, and
                // the slip jumps to the closing commands.
                if (!header.Vipno.isEmpty()) {
                    Slip.append("Loyalty No : ");
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
                    Slip.append(header.Vipno);
                    Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
                    Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
                }
            }
            Slip.append(PrinterCommands.MASTER_SELECT(0));
            Slip.append(PrinterCommands.V_ALIGN(1));
            Slip.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            Slip.append(PrinterCommands.V_ALIGN(0));
            Slip.append(PrinterCommands.RESET());
            //I T E M S...
            float DOC_TOTAL_ITEMS = 0f;
            float DOC_TOTAL_WEIGHT = 0f;

            for (DOCDetails line : lines) {
                DOC_TOTAL_ITEMS += line.QUANTITY;
                DOC_TOTAL_WEIGHT += line.WEIGHT;
                String stockDesc = line.DESCRIPTION1;
                String stockCode = line.STOCKCODE;
                if (!line.LINKCODE.isEmpty())
                    stockCode = line.LINKCODE;

                double lc_total = 0;
                // The printed line amount is recomputed as QUANTITY * PRICE rather than read from
                // LINETOTAL. For example, quantity 3 at price 4.50 prints 13.50.
                lc_total = line.QUANTITY * line.PRICE;
                // A new formatter is built for each line. getNumberInstance uses the device's
                // default locale, so grouping and decimal separators follow it; 1234.5 prints as
                // "1,234.50" under a US locale.
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                String str_line_total = numberFormat.format(lc_total);
                String item = "Code: " + stockCode + "/" + line.BARCODE;
                // The quantity shown keeps up to three decimals, so 2.6 prints as 2.6, as the
                // amount uses.
                String qty_total_str = " | " + Utils.formatWeight(line.QUANTITY) + " @ " + Utils.formatDecimal(line.PRICE) + "  " + str_line_total;

                Slip.append(Utils.Cp1252String(stockDesc.getBytes())).append("\n");
                // Code and amounts on one line when they fit, otherwise amounts right-aligned on the next line
                if ((qty_total_str.length() + item.length()) <= 45) {
                    // A code part of 29 characters or less gets a 29-column field and amounts of
                    // up to 16 characters a 16-column field, 45 in all. A longer code or amount
                    // part leaves the amounts the rest of SLIP_LINE_CHAR_TOTALS.
                    if (item.length() <= 29 && qty_total_str.length() <= 16) {
                        Slip.append(Utils.FullSizeString_END(item, " ", 29));
                        Slip.append(Utils.FullSizeString(qty_total_str, " ", 16));
                        Slip.append("\n");
                    } else {
                        // This branch handles a code longer than 29 characters or amounts longer
                        // than 16 that still fit 45 in total. For example, a 30-character code and
                        // 15 characters of amounts print the code as is, then the amounts in a
                        // field of SLIP_LINE_CHAR_TOTALS minus 30.
                        Slip.append(item);
                        Slip.append(Utils.FullSizeString(qty_total_str, " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS - item.length()));
                        Slip.append("\n");
                    }
                } else {
                    // Reached when the code and amounts together exceed 45 characters. For
                    // example, a 25-character code and 24 characters of amounts make 49, so the
                    // code gets its own line and the amounts follow on the next.
                    Slip.append(item).append("\n");
                    Slip.append(PrinterCommands.V_ALIGN(2));
                    Slip.append(qty_total_str).append("\n");
                }
                Slip.append(PrinterCommands.V_ALIGN(1));
                Slip.append(Utils.CharReplicate("-", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                Slip.append(PrinterCommands.V_ALIGN(0));
            }

            Slip.append(PrinterCommands.RESET());
            Slip.append(PrinterCommands.V_ALIGN(1));
            Slip.append(PrinterCommands.V_ALIGN(0));
            Slip.append(PrinterCommands.MASTER_SELECT(8));
            Slip.append(PrinterCommands.V_ALIGN(1));
            // Sub Total, VAT and Final Total come from header.TOTALEXCL, TOTALVAT and TOTALINCL,
            // not from the per-line amounts computed above. Each value is formatted to width 12
            // inside a field the full width of the slip.
            Slip.append(Utils.FullSizeString("Sub Total....: " + Utils.FullSizeString(Utils.formatDecimal(header.TOTALEXCL), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            Slip.append(Utils.FullSizeString("V.A.T........: " + Utils.FullSizeString(Utils.formatDecimal(header.TOTALVAT), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            Slip.append(Utils.FullSizeString("Final Total..: " + Utils.FullSizeString(Utils.formatDecimal(header.TOTALINCL), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            Slip.append("\n");

            //Cash tendered
            if (header.CASH > 0) {
                // When any other tender is non-zero, negative values included, the cash line shows
                // header.CASH. A cash-only sale instead shows header.TENDERED, the amount handed
                // over. For example, a 180.00 sale paid with 200.00 cash prints 200.00, and change
                // appears below.
                if (header.VOUCHERS != 0 || header.CREDITCARDS != 0 || header.TENDERAMOUNT1 != 0 || header.TENDERAMOUNT2 != 0 || header.TENDERAMOUNT3 != 0 || header.TENDERAMOUNT4 != 0 || header.CHEQUES != 0 || header.TRANSFERS != 0) {
                    Slip.append((Utils.FullSizeString("TENDERED CASH: " + Utils.FullSizeString(Utils.formatDecimal(header.CASH), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS))).append("\n");
                } else {
                    Slip.append(Utils.FullSizeString("TENDERED CASH: " + Utils.FullSizeString(Utils.formatDecimal(header.TENDERED), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
                }
            }

            // Each non-cash tender prints only when it is above zero. Zero or negative amounts are
            // left out.
            if (header.CHEQUES > 0) {
                Slip.append(Utils.FullSizeString("TENDERED CHEQUES: " + Utils.FullSizeString(Utils.formatDecimal(header.CHEQUES), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");

            }

            if (header.CREDITCARDS > 0) {
                Slip.append(Utils.FullSizeString("TENDERED CREDIT CARDS: " + Utils.FullSizeString(Utils.formatDecimal(header.CREDITCARDS), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            }

            if (header.VOUCHERS > 0) {
                Slip.append(Utils.FullSizeString("TENDERED VOUCHERS: " + Utils.FullSizeString(Utils.formatDecimal(header.VOUCHERS), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            }

            if (header.TRANSFERS > 0) {
                Slip.append(Utils.FullSizeString("TENDERED TRANSFERS : " + Utils.FullSizeString(Utils.formatDecimal(header.TRANSFERS), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            }


            // Change prints only when positive, after all tender lines.
            if (header.TENDERCHANGE > 0) {
                Slip.append(Utils.FullSizeString("C H A N G E : " + Utils.FullSizeString(Utils.formatDecimal(header.TENDERCHANGE), " ", 12), " ", GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            }

            Slip.append(PrinterCommands.RESET());
            Slip.append(PrinterCommands.V_ALIGN(0));
            Slip.append(PrinterCommands.MASTER_SELECT(0));
            Slip.append(PrinterCommands.V_ALIGN(1));
            Slip.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS)).append("\n");
            Slip.append(PrinterCommands.V_ALIGN(0));

            Slip.append(PrinterCommands.MASTER_SELECT(0));
            Slip.append("Total Items  : ");
            Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
            // Total items uses the decimal format of the summed quantities, while total weight
            // uses the weight format.
            Slip.append(Utils.FullSizeString(Utils.formatDecimal(DOC_TOTAL_ITEMS), " ", 12));
            Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
            Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));


            Slip.append("Total Weight : ");
            Slip.append(Utils.Cp1252String(PrinterCommands.boldOn()));
            Slip.append(Utils.FullSizeString(Utils.formatWeight(DOC_TOTAL_WEIGHT), " ", 12));
            Slip.append(Utils.Cp1252String(PrinterCommands.boldOff()));
            Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));

            Slip.append(PrinterCommands.MASTER_SELECT(0));
            Slip.append(PrinterCommands.V_ALIGN(1));
            Slip.append(Utils.CharReplicate(GLOBAL_SESSION.SLIP_LINE_CHAR, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS) + "\n");
            Slip.append(PrinterCommands.RESET());


            Slip.append(PrinterCommands.RESET());
            Slip.append(PrinterCommands.V_ALIGN(0));
            Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
            // A signature line is added only for POSASL and POSART, the same types that open no
            // cash drawer in the finally block.
            if (header.TXTP.equalsIgnoreCase("POSASL") ||
                    header.TXTP.equalsIgnoreCase("POSART")) {
                Slip.append("Signature : _____________________");
            }
            Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
            Slip.append(PrinterCommands.V_ALIGN(0));

            Slip.append(PrinterCommands.V_ALIGN(1));
            if (!header.DOCNO.isEmpty()) {
                String _barcode = header.DOCNO;
                // A DEVICE_MODEL of "sunmi", in any case, gets a barcode whose symbology is picked
                // from the document number by Utils. Every other model uses
                // PrinterCommands.PrintBarcode. A null DEVICE_MODEL throws here, and the slip goes
                // straight to the closing commands.
                switch (DEVICE_MODEL.toUpperCase()) {
                    case "SUNMI":
                        int symbology = Utils.getSumniBarcodeSymbology(header.DOCNO);
                        Slip.append(new String(PrinterCommands.getPrintBarCode(_barcode, symbology, 80, 3, 2))).append("\n");
                        break;
                    default:
                        Slip.append(new String(PrinterCommands.PrintBarcode(_barcode))).append("\n");
                        break;
                }
            }
            Slip.append(PrinterCommands.V_ALIGN(0));
            Slip.append(Utils.Cp1252String(PrinterCommands.nextLine(5)));
        } catch (Exception ex) {
            // The exception is swallowed. The finally block still appends the reset, cut and
            // drawer commands, so even a slip built only partly ends with a paper cut.
            ex.fillInStackTrace();
        } finally {
            // Finish the slip: feed, cut, and open the drawer for cash sales and cash refunds
            Slip.append(PrinterCommands.RESET());
            // This block runs on success and failure alike, so every returned slip ends with the
            // carriage return, the escape sequence and CUT_PAPER.
            Slip.append(PrinterCommands.CARRIAGE_RETURN());
            Slip.append(PrinterCommands.chr(27) + "P" + PrinterCommands.chr(1));
            Slip.append(PrinterCommands.CUT_PAPER());

            try {
                // The inner try is there because header may be null at this point. Its
                // NullPointerException is ignored, so the drawer command is skipped but the final
                // RESET is still appended. Only POSCSH and POSCSR open the drawer.
                if (header.TXTP.equalsIgnoreCase("POSCSH") || header.TXTP.equalsIgnoreCase("POSCSR")) {
                    Slip.append(PrinterCommands.OPEN_CASHDRAWER());
                }
            } catch (Exception exx) {

            }
            Slip.append(PrinterCommands.RESET());
        }
        return Slip;
    }

    /**
     * Sends data to the printer through PrinterHelper.printText and reports the result instead of
     * propagating it. Key 0 holds "0" on success or "EX" on an exception, and key 1 holds "Ready"
     * or the exception message.
     */
    public static SparseArray<String> Print_CPCL(String data) throws Exception {
        SparseArray<String> taskResult = new SparseArray<>();
        try {
            PrinterHelper.printText(data);
            taskResult.put(0, "0"); //Returns 0 = Success
            taskResult.put(1, "Ready");
        } catch (Exception ex) {

            // getMessage can return null, so key 1 may hold null when the exception carries no
            // message.
            taskResult.put(0, "EX"); //Returns EX = Exception
            taskResult.put(1, ex.getMessage());
        }
        return taskResult;
    }
}
