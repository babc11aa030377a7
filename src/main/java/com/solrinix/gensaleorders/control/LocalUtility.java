/*
 * Reprices the lines of a sales trolley for variant promotions, combo promotions and price-grid or
 * contract prices, and recomputes their unit prices, line totals, VAT and profit.
 * svp_Process_VariantPromo drives variant promotions: it stores a buy quantity on each
 * PROMO_VARIANT_PRICE tier through GLOBAL_SESSION.myDB, re-reads the tiers, and reprices every
 * line of the variant with svp_ReValueVariantLines. It then hands multi-quantity tiers to
 * svp_ReValue_MultiLines, which splits lines into promotional and normal-priced rows and marks the
 * tier "X". Process_ComboLines folds matching normal lines into a combo line built by
 * GetTrolleyItem. spg_PickLowestPrice scans GLOBAL_SESSION.PRICEGRID, and UpdatePricing,
 * Revalue_MultiContractLines, CalculatePrice and the two CalculateLineTotal methods apply its
 * result; the TOTAL_BUY_QTY, GRIDQTY and STATUS values persisted in the promotion tables carry
 * state from one call to the next.
 */
package com.solrinix.gensaleorders.control;

import android.util.Log;
import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.PROMO_COMBO_HDR;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the only field is the log tag, so all working state lives in the
 * trolley store passed as MyDB, in GLOBAL_SESSION.myDB and in GLOBAL_SESSION.PRICEGRID.
 */
public class LocalUtility {
    private static final String TAG = LocalUtility.class.getSimpleName();

    /**
     * Action "MINUS" starts from the record's current excl/incl prices; any other action starts
     * from its old prices. CSV_MULTI chooses the price basis ("E" exclusive, "I" inclusive, other
     * values as handled by the revaluation helpers). Returns true whenever it returns.
     */
    public static boolean svp_Process_VariantPromo(String Action, TrolleyItem TrolleyRec, SQLliteDB MyDB, String CSV_MULTI) {
        float TOTAL_SINGLE_QTY;
        float FromQty;
        float ToQty;
        float TotalBuyQty;
        String Promo = "";
        String Promocode = "";
        String STATUS = "";
        String PromoNo = "";
        float PRICEEXCL;
        float PRICEINCL;
        float SELLEXCL;
        float SELLINCL;

        // Becomes false once any multi-quantity tier (PERQTY above 1) is reached; on "MINUS" that
        // triggers a reset of the variant's lines before repricing.
        boolean Single = true;
        PRICEINCL = TrolleyRec.getOldIncl();
        PRICEEXCL = TrolleyRec.getOldExcl();
        if (Action.equalsIgnoreCase("MINUS")) {
            PRICEEXCL = TrolleyRec.getExcl();
            PRICEINCL = TrolleyRec.getIncl();
        }

        // First pass: works out, per tier, whether the variant's summed quantity qualifies and
        // records it as TOTAL_BUY_QTY, so the second pass can decide from stored values.
        for (PROMO_VARIANT_PRICE PromoPrc : GLOBAL_SESSION.myDB.getPROMO_VARIANT_PRICE(TrolleyRec.getVariant())) {
            // On "PLUS" the tier's fallback selling prices are refreshed from the line's old
            // prices, and the second pass uses them when no tier matches.
            if (Action.equalsIgnoreCase("PLUS")) {
                PromoPrc.ORIGSELLEXCL = TrolleyRec.getOldExcl();
                PromoPrc.ORIGSELLINCL = TrolleyRec.getOldIncl();
            }

            TOTAL_SINGLE_QTY = MyDB.svp_Sum_Variant_Quantity(TrolleyRec, CSV_MULTI);

            // Cleared first so a tier that no longer qualifies does not keep a buy quantity from
            // an earlier call.
            PromoPrc.TOTAL_BUY_QTY = 0;

            // A multi-quantity tier only needs the total to reach TOQTY; a single-unit tier needs
            // it inside FROMQTY..TOQTY inclusive. Example: tier 5..10 with PERQTY 1 stores 7 for a
            // total of 7 and 0 for a total of 12; a tier with PERQTY 3 and TOQTY 6 stores 7 for a
            // total of 7.
            if (PromoPrc.PERQTY > 1) {
                if (TOTAL_SINGLE_QTY >= PromoPrc.TOQTY) {
                    PromoPrc.TOTAL_BUY_QTY = TOTAL_SINGLE_QTY;
                    Single = false;
                }
            } else if (TOTAL_SINGLE_QTY >= PromoPrc.FROMQTY
                    && TOTAL_SINGLE_QTY <= PromoPrc.TOQTY) {
                PromoPrc.TOTAL_BUY_QTY = TOTAL_SINGLE_QTY;
            }

            // Saved because the second pass re-reads the tiers from the database instead of
            // reusing these objects.
            GLOBAL_SESSION.myDB.updatePROMO_VARIANT_PRICE(PromoPrc);
        }

        // Resets the variant's lines to their record's current prices with blank promotion fields
        // before the tiers are applied again.
        if (Single == false && Action.equalsIgnoreCase("MINUS")) {
            svp_Reset_MultiLines(MyDB, TrolleyRec, CSV_MULTI, "", "", "", "");
        }

        // Second pass, in the order the database returns the tiers.
        List<PROMO_VARIANT_PRICE> PromoPrices = GLOBAL_SESSION.myDB.getPROMO_VARIANT_PRICE(TrolleyRec.getVariant());
        for (PROMO_VARIANT_PRICE PromoPrc : PromoPrices) {

            FromQty = PromoPrc.FROMQTY;
            ToQty = PromoPrc.TOQTY;
            TotalBuyQty = PromoPrc.TOTAL_BUY_QTY;

            // Stops at the first tier whose stored quantity has reached its TOQTY, so neither that
            // tier nor any later one is applied here. A multi-quantity tier only ever stores a
            // quantity at or above TOQTY, so reaching one ends the loop.
            if (TotalBuyQty >= ToQty) {
                break;
            }

            // STATUS, Promo and the prices are not cleared between tiers, so once a tier matches,
            // each later iteration keeps revaluing with the matched tier's values.
            if (TotalBuyQty >= FromQty && TotalBuyQty <= ToQty) {
                PRICEEXCL = PromoPrc.PRICEEXCL;
                PRICEINCL = PromoPrc.PRICEINCL;
                PromoNo = String.valueOf(PromoPrc.VARIANTPROMO);
                Promo = "V";
                Promocode = "VARPR";
                STATUS = "Y";
            }
            // The tier's stored original prices are the default selling prices; a matched tier's
            // promotional prices replace them.
            SELLEXCL = PromoPrc.ORIGSELLEXCL;
            SELLINCL = PromoPrc.ORIGSELLINCL;
            if (STATUS.equalsIgnoreCase("Y")) {
                SELLEXCL = PRICEEXCL;
                SELLINCL = PRICEINCL;
            }

            // No variant promotion applies: fall back to the lowest price grid entry
            if (STATUS.isEmpty()) {
                // Asks the price grid with the line's own quantity as the range quantity and the
                // tier's buy quantity as the cap quantity. The grid prices also overwrite the
                // record's old prices, so the next "PLUS" call starts from them; a grid row with a
                // non-empty PromoCode marks the line as promoted.
                PriceGrid PGrid;
                PGrid = spg_PickLowestPrice(TrolleyRec.getQuantity(), TotalBuyQty);
                if (PGrid != null) {
                    Promocode = PGrid.PromoCode;
                    SELLEXCL = PGrid.PriceExcl;
                    SELLINCL = PGrid.PriceIncl;
                    TrolleyRec.setOldExcl(PGrid.PriceExcl);
                    TrolleyRec.setOldIncl(PGrid.PriceIncl);
                    if (Promocode.isEmpty() == false) {
                        STATUS = "Y";
                    }
                }
            }
            // Rewrites every line of the variant as editable, so the prices from the last
            // iteration that runs are the ones left in the store. STATUS goes into the promotion
            // field and Promo into the promotion type.
            svp_ReValueVariantLines(MyDB, TrolleyRec, CSV_MULTI, PromoNo, STATUS, Promo, Promocode, SELLEXCL, SELLINCL, "Y");
        }

        // Third pass over the tier objects read for the second pass: only multi-quantity tiers
        // whose buy quantity is positive and at least PERQTY are split into promotional rows. A
        // tier already marked "X" by an earlier split first has its variant lines reset.
        for (PROMO_VARIANT_PRICE PromoPrc : PromoPrices) {
            if (PromoPrc.PERQTY == 1) continue;
            if (PromoPrc.TOTAL_BUY_QTY <= 0) continue;

            if (!(PromoPrc.TOTAL_BUY_QTY >= PromoPrc.PERQTY)) continue;
            if (PromoPrc.STATUS.equalsIgnoreCase("X")) {
                svp_Reset_MultiLines(MyDB, TrolleyRec, CSV_MULTI, PromoNo, STATUS, Promo, Promocode);
            }
            svp_ReValue_MultiLines(MyDB, CSV_MULTI, PromoPrc, null);
        }

        return true;
    }

    /**
     * Does nothing for a record without a variant code; otherwise revalues all lines of the
     * variant at the record's current excl/incl prices with the given promotion values, leaving
     * them editable. Returns true whenever it returns.
     */
    public static boolean svp_Reset_MultiLines(SQLliteDB MyDB, TrolleyItem TrolleyRec, String CSV_MULTI, String PromoNo, String Promo, String Promotype, String Promocode) {
        if (TrolleyRec.getVariant().isEmpty() == false) {
            svp_ReValueVariantLines(MyDB, TrolleyRec, CSV_MULTI, PromoNo, Promo, Promotype, Promocode, TrolleyRec.getExcl(), TrolleyRec.getIncl(), "Y");
        }

        return true;
    }

    /**
     * Applies one pair of unit prices to every line of the variant and recomputes each line's
     * totals from its own quantity. The first "DDEAL" line ends the method: lines already handled
     * stay saved and later lines are left untouched. The unit price is the exclusive price only
     * for "E", while the line total is the inclusive total only for "I", so "N" pairs an inclusive
     * unit price with an exclusive line total.
     */
    public static boolean svp_ReValueVariantLines(SQLliteDB MyDB, TrolleyItem TrolleyRec, String CSV_MULTI
            , String PromoNo, String Promo, String Promotype, String Promocode
            , float PRICEEXCL, float PRICEINCL, String Editable) {
        if (TrolleyRec.getVariant().isEmpty() == false) {
            float LINEVAT;
            float LINETOTAL;
            float LINETOTALEXCL;
            float LINETOTALINCL;
            float PROFIT;
            float PRICE;
            for (TrolleyItem TPF : MyDB.getVariantTrolleyItems(TrolleyRec.getVariant())) {

                if (TPF.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                    return true;
                }
                if (CSV_MULTI.equalsIgnoreCase("E")) {
                    PRICE = PRICEEXCL;
                } else {
                    PRICE = PRICEINCL;
                }
                // Example: quantity 3, excl 10, incl 11.5 gives totals 30 and 34.5, line VAT 4.5
                // and profit 30 minus the line's stored exclusive cost.
                LINETOTALEXCL = TPF.getQuantity() * PRICEEXCL;
                LINETOTALINCL = TPF.getQuantity() * PRICEINCL;
                if (CSV_MULTI.equalsIgnoreCase("I")) {
                    LINETOTAL = LINETOTALINCL;
                } else {
                    LINETOTAL = LINETOTALEXCL;
                }
                LINEVAT = LINETOTALINCL - LINETOTALEXCL;
                PROFIT = LINETOTALEXCL - TPF.getLineTotalCostExcl();

                TPF.setPrice(PRICE);
                TPF.setIncl(PRICEINCL);
                TPF.setExcl(PRICEEXCL);
                TPF.setLineVAT(LINEVAT);
                TPF.setLineTotal(LINETOTAL);
                TPF.setLineTotalExcl(LINETOTALEXCL);
                TPF.setLineTotalIncl(LINETOTALINCL);
                TPF.setProfit(PROFIT);
                TPF.setPromotion(Promo);
                TPF.setEditable(Editable);
                TPF.setPromotionCode(Promocode);
                TPF.setPromotionType(Promotype);
                TPF.setPromotionNo(PromoNo);
                MyDB.updateTrolleyItem_ID(TPF);
            }
        }
        return true;
    }

    /**
     * Turns a line into a locked promotional line at the tier's prices with code "VARPX". With
     * QtySplit "Y" the line is one half of a split: its quantity becomes NewQty and SplitRemQty
     * records the other half, and while a remainder exists it is saved through updateTrolleyItem
     * with both flags set instead of by record ID. Errors are logged and not reported to the
     * caller.
     */
    private static void svp_Update_MultiLine(SQLliteDB MyDB, TrolleyItem TrolleyLine, String CSV_MULTI,
                                             PROMO_VARIANT_PRICE Promo, String QtySplit, float NewQty, float SplitRemQty) {
        try {
            float QuantityTRSL = TrolleyLine.getQuantity();
            TrolleyLine.setEditable("N");
            if (QtySplit.equalsIgnoreCase("Y")) {
                QuantityTRSL = NewQty;
            }
            TrolleyLine.setQuantity(QuantityTRSL);
            TrolleyLine.setPromotionNo(String.valueOf(Promo.VARIANTPROMO));
            TrolleyLine.setIncl(Promo.PRICEINCL);
            TrolleyLine.setExcl(Promo.PRICEEXCL);
            TrolleyLine.setPromotion("Y");
            TrolleyLine.setPromotionType("V");
            TrolleyLine.setPromotionCode("VARPX");
            TrolleyLine.setSplitRemQty(SplitRemQty);
            TrolleyLine.setLineTotalIncl((TrolleyLine.getIncl()) * QuantityTRSL);
            TrolleyLine.setLineTotalExcl(QuantityTRSL * TrolleyLine.getExcl());
            // "I" and "N" use the inclusive price and total, "E" the exclusive ones; any other
            // value leaves the line's price and line total as they were.
            if (CSV_MULTI.equalsIgnoreCase("I")) {
                TrolleyLine.setLineTotal(TrolleyLine.getLineTotalIncl());
                TrolleyLine.setPrice(Promo.PRICEINCL);
            } else if (CSV_MULTI.equalsIgnoreCase("E")) {
                TrolleyLine.setPrice(Promo.PRICEEXCL);
                TrolleyLine.setLineTotal(TrolleyLine.getLineTotalExcl());
            } else if (CSV_MULTI.equalsIgnoreCase("N")) {
                TrolleyLine.setLineTotal(TrolleyLine.getLineTotalIncl());
                TrolleyLine.setPrice(Promo.PRICEINCL);
            }
            TrolleyLine.setLineVAT(TrolleyLine.getLineTotalIncl() - TrolleyLine.getLineTotalExcl());
            TrolleyLine.setProfit(TrolleyLine.getLineTotalExcl() - TrolleyLine.getLineTotalCostExcl());
            if (QtySplit.equalsIgnoreCase("Y")) {
                if (SplitRemQty > 0) {
                    MyDB.updateTrolleyItem(TrolleyLine, true, true);
                } else {
                    MyDB.updateTrolleyItem_ID(TrolleyLine);
                }
            } else {
                MyDB.updateTrolleyItem_ID(TrolleyLine);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Recovered from an unexpected error", ex);
        }
    }

    /**
     * QtyRemaining is the quantity budget that may still be split into promotional rows. Each
     * flagged line of the variant is taken in turn: a line larger than the budget is split once
     * and the loop ends, and an editable line that fits is rebuilt as new rows in chunks of
     * PERQTY. Non-editable lines that fit are left as they are. At the end the tier is marked "X"
     * and saved; errors are logged and end the method early.
     */
    private static void svp_ReValue_MultiLines(SQLliteDB MyDB, String CSV_MULTI, PROMO_VARIANT_PRICE Promo, TrolleyItem TrolleyRec) {
        try {
            float QtyRemaining = 0;
            float Q;
            float QtySep;
            float QtySepBal;
            int QtyCounted = 0;
            if (Promo != null) {
                if (Promo.PERQTY > 1) {
                    // The division is followed by a multiplication by PERQTY, so apart from float
                    // rounding this is the buy quantity rounded up to a whole unit. Single-unit
                    // tiers use TOQTY as the budget.
                    QtyRemaining = ((int) Math.ceil(Promo.TOTAL_BUY_QTY / Promo.PERQTY * Promo.PERQTY));
                } else {
                    QtyRemaining = Promo.TOQTY;
                }
            }
            List<TrolleyItem> trolleyItems =
                    MyDB.getVariantTrolleyItems(Promo != null ? Promo.VARIANTCODE : null, "Y");
            // Running count of variant quantity not yet given promotional pricing; chunks priced
            // at a multi-quantity tier reduce it.
            int InLoopVARIANTQty = MyDB.getVariantTrolleyItems_Quantity(Promo != null ? Promo.VARIANTCODE : null, "Y");

            for (TrolleyItem trReg : trolleyItems) {
                // With a record given, locked lines are skipped unless that record carries
                // promotion "Y". The caller in this class passes null, so there the filter does
                // not apply.
                if (TrolleyRec != null) {
                    if (!TrolleyRec.getPromotion().equalsIgnoreCase("Y") &&
                            trReg.getEditable().equalsIgnoreCase("N")) {
                        continue;
                    }
                }
                // Direct-deal lines and lines with a manual price change are never split or
                // repriced.
                if (trReg.getPromotionCode().equalsIgnoreCase("DDEAL") || trReg.getPriceChange().equalsIgnoreCase("Y")) {
                    continue;
                }

                // Example: budget 6 and a line of 8 give Q = 2; the row is deleted and replaced by
                // a locked 6-unit promotional row and an editable 2-unit row at the line's own
                // prices. With a zero budget or a tier marked "X" nothing is split, and the check
                // below also fails, so the line is skipped.
                if (QtyRemaining - trReg.getQuantity() < 0) {
                    Q = trReg.getQuantity() - QtyRemaining;

                    // Split the line: the promotional part and the remainder at normal price
                    if (QtyRemaining > 0
                            && Promo.STATUS.equalsIgnoreCase("X") == false) {
                        MyDB.deleteTrolley(trReg.getRecID());

                        // Two copies are needed because svp_Update_MultiLine changes and saves the
                        // object it is given; one becomes the promotional part, the other the
                        // remainder.
                        TrolleyItem ClonedTrolleyItem = (TrolleyItem) trReg.clone();
                        TrolleyItem ClonedTrolleyItem01 = (TrolleyItem) trReg.clone();
                        ClonedTrolleyItem01.setQuantity(QtyRemaining);

                        svp_Update_MultiLine(MyDB, ClonedTrolleyItem01, CSV_MULTI, Promo, "Y", QtyRemaining, Q);
                        ClonedTrolleyItem.setEditable("Y");
                        ClonedTrolleyItem.setQuantity(Q);
                        ClonedTrolleyItem.setSplitRemQty(Q);
                        ClonedTrolleyItem.setLineTotalIncl((ClonedTrolleyItem.getIncl()) * Q);
                        ClonedTrolleyItem.setLineTotalExcl(Q * (ClonedTrolleyItem.getExcl()));

                        if (CSV_MULTI.equalsIgnoreCase("I")) {
                            ClonedTrolleyItem.setLineTotal(ClonedTrolleyItem.getLineTotalIncl());
                            ClonedTrolleyItem.setPrice(ClonedTrolleyItem.getIncl());
                        } else if (CSV_MULTI.equalsIgnoreCase("E")) {
                            ClonedTrolleyItem.setPrice(ClonedTrolleyItem.getExcl());
                            ClonedTrolleyItem.setLineTotal(ClonedTrolleyItem.getLineTotalExcl());
                        } else if (CSV_MULTI.equalsIgnoreCase("N")) {
                            ClonedTrolleyItem.setLineTotal(ClonedTrolleyItem.getLineTotalIncl());
                            ClonedTrolleyItem.setPrice(ClonedTrolleyItem.getIncl());
                        }
                        ClonedTrolleyItem.setLineVAT(ClonedTrolleyItem.getLineTotalIncl() - ClonedTrolleyItem.getLineTotalExcl());
                        ClonedTrolleyItem.setProfit(ClonedTrolleyItem.getLineTotalExcl() - ClonedTrolleyItem.getLineTotalCostExcl());
                        MyDB.updateTrolleyItem(ClonedTrolleyItem, true, true);
                        break;
                    }
                }

                if (QtyRemaining - trReg.getQuantity() >= 0) {

                    int RecID = trReg.getRecID();
                    // Only editable lines are rebuilt; every chunk becomes a new row and the
                    // original row is deleted after the loop.
                    if (trReg.getEditable().equalsIgnoreCase("Y")) {
                        boolean PromoApplied = false;
                        float SBtot = trReg.getQuantity();
                        // Break the line into chunks of PERQTY
                        while (SBtot > 0) {

                            if (Promo.PERQTY > 1 && (SBtot % Promo.PERQTY == 0 || SBtot > Promo.PERQTY)) {
                                QtySepBal = SBtot - (Promo.PERQTY);
                                QtySep = Promo.PERQTY;
                            } else {
                                QtySepBal = 0;
                                QtySep = SBtot;
                            }

                            SBtot = QtySepBal;

                            TrolleyItem trItemToUpdate = (TrolleyItem) trReg.clone();

                            // Example with PERQTY 3, TOQTY 6 and a tier not marked "X": each full
                            // chunk of 3 skips this branch and reaches the final else, getting the
                            // promotional price, while a leftover chunk of 1 lands here and
                            // returns to the old prices, so a line of 7 becomes rows of 3, 3 and
                            // 1.
                            if ((!(Promo.PERQTY > 1) || Promo.PERQTY != QtySep)
                                    && (QtySep != Promo.TOQTY || Promo.STATUS.equalsIgnoreCase("X"))) {

                                // A tier already marked "X" puts partial chunks back on the line's
                                // old prices, unlocked and without promotion fields.
                                if (Promo.STATUS.equalsIgnoreCase("X")) {
                                    trItemToUpdate.setEditable("Y");
                                    trItemToUpdate.setQuantity(QtySep);
                                    trItemToUpdate.setSplitRemQty(QtySep);
                                    trItemToUpdate.setIncl(trItemToUpdate.getOldIncl());
                                    trItemToUpdate.setExcl(trItemToUpdate.getOldExcl());
                                    trItemToUpdate.setPromotionNo("");
                                    trItemToUpdate.setPromotion("");
                                    trItemToUpdate.setPromotionType("");
                                    trItemToUpdate.setPromotionCode("");
                                } else if (Promo.PERQTY == (1)) {
                                    // A single-unit chunk gets the promotion only while it does
                                    // not exceed the unpriced variant quantity; the budget drops
                                    // by the whole original line.
                                    if (QtySep <= InLoopVARIANTQty) {
                                        trItemToUpdate.setEditable("N");
                                        trItemToUpdate.setQuantity(QtySep);
                                        trItemToUpdate.setSplitRemQty(QtySep);
                                        trItemToUpdate.setIncl(Promo.PRICEINCL);
                                        trItemToUpdate.setExcl(Promo.PRICEEXCL);
                                        trItemToUpdate.setPromotionNo(String.valueOf(Promo.VARIANTPROMO));
                                        trItemToUpdate.setPromotion("Y");
                                        trItemToUpdate.setPromotionType("V");
                                        trItemToUpdate.setPromotionCode("VARPX");
                                        QtyRemaining = QtyRemaining - trReg.getQuantity();
                                        PromoApplied = true;
                                    }
                                } else {
                                    trItemToUpdate.setEditable("Y");
                                    trItemToUpdate.setQuantity(QtySep);
                                    trItemToUpdate.setSplitRemQty(QtySep);
                                    trItemToUpdate.setIncl(trItemToUpdate.getOldIncl());
                                    trItemToUpdate.setExcl(trItemToUpdate.getOldExcl());
                                    trItemToUpdate.setPromotionNo("");
                                    trItemToUpdate.setPromotion("");
                                    trItemToUpdate.setPromotionType("");
                                    trItemToUpdate.setPromotionCode("");
                                }
                            } else if (Promo.PERQTY == 1 && trReg.getQuantity() != Promo.TOQTY) {
                                trItemToUpdate.setEditable("N");
                                trItemToUpdate.setQuantity(QtySep);
                                trItemToUpdate.setSplitRemQty(QtySep);
                                trItemToUpdate.setIncl(Promo.PRICEINCL);
                                trItemToUpdate.setExcl(Promo.PRICEEXCL);
                                trItemToUpdate.setPromotionNo(String.valueOf(Promo.VARIANTPROMO));
                                trItemToUpdate.setPromotion("Y");
                                trItemToUpdate.setPromotionType("V");
                                trItemToUpdate.setPromotionCode("VARPX");
                                if (Promo.PERQTY > 1) {
                                    InLoopVARIANTQty = Math.round(InLoopVARIANTQty - QtySep);
                                }
                                PromoApplied = true;
                            } else if (!(Promo.PERQTY > 1)) {
                                trItemToUpdate.setEditable("Y");
                                trItemToUpdate.setQuantity(QtySep);
                                trItemToUpdate.setSplitRemQty(QtySep);
                                trItemToUpdate.setIncl(trItemToUpdate.getOldIncl());
                                trItemToUpdate.setExcl(trItemToUpdate.getOldExcl());
                                trItemToUpdate.setPromotionNo("");
                                trItemToUpdate.setPromotion("");
                                trItemToUpdate.setPromotionType("");
                                trItemToUpdate.setPromotionCode("");
                            } else {
                                trItemToUpdate.setEditable("N");
                                trItemToUpdate.setQuantity(QtySep);
                                trItemToUpdate.setSplitRemQty(QtySep);
                                trItemToUpdate.setIncl(Promo.PRICEINCL);
                                trItemToUpdate.setExcl(Promo.PRICEEXCL);
                                trItemToUpdate.setPromotionNo(String.valueOf(Promo.VARIANTPROMO));
                                trItemToUpdate.setPromotion("Y");
                                trItemToUpdate.setPromotionType("V");
                                trItemToUpdate.setPromotionCode("VARPX");
                                InLoopVARIANTQty = Math.round(InLoopVARIANTQty - QtySep);
                                PromoApplied = true;
                            }

                            // Each chunk's totals come from its own unit price and quantity, with
                            // the same "I"/"E"/"N" basis rule as svp_Update_MultiLine.
                            trItemToUpdate.setLineTotalIncl(trItemToUpdate.getIncl() * QtySep);
                            trItemToUpdate.setLineTotalExcl(QtySep * trItemToUpdate.getExcl());

                            if (CSV_MULTI.equalsIgnoreCase("I")) {
                                trItemToUpdate.setLineTotal(trItemToUpdate.getLineTotalIncl());
                                trItemToUpdate.setPrice(trItemToUpdate.getIncl());
                            } else if (CSV_MULTI.equalsIgnoreCase("E")) {
                                trItemToUpdate.setPrice(trItemToUpdate.getExcl());
                                trItemToUpdate.setLineTotal(trItemToUpdate.getLineTotalExcl());
                            } else if (CSV_MULTI.equalsIgnoreCase("N")) {
                                trItemToUpdate.setLineTotal(trItemToUpdate.getLineTotalIncl());
                                trItemToUpdate.setPrice(trItemToUpdate.getIncl());
                            }
                            trItemToUpdate.setLineVAT(trItemToUpdate.getLineTotalIncl() - trItemToUpdate.getLineTotalExcl());
                            trItemToUpdate.setProfit(trItemToUpdate.getLineTotalExcl() - trItemToUpdate.getLineTotalCostExcl());

                            // Key 0 equal to "0" is taken as a successful insert and key 1 as the
                            // new record ID; only editable chunks update RecID, so it ends up
                            // naming the last editable chunk created.
                            SparseArray<String> NEWiID = MyDB.createTrolleyItem(trItemToUpdate);
                            if (Utils.Number_Map_String(NEWiID, 0).equalsIgnoreCase("0") &&
                                    trItemToUpdate.getEditable().equalsIgnoreCase("Y")) {
                                RecID = Utils.String2Int(Utils.Number_Map_String(NEWiID, 1));
                            }
                        }
                        MyDB.deleteTrolley(trReg.getRecID());

                        // trReg now carries the ID of the last editable chunk; if none was created
                        // RecID keeps its original value.
                        if (RecID > 0) {
                            trReg.setRecID(RecID);
                        }

                        // When no chunk got promotional pricing, the line is considered as a
                        // whole: trReg, now carrying the chunk's ID, is passed to
                        // svp_Update_MultiLine with its full original quantity.
                        if (!PromoApplied) {
                            if (Promo.PERQTY == 1) {
                                // A single-unit tier promotes the whole line only when more than
                                // one unit of the variant is still unpriced and the tier is not
                                // marked "X".
                                if (InLoopVARIANTQty > 1 && Promo.STATUS.equalsIgnoreCase("X") == false) {
                                    svp_Update_MultiLine(MyDB, trReg, CSV_MULTI, Promo, "N", 0, 0);
                                    QtyRemaining = QtyRemaining - trReg.getQuantity();
                                }
                            } else {
                                // Multi-quantity tiers pool small lines through QtyCounted until
                                // they make up PERQTY. Example with PERQTY 3 and two editable
                                // lines of 2 (TOQTY 3): the first line is promoted and counted
                                // (2), leaving 2 unpriced; the second line needs 1 more, so it is
                                // split into a 1-unit promotional row and a 1-unit editable row
                                // and the loop ends.
                                float VariantQty = InLoopVARIANTQty;
                                if (VariantQty >= Promo.PERQTY) {
                                    QtyCounted = Math.round(QtyCounted + trReg.getQuantity());
                                    if (trReg.getQuantity() < VariantQty) {
                                        svp_Update_MultiLine(MyDB, trReg, CSV_MULTI, Promo, "N", 0, 0);
                                    }
                                    QtyRemaining = QtyRemaining - trReg.getQuantity();
                                    if (!(QtyCounted <= Promo.PERQTY)) {
                                        continue;
                                    }
                                } else {
                                    float CountedQty = QtyCounted;
                                    float QtyNeeded = Promo.PERQTY - CountedQty;
                                    // The pool is already full, so this line stays at normal
                                    // price.
                                    if (!(QtyNeeded > 0)) {
                                        continue;
                                    }
                                    // QR is what this line has beyond the units still needed for
                                    // the pool; a positive QR splits the line.
                                    float QR = trReg.getQuantity() - QtyNeeded;
                                    if (QR > 0) {
                                        MyDB.deleteTrolley(trReg.getRecID());

                                        TrolleyItem ClonedTrolleyItem = (TrolleyItem) trReg.clone();
                                        TrolleyItem ClonedTrolleyItem01 = (TrolleyItem) trReg.clone();
                                        ClonedTrolleyItem01.setQuantity(QtyNeeded);

                                        svp_Update_MultiLine(MyDB, ClonedTrolleyItem01, CSV_MULTI, Promo, "Y", QtyNeeded, QR);
                                        ClonedTrolleyItem.setEditable("Y");
                                        ClonedTrolleyItem.setQuantity(QR);
                                        ClonedTrolleyItem.setSplitRemQty(QR);
                                        ClonedTrolleyItem.setLineTotalIncl((ClonedTrolleyItem.getIncl()) * QR);
                                        ClonedTrolleyItem.setLineTotalExcl(QR * (ClonedTrolleyItem.getExcl()));

                                        if (CSV_MULTI.equalsIgnoreCase("I")) {
                                            ClonedTrolleyItem.setLineTotal(ClonedTrolleyItem.getLineTotalIncl());
                                            ClonedTrolleyItem.setPrice(ClonedTrolleyItem.getIncl());
                                        } else if (CSV_MULTI.equalsIgnoreCase("E")) {
                                            ClonedTrolleyItem.setPrice(ClonedTrolleyItem.getExcl());
                                            ClonedTrolleyItem.setLineTotal(ClonedTrolleyItem.getLineTotalExcl());
                                        } else if (CSV_MULTI.equalsIgnoreCase("N")) {
                                            ClonedTrolleyItem.setLineTotal(ClonedTrolleyItem.getLineTotalIncl());
                                            ClonedTrolleyItem.setPrice(ClonedTrolleyItem.getIncl());
                                        }
                                        ClonedTrolleyItem.setLineVAT(ClonedTrolleyItem.getLineTotalIncl() - ClonedTrolleyItem.getLineTotalExcl());
                                        ClonedTrolleyItem.setProfit(ClonedTrolleyItem.getLineTotalExcl() - ClonedTrolleyItem.getLineTotalCostExcl());
                                        MyDB.updateTrolleyItem(ClonedTrolleyItem, true, true);
                                        break;
                                    }
                                    // With nothing pooled yet and no split, the line is left at
                                    // normal price.
                                    if (QtyCounted <= 0) {
                                        continue;
                                    }
                                    QtyCounted = Math.round(CountedQty + trReg.getQuantity());
                                    if (trReg.getQuantity() <= VariantQty) {
                                        svp_Update_MultiLine(MyDB, trReg, CSV_MULTI, Promo, "N", 0, 0);
                                    }
                                    QtyRemaining = QtyRemaining - trReg.getQuantity();
                                    // The unpriced count is reduced only when the pool has exactly
                                    // reached PERQTY.
                                    if (QtyCounted != Promo.PERQTY) {
                                        continue;
                                    }
                                }
                                // Removes the pooled quantity from the unpriced variant quantity
                                // once the pool is settled.
                                InLoopVARIANTQty -= QtyCounted;
                            }
                        }
                    }
                }
            }

            // Marking the tier "X" makes later splits by this method put leftover chunks on old
            // prices, and makes svp_Process_VariantPromo reset the variant's lines before the next
            // split.
            Promo.STATUS = "X";
            GLOBAL_SESSION.myDB.updatePROMO_VARIANT_PRICE(Promo);
        } catch (Exception ex) {
            Log.w(TAG, "Recovered from an unexpected error", ex);
        }
    }

    /**
     * Repeats until a full pass over the combo headers builds no combo line; after each combo it
     * reloads the normal lines and starts again from the first header. For one header, each normal
     * line matching a component adds its quantity to that component's GRIDQTY. When every
     * component has reached its QUANTITY, the combo line and any surplus lines are created, the
     * used lines are moved under the combo line as sub-records and deleted, and the counters are
     * cleared. Prtxt "I" prices on inclusive values; anything else uses exclusive ones.
     */
    public static void Process_ComboLines(SQLliteDB MyDB, String Prtxt) {
        try {
            boolean Do = true;
            float QSold;
            float ReCompute;

            List<TrolleyItem> NormalTrolleyItems = MyDB.getNormalItems();
            // Headers are read once; only the normal lines are reloaded after each combo.
            List<PROMO_COMBO_HDR> ComboHeaders = GLOBAL_SESSION.myDB.getPROMO_COMBO_HDR();
            // Every time a combo line is created, all combos are checked again from the start
            while (Do) {
                Do = false;
                for (PROMO_COMBO_HDR COH : ComboHeaders) {
                    // Counts the combo about to be built. Example: MAXCUST 2 with two combos
                    // already on the trolley gives 3, so the header is skipped; MAXCUST 0 means no
                    // limit.
                    QSold = MyDB.getComboQuantity(COH.COMBONO);
                    QSold = QSold + 1;

                    if (COH.MAXCUST != 0) {
                        if (QSold > COH.MAXCUST) {
                            continue;
                        }
                    }
                    // Lines to create once the combo is complete
                    List<TrolleyItem> NewTrolleyItems = new ArrayList<TrolleyItem>();
                    List<PROMO_COMBO_PRICE> UpdateCombo_Price = new ArrayList<PROMO_COMBO_PRICE>();
                    List<Integer> DelList = new ArrayList<Integer>();

                    if (NormalTrolleyItems.isEmpty() == false) {
                        if (COH.COMBONO != null && COH.COMBONO.isEmpty() == false) {
                            for (TrolleyItem normalTrolleyItem : NormalTrolleyItems) {
                                PROMO_COMBO_PRICE COP = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(COH.COMBONO, normalTrolleyItem.getVariant(), normalTrolleyItem.getStockCode(), normalTrolleyItem.getLinkCode());
                                // A component already marked "X" is skipped; because that status
                                // is saved and the component is read again for each line, only the
                                // first line covering the full QUANTITY counts for it, while
                                // smaller lines keep adding up.
                                if (COP != null && COP.COMBONO != null && COP.COMBONO.isEmpty() == false && COP.STATUS.equalsIgnoreCase("X") == false) {

                                    // Example with component QUANTITY 3: lines of 1 and 2 raise
                                    // GRIDQTY to 1 and then 3, and both are consumed; a single
                                    // line of 5 completes the component and its surplus of 2
                                    // becomes a new normal line.
                                    if (COP.QUANTITY <= normalTrolleyItem.getQuantity()) {
                                        COP.GRIDQTY = normalTrolleyItem.getQuantity() + COP.GRIDQTY;

                                        COP.STATUS = "X";
                                        GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(COP);

                                        if (COP.VARIANTCODE.isEmpty() == false) {
                                            UpdateCombo_Price.add(COP);
                                        }

                                        // The surplus compares this one line with QUANTITY, not
                                        // with the accumulated GRIDQTY.
                                        ReCompute = normalTrolleyItem.getQuantity() - COP.QUANTITY;
                                        // Quantity above the combo quantity stays a normal line
                                        if (ReCompute > 0) {
                                            TrolleyItem NormalTrolleyItem2 = (TrolleyItem) normalTrolleyItem.clone();
                                            NormalTrolleyItem2.setQuantity(ReCompute);
                                            if (Prtxt.equalsIgnoreCase("I")) {
                                                NormalTrolleyItem2.setPrice(COP.DEFSELLINCL);
                                            } else {
                                                NormalTrolleyItem2.setPrice(COP.DEFSELLEXCL);
                                            }

                                            NormalTrolleyItem2.setIncl(COP.DEFSELLINCL);
                                            NormalTrolleyItem2.setExcl(COP.DEFSELLEXCL);
                                            NormalTrolleyItem2.setEditable("Y");

                                            NormalTrolleyItem2.setLineTotalIncl(NormalTrolleyItem2.getQuantity() * COP.DEFSELLINCL);
                                            NormalTrolleyItem2.setLineTotalExcl(NormalTrolleyItem2.getQuantity() * COP.DEFSELLEXCL);

                                            if (Prtxt.equalsIgnoreCase("I")) {
                                                NormalTrolleyItem2.setLineTotal(NormalTrolleyItem2.getLineTotalIncl());
                                            } else {
                                                NormalTrolleyItem2.setLineTotal(NormalTrolleyItem2.getLineTotalExcl());
                                            }
                                            NormalTrolleyItem2.setLineVAT(NormalTrolleyItem2.getLineTotalIncl() - NormalTrolleyItem2.getLineTotalExcl());
                                            NormalTrolleyItem2.setProfit(NormalTrolleyItem2.getLineTotalExcl() - NormalTrolleyItem2.getLineTotalCostExcl());
                                            NormalTrolleyItem2.setPromotionNo("");
                                            NormalTrolleyItem2.setPromotion("N");
                                            NormalTrolleyItem2.setPromotionType("");
                                            NormalTrolleyItem2.setPromotionCode("");

                                            NewTrolleyItems.add(NormalTrolleyItem2);
                                        }
                                        DelList.add(normalTrolleyItem.getRecID());
                                    } else {
                                        COP.GRIDQTY = normalTrolleyItem.getQuantity() + COP.GRIDQTY;
                                        COP.STATUS = "";
                                        GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(COP);
                                        if (COP.VARIANTCODE.isEmpty() == false) {
                                            UpdateCombo_Price.add(COP);
                                        }
                                        DelList.add(normalTrolleyItem.getRecID());
                                    }
                                }
                            }
                        }
                        // The combo is complete only when every component of the header has
                        // GRIDQTY at least QUANTITY and the header has at least one component.
                        List<PROMO_COMBO_PRICE> CPC = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(COH.COMBONO);
                        int Nx = 0;
                        for (PROMO_COMBO_PRICE C : CPC) {
                            if (C.QUANTITY <= C.GRIDQTY) {
                                Nx++;
                            }
                        }
                        if (Nx == CPC.size() && Nx > 0) {
                            TrolleyItem NormalTrolleyItem3 = GetTrolleyItem(COH, Prtxt);

                            // The combo line needs a non-empty combo number as its promotion
                            // number.
                            if (NormalTrolleyItem3 != null && !NormalTrolleyItem3.getPromotionNo().isEmpty()) {
                                NormalTrolleyItem3.setEditable("N");
                                NormalTrolleyItem3.setLineTotalIncl(NormalTrolleyItem3.getQuantity() * NormalTrolleyItem3.getIncl());
                                NormalTrolleyItem3.setLineTotalExcl(NormalTrolleyItem3.getQuantity() * NormalTrolleyItem3.getExcl());

                                if (Prtxt.equalsIgnoreCase("I")) {
                                    NormalTrolleyItem3.setLineTotal(NormalTrolleyItem3.getLineTotalIncl());
                                } else {
                                    NormalTrolleyItem3.setLineTotal(NormalTrolleyItem3.getLineTotalExcl());
                                }
                                NormalTrolleyItem3.setLineVAT(NormalTrolleyItem3.getLineTotalIncl() - NormalTrolleyItem3.getLineTotalExcl());
                                NormalTrolleyItem3.setProfit(NormalTrolleyItem3.getLineTotalExcl() - NormalTrolleyItem3.getLineTotalCostExcl());

                                NewTrolleyItems.add(NormalTrolleyItem3);
                                // Surplus lines come first and the combo line last, so after the
                                // loop NormalTrolleyItem3 holds the ID of the last successful
                                // insert, which is its own when that insert succeeds.
                                for (TrolleyItem TX : NewTrolleyItems) {
                                    SparseArray<String> NEWiID = MyDB.createTrolleyItem(TX);

                                    if (Utils.Number_Map_String(NEWiID, 0).equals("0")) {
                                        TX.setRecID(Utils.String2Int(Utils.Number_Map_String(NEWiID, 1)));
                                        NormalTrolleyItem3.setRecID(TX.getRecID());
                                    }
                                }
                                // For components with a variant code, the QUANTITY just read from
                                // the store is added to the in-memory QUANTITY before saving.
                                for (PROMO_COMBO_PRICE CUP : UpdateCombo_Price) {
                                    PROMO_COMBO_PRICE Pg = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(COH.COMBONO, CUP.VARIANTCODE, CUP.STOCKCODE, CUP.LINKCODE);
                                    if (Pg != null) {
                                        CUP.QUANTITY = Pg.QUANTITY + CUP.QUANTITY;
                                    }

                                    GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(CUP);
                                }
                                // Move the consumed lines under the combo line
                                for (Integer Del : DelList) {
                                    // Each used line is copied field by field into a sub-record
                                    // tied to the combo line's record ID and then deleted from the
                                    // trolley.
                                    TrolleyItem TD = MyDB.getTrolleyItem_ID(Del);
                                    TrolleyItemSubs ITS = new TrolleyItemSubs();

                                    ITS.Item_RecID = NormalTrolleyItem3.getRecID();
                                    ITS.SUBTYPE = "COMBO";
                                    ITS.COMBONO = COH.COMBONO;
                                    ITS.PROMOCODE = "COMBO";
                                    ITS.PROMONO = COH.COMBONO;
                                    ITS.STATUS = "";
                                    ITS.STOCKTYPE = TD.getStockType();
                                    ITS.STOCKCODE = TD.getStockCode();
                                    ITS.LINKCODE = TD.getLinkCode();
                                    ITS.SPLITCODE = String.valueOf(TD.getSplitCode());
                                    ITS.VARIANTCODE = TD.getVariant();
                                    ITS.DESCRIPTION1 = TD.getDescription1();
                                    ITS.DESCRIPTION2 = TD.getDescription2();
                                    ITS.BARCODE = TD.getBarcode();
                                    ITS.PRICECODE = TD.getPriceCode();
                                    ITS.CASES = TD.getCASES();
                                    ITS.PALETTES = TD.getPALETTES();
                                    ITS.WEIGHT = TD.getWEIGHT();
                                    ITS.UNITS = TD.getUnits();
                                    ITS.QUANTITY = TD.getQuantity();
                                    ITS.INCL = TD.getIncl();
                                    ITS.EXCL = TD.getExcl();
                                    ITS.COSTINCL = TD.getCostIncl();
                                    ITS.COSTEXCL = TD.getCostExcl();
                                    ITS.VATRATE = TD.getVATRate();
                                    ITS.SQMBOX = TD.getSQMBOX();
                                    ITS.VATCODE = TD.getVATCode();
                                    ITS.TILESIZE = TD.getTILESIZE();
                                    ITS.TILEGRADE = TD.getTILEGRADE();
                                    ITS.NOOFBOX = TD.getNOOFBOX();

                                    MyDB.updateTrolleyItemSub(ITS);

                                    MyDB.deleteTrolley(Del);
                                }
                                // Clears the counters before restarting, because the break below
                                // skips the reset that follows.
                                for (PROMO_COMBO_PRICE ComboPrice : CPC) {
                                    ComboPrice.GRIDQTY = 0;
                                    ComboPrice.STATUS = "";
                                    GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(ComboPrice);
                                }
                                // Reloaded because lines were just deleted and created.
                                NormalTrolleyItems = MyDB.getNormalItems();
                                Do = true;
                                break;
                            }
                        }
                        // Clears partial counts so they do not carry into the next header or pass.
                        for (PROMO_COMBO_PRICE ComboPrice : CPC) {
                            ComboPrice.GRIDQTY = 0;
                            ComboPrice.STATUS = "";
                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(ComboPrice);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.w(TAG, "Recovered from an unexpected error", ex);
        }
    }

    /**
     * Builds an unsaved one-unit combo line from the header: header selling prices as current
     * prices, default selling prices as the secondary and old prices, header costs as both average
     * and current cost. "I" and any value other than "E" use inclusive prices. Returns null for a
     * null header or on an error.
     */
    public static TrolleyItem GetTrolleyItem(PROMO_COMBO_HDR ph, String Price_Text) {
        try {
            if (ph == null) {
                return null;
            }
            TrolleyItem TrolleyLine = new TrolleyItem();
            TrolleyLine.setTrueMiscItem("N");
            TrolleyLine.setCO(ph.CO);
            TrolleyLine.setBranch(ph.BRANCH);
            TrolleyLine.setChangeSelling("N");
            TrolleyLine.setPromotionType("COMBO");
            TrolleyLine.setPromotion("Y");
            TrolleyLine.setPromotionCode("COMBO");
            TrolleyLine.setPromotionNo(ph.COMBONO);
            TrolleyLine.setQuantity(1);

            TrolleyLine.setDescription1(ph.DESCRIPTION);
            TrolleyLine.setAvgCostExcl(ph.COSTEXCL);
            TrolleyLine.setAvgCostIncl(ph.COSTINCL);
            TrolleyLine.setCostExcl(TrolleyLine.getAvgCostExcl());
            TrolleyLine.setCostIncl(TrolleyLine.getAvgCostIncl());

            TrolleyLine.setIncl(ph.SELLINCL);
            TrolleyLine.setExcl(ph.SELLEXCL);
            TrolleyLine.setIncl01(ph.DEFSELLINCL);
            TrolleyLine.setExcl01(ph.DEFSELLEXCL);
            TrolleyLine.setOldIncl(ph.DEFSELLINCL);
            TrolleyLine.setOldExcl(ph.DEFSELLEXCL);

            if (Price_Text.equalsIgnoreCase("I"))
            {
                TrolleyLine.setPrice(TrolleyLine.getIncl());
                TrolleyLine.setPrice01(TrolleyLine.getIncl01());
                TrolleyLine.setOldPrice(TrolleyLine.getOldIncl());
            }
            else if (Price_Text.equalsIgnoreCase("E"))
            {
                TrolleyLine.setPrice(TrolleyLine.getExcl());
                TrolleyLine.setPrice01(TrolleyLine.getExcl01());
                TrolleyLine.setOldPrice(TrolleyLine.getOldExcl());
            }
            else
            {
                TrolleyLine.setPrice(TrolleyLine.getIncl());
                TrolleyLine.setPrice01(TrolleyLine.getIncl01());
                TrolleyLine.setOldPrice(TrolleyLine.getOldIncl());
            }

            return TrolleyLine;
        } catch (Exception ex) {
            Log.w(TAG, "Recovered from an unexpected error", ex);
        }
        return null;
    }

    /**
     * Returns the first grid row whose Prty is "0" at once. Otherwise the result is the row with
     * the lowest PriceIncl among non-contract rows and the contract rows that pass the quantity
     * rules; ties go to the later row because of the >= tests, and an empty grid gives null. Scale
     * contracts compete on price alone. The method also rewrites the Code of rows with certain
     * descriptions, changing the shared session grid.
     */
    public static PriceGrid spg_PickLowestPrice(float RemTotalQty, float QueryQty) {

        // Start value above any expected price, so the first qualifying row always replaces it.
        float PricesLowest = 10000000000.0f;
        PriceGrid GottenPri = null;
        for (PriceGrid PriceRow : GLOBAL_SESSION.PRICEGRID) {
            if (PriceRow.Prty.equalsIgnoreCase("0")) {
                return PriceRow;
            } else {
                // A Code shorter than four characters is no contract.
                if (PriceRow.Code.regionMatches(true, 0, "CONT", 0, 4)) {
                    if (PriceRow.Scale_Contract.equalsIgnoreCase("Y")) {
                        float PriceTest = PriceRow.PriceIncl;
                        if (PricesLowest >= PriceTest) {
                            PricesLowest = PriceTest;
                            GottenPri = PriceRow;
                        }
                        continue;
                    }
                    // Example: FromQty 10, ToQty 20, Max_Cust 0 gives a cap of 20, so QueryQty 25
                    // rejects the row, while RemTotalQty 12 with QueryQty 15 keeps it. A row with
                    // FromQty and ToQty both 12 needs RemTotalQty exactly 12. When Max_Cust and
                    // ToQty are both 0 the cap is 99999.
                    if (RemTotalQty > -1)
                    {
                        float MaxQtyTemp = Math.max(PriceRow.Max_Cust, PriceRow.ToQty);
                        if (MaxQtyTemp == 0)
                        { MaxQtyTemp = 99999; }
                        if (!(QueryQty <= MaxQtyTemp))
                        {
                            continue;
                        }
                        if (PriceRow.FromQty == PriceRow.ToQty)
                        {
                            if (RemTotalQty != PriceRow.ToQty)
                            {
                                continue;
                            }
                            float PriceTest = PriceRow.PriceIncl;
                            if (PricesLowest >= PriceTest) {
                                PricesLowest = PriceTest;
                                GottenPri = PriceRow;
                            }
                        }
                        else
                        {
                            if (!(RemTotalQty >= PriceRow.FromQty) || !(RemTotalQty <= PriceRow.ToQty))
                            {
                                continue;
                            }
                            float PriceTest = PriceRow.PriceIncl;
                            if (PricesLowest >= PriceTest) {
                                PricesLowest = PriceTest;
                                GottenPri = PriceRow;
                            }
                        }
                    }
                    else
                    {
                        if (RemTotalQty >= PriceRow.FromQty && RemTotalQty <= PriceRow.ToQty)
                        {
                            float PriceTest = PriceRow.PriceIncl;
                            if (PricesLowest >= PriceTest) {
                                PricesLowest = PriceTest;
                                GottenPri = PriceRow;
                            }
                        }
                    }
                }

                // Relabelling happens after the contract test, so it does not change this row's
                // own classification but changes the Code that UpdatePricing later copies: "Sell+"
                // and "Sell-" then match the "SELL" prefix there, while "Cost+" matches none.
                if (PriceRow.Description.equalsIgnoreCase("Default Price (SellPlus)")
                        || PriceRow.Description.equalsIgnoreCase("Default Price (SellPlusDept)")
                        || PriceRow.Description.equalsIgnoreCase("Default Price (SellPlusItem)")
                )
                    PriceRow.Code = "Sell+";
                if (PriceRow.Description.equalsIgnoreCase("Cost Plus")
                        || PriceRow.Description.equalsIgnoreCase("Cost Plus Food")
                        || PriceRow.Description.equalsIgnoreCase("Dept Cost Plus")
                        || PriceRow.Description.equalsIgnoreCase("Item Cost Plus")
                )
                    PriceRow.Code = "Cost+";
                if (PriceRow.Description.equalsIgnoreCase("Selling Minus")
                        || PriceRow.Description.equalsIgnoreCase("Item Selling Minus")
                        || PriceRow.Description.equalsIgnoreCase("Dept Selling Minus")
                )
                    PriceRow.Code = "Sell-";

                // Non-contract rows reach this comparison unconditionally; contract rows arrive
                // here only when their quantity rules passed.
                if (PricesLowest >= PriceRow.PriceIncl) {
                    PricesLowest = PriceRow.PriceIncl;
                    GottenPri = PriceRow;
                }
            }
        }
        return GottenPri;
    }

    /**
     * Uses spg_PickLowestPrice(-1, 0), i.e. the range-only contract check. For a fixed-quantity
     * contract smaller than the line, the contract quantity is saved as a locked row priced
     * through UpdatePricing, CalculatePrice and CalculateLineTotal_LITE, and the remainder is
     * repriced. Example: contract quantity 5 and a line of 12 save 5 and reprice 7; since 7 > 5, a
     * recursive call splits it again into 5 and 2 while the allocated total stays below Max_Cust.
     * Afterwards normal lines of the same item, size and colour are merged.
     */
    public static TrolleyItem Revalue_MultiContractLines(SQLliteDB MyDB, TrolleyItem Trolley, String Price_Text) {
        TrolleyItem trTem;
        TrolleyItem trTemItem0;
        TrolleyItem trResult = Trolley;
        PriceGrid PriceRow = spg_PickLowestPrice(-1, 0);

        if (PriceRow != null)
        {
            // A fixed-quantity contract: split off the quantity above the contract quantity
            if (PriceRow.ToQty == PriceRow.FromQty)
            {
                float Q01 = PriceRow.ToQty - Trolley.getQuantity();
                float Q02 = Trolley.getQuantity() - PriceRow.ToQty;
                if (Q01 < 0)
                {
                    float Qty = PriceRow.ToQty;
                    if (Q02 > 0)
                    {
                        try {

                            trTem = (TrolleyItem) Trolley.clone();
                            trTem.setQuantity(Qty);
                            trTemItem0 = UpdatePricing(MyDB, trTem, Price_Text);

                            if (trTemItem0 != null) {
                                trTemItem0.setEditable("N");
                                trTem = CalculatePrice(trTemItem0);

                                trTem = CalculateLineTotal_LITE(trTem);
                                MyDB.updateTrolleyItem_IgnoreID(trTem, Trolley.getRecID(), true, true);
                            }
                            // Taken before the line's quantity is cut to the remainder, so it
                            // includes the full original quantity plus what is already allocated.
                            float TotAlcQty = MyDB.svp_Sum_Item_Quantity(Trolley) + Trolley.getQuantity();
                            Trolley.setQuantity(Q02);
                            // Only the remainder's prices are set here; the remainder is not saved
                            // by this call.
                            trResult = UpdatePricing(MyDB, Trolley, Price_Text);

                            if (Q02 > PriceRow.ToQty && TotAlcQty < PriceRow.Max_Cust) {
                                trResult = Revalue_MultiContractLines(MyDB, trResult, Price_Text);
                            }
                        }
                        catch (CloneNotSupportedException ex)
                        {
                            trResult = Trolley;
                            Log.w(TAG, "Recovered from an unexpected error", ex);
                        }
                    }
                }
            }
        }

        // Merge all normal lines of this item, size and colour into the first one
        List<TrolleyItem> MTrolleyItems = MyDB.getNormalItems(Trolley.getStockCode(), Trolley.getLinkCode());
        MTrolleyItems.removeIf(Tx -> !Tx.SizeCode.equals(Trolley.SizeCode) || !Tx.COLORCODE.equals(Trolley.COLORCODE));
        // The first line keeps the summed quantity and the others are deleted. UpdatePricing,
        // CalculatePrice and CalculateLineTotal_LITE each modify and return the object they
        // receive, so trTemItem0 saved below carries the new pricing and trResult is that same
        // line.
        if (MTrolleyItems.size() > 1)
        {
            trTemItem0 = MTrolleyItems.get(0);
            float LQ = 0;
            for (TrolleyItem Tx : MTrolleyItems) {
                LQ += Tx.getQuantity();
                if (Tx.getRecID() != trTemItem0.getRecID())
                {
                    MyDB.deleteTrolley(Tx.getRecID());
                }
            }
            trTemItem0.setQuantity(LQ);
            TrolleyItem trTemItem3 = UpdatePricing(MyDB, trTemItem0, Price_Text);
            trTemItem3.setEditable("Y");
            trTemItem3 = CalculatePrice(trTemItem3);
            trResult = CalculateLineTotal_LITE(trTemItem3);
            MyDB.updateTrolleyItem_ID(trTemItem0, true, true);
        }

        return trResult;
    }


    /**
     * Prices the line for its own quantity, capped by the quantity already allocated plus this
     * line. "E" uses the exclusive price, anything else the inclusive one. Deal, promotion and
     * free-stock fields are copied from the chosen grid row; when no row is found the line is
     * returned unchanged. Example: code "CONT1" gives type "C", "Sell+" gives "S", "DEPT" gives
     * "E", and "Cost+" leaves promotion "N".
     */
    public static TrolleyItem UpdatePricing(SQLliteDB MyDB, TrolleyItem Trolley,
                                            String SellPriceTxt) {

        // TR is the same object as Trolley, so the caller's line is modified in place.
        TrolleyItem TR = Trolley;

        float AlcQty = MyDB.svp_Sum_Item_Quantity(Trolley);
        float QtyRem = Trolley.getQuantity() + AlcQty;

        PriceGrid PGrid = spg_PickLowestPrice(Trolley.getQuantity(), QtyRem);
        if (PGrid != null)
        {
            TR.setIncl(PGrid.PriceIncl);
            TR.setExcl(PGrid.PriceExcl);

            if (SellPriceTxt.equalsIgnoreCase("E"))
            {
                TR.setPrice(TR.getExcl());
            }
            else
            {
                TR.setPrice(TR.getIncl());
            }

            TR.setDEBDeal(PGrid.DebDeal);
            TR.setPromotionNo(PGrid.PromoNo);
            TR.setPromotionCode(PGrid.Code);
            TR.setFreeStockCode(PGrid.FreeStCode);
            TR.setFreeLinkCode(PGrid.FreeLCode);
            TR.setFreeDescription01(PGrid.FreeDescr);
            TR.setFreePerQty(PGrid.FreePer);
            TR.setFreeQuantity(PGrid.FreeQty);

            // Promotion stays "N" unless the code matches one of the listed values or prefixes,
            // and the last match sets the type. A code shorter than a prefix does not match it.
            TR.setPromotion("N");
            if (TR.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                TR.setPromotionType("D");
                TR.setPromotion("Y");
            }
            if (TR.getPromotionCode().regionMatches(true, 0, "CONT", 0, 4)) {
                TR.setPromotionType("C");
                TR.setPromotion("Y");
            }
            if (TR.getPromotionCode().equalsIgnoreCase("PROMO")) {
                TR.setPromotionType("P");
                TR.setPromotion("Y");
            }
            if (TR.getPromotionCode().regionMatches(true, 0, "SELL", 0, 4)) {
                TR.setPromotionType("S");
                TR.setPromotion("Y");
            }
            if (TR.getPromotionCode().regionMatches(true, 0, "CSTP", 0, 4)) {
                TR.setPromotionType("T");
                TR.setPromotion("Y");
            }

            if (TR.getPromotionCode().regionMatches(true, 0, "DEP", 0, 3)) {
                TR.setPromotionType("E");
                TR.setPromotion("Y");
            }
            if (TR.getPromotionCode().regionMatches(true, 0, "ITM", 0, 3)) {
                TR.setPromotionType("I");
                TR.setPromotion("Y");
            }
        }

        return TR;
    }


    /**
     * Treats Price as the VAT-inclusive price. Example: Price 115 with VAT 15 and two sell
     * decimals gives excl 100 and incl 115. A zero or negative VAT rate sets both to Price.
     */
    public static TrolleyItem CalculatePrice(TrolleyItem TI) // Revalues Price Retail
    {
        if (TI.getVATRate() > 0)
        {
            TI.setExcl(Utils.sg_RoundTo(TI.getPrice() / (1 + (TI.getVATRate() / 100)), TI.getSellDecimal()));
            TI.setIncl(TI.getPrice());
        }
        else
        {
            TI.setIncl(TI.getPrice());
            TI.setExcl(TI.getPrice());
        }
        return TI;
    }

    /**
     * LINETOTAL is price times quantity less the line discount. Lines with stock type "M" take
     * their cost from the selling price, less a MiscGP percentage when above 0.02: excl 100 with
     * MiscGP 25 and VAT 15 gives cost excl 75 and cost incl 86.25. LinkQty is quantity times units
     * for lines with a link code.
     */
    public static TrolleyItem CalculateLineTotal(TrolleyItem CI)
    // Get Total Sale, Costing etc Base On This Line Only
    {
        float LINETOTALCOSTEXC;
        float LINETOTALCOSTINC;

        float LINETOTAL;
        float LINETOTALINCL;
        float LINETOTALEXCL;
        float VATRate;
        float LINEVAT;

        float PROFIT;
        float COSTEXC;
        float COSTINC;
        float AVG_COSTEXC;
        float AVG_COSTINC;

        LINETOTAL = CI.getPrice() * CI.getQuantity() - CI.getLineDiscount();
        COSTEXC = CI.getCostExcl();
        COSTINC = CI.getCostIncl();

        AVG_COSTEXC = CI.getAvgCostExcl();
        AVG_COSTINC = CI.getAvgCostIncl();
        PROFIT = CI.getProfit();

        if (CI.getStockType().equalsIgnoreCase("M")) {
            COSTEXC = Utils.sg_RoundTo(CI.getExcl(), 2);
            COSTINC = Utils.sg_RoundTo(CI.getIncl(), 2);

            AVG_COSTEXC = Utils.sg_RoundTo(COSTEXC, 2);
            AVG_COSTINC = Utils.sg_RoundTo(COSTINC, 2);
            if (CI.getMiscGP() > 0.02) {
                float MISCGPAmount = Utils.sg_RoundTo(CI.getExcl() * CI.getMiscGP() / 100, 6);
                MISCGPAmount = Utils.sg_RoundTo(MISCGPAmount, CI.getCostDecimal());
                COSTEXC = CI.getExcl() - MISCGPAmount;
                COSTINC = Utils.sg_RoundTo(COSTEXC * (1 + (CI.getVATRate() / 100)), 2);
            }
        }

        LINETOTALCOSTEXC = Utils.sg_RoundTo(COSTEXC * CI.getQuantity() - CI.getLineDiscount(),
                CI.getCostDecimal());
        LINETOTALCOSTINC = Utils.sg_RoundTo(COSTINC * CI.getQuantity() - CI.getLineDiscount(),
                CI.getCostDecimal());

        float LineQTY = CI.getQuantity();
        if (CI.getLinkCode().isEmpty() == false) {
            LineQTY = CI.getQuantity() * CI.getUnits();
        }
        VATRate = CI.getVATRate();

        LINETOTALINCL = 0;
        LINETOTALEXCL = 0;
        LINEVAT = 0;

        if (VATRate == 0)
        {
            LINETOTALINCL = LINETOTAL;
            LINETOTALEXCL = LINETOTAL;
        }

        if (CI.getVATRate() > 0)
        {
            // Take off Vat
            LINEVAT = Utils.sg_RoundTo(CI.getVATRate() / (100 + CI.getVATRate()) * LINETOTAL, -2);
            LINETOTALEXCL = Utils.sg_RoundTo(LINETOTAL - LINEVAT, -2);
            LINETOTALINCL = LINETOTAL;
        }

        PROFIT = LINETOTALEXCL - LINETOTALCOSTEXC;
        PROFIT = Utils.sg_RoundTo(PROFIT, CI.getSellDecimal());

        CI.setLineTotal(LINETOTAL);
        CI.setLineTotalIncl(LINETOTALINCL); // is Inclusive
        CI.setLineTotalExcl(LINETOTALEXCL); // is Exclusive

        CI.setLineTotalCostIncl(LINETOTALCOSTINC);
        CI.setLineTotalCostExcl(LINETOTALCOSTEXC);
        CI.setLineVAT(LINEVAT);

        CI.setLinkQty(LineQTY);

        CI.setProfit(PROFIT);

        CI.setAvgCostExcl(AVG_COSTEXC);
        CI.setAvgCostIncl(AVG_COSTINC);

        return CI;
    }


    /**
     * Same totals as CalculateLineTotal, but VAT is rounded to 2 decimals and profit is handled
     * differently. For "M" lines with MiscGP above 0.02, profit is the GP amount (excl 100 at
     * MiscGP 25 gives 25) and is kept. Otherwise a stored profit is kept unless it is zero, and
     * only then recomputed as exclusive total less exclusive cost, so a line whose profit was
     * already set keeps it.
     */
    public static TrolleyItem CalculateLineTotal_LITE(TrolleyItem CI) {
        float PROFIT;
        float COSTEXC;
        float COSTINC;
        float AVG_COSTEXC;
        float AVG_COSTINC;

        COSTEXC = CI.getCostExcl();
        COSTINC = CI.getCostIncl();
        AVG_COSTEXC = CI.getAvgCostExcl();
        AVG_COSTINC = CI.getAvgCostIncl();

        float LINETOTAL;
        float LINETOTALEXCL;
        float LINEVAT;
        float LINETOTALINCL;
        float LINETOTALCOSTEXC;
        float LINETOTALCOSTINC;

        PROFIT = CI.getProfit();
        LINETOTAL = CI.getPrice() * CI.getQuantity() - CI.getLineDiscount();
        if (CI.getStockType().equalsIgnoreCase("M")) {
            COSTEXC = Utils.sg_RoundTo(CI.getExcl(), 2);
            COSTINC = Utils.sg_RoundTo(CI.getIncl(), 2);
            AVG_COSTEXC = Utils.sg_RoundTo(COSTEXC, 2);
            AVG_COSTINC = Utils.sg_RoundTo(COSTINC, 2);
            if (CI.getMiscGP() > 0.02) {
                PROFIT = Utils.sg_RoundTo(CI.getExcl() * CI.getMiscGP() / 100, CI.getCostDecimal());
                COSTEXC = CI.getExcl() - PROFIT;
                COSTINC = COSTEXC * (1 + (CI.getVATRate() / 100));
            }
            else
            {
                // Zero forces the recomputation below for "M" lines without a margin.
                PROFIT = 0;
            }
        }

        LINETOTALCOSTEXC = Utils.sg_RoundTo(COSTEXC * CI.getQuantity() - CI.getLineDiscount(),
                CI.getCostDecimal());
        LINETOTALCOSTINC = Utils.sg_RoundTo(COSTINC * CI.getQuantity() - CI.getLineDiscount(),
                CI.getCostDecimal());
        float LineQTY = CI.getQuantity();
        if (!CI.getLinkCode().isEmpty()) {
            LineQTY = CI.getQuantity() * CI.getUnits();
        }

        LINEVAT = 0;
        LINETOTALINCL = 0;
        LINETOTALEXCL = 0;
        if (CI.getVATRate() == 0) {
            LINETOTALINCL = LINETOTAL;
            LINETOTALEXCL = LINETOTAL;
        }

        if (CI.getVATRate() > 0) {
            // Take off Vat
            LINEVAT = Utils.sg_RoundTo(CI.getVATRate() / (100 + CI.getVATRate()) * LINETOTAL, 2);
            LINETOTALEXCL = Utils.sg_RoundTo(LINETOTAL - LINEVAT, 2);
            LINETOTALINCL = LINETOTAL;
        }


        // Also recomputes when a rounded GP amount comes out as exactly zero.
        if (PROFIT == 0) {
            PROFIT = LINETOTALEXCL - LINETOTALCOSTEXC;
            PROFIT = Utils.sg_RoundTo(PROFIT, CI.getSellDecimal());
        }

        CI.setLineTotal(LINETOTAL);
        CI.setLineTotalIncl(LINETOTALINCL); // is Inclusive
        CI.setLineTotalExcl(LINETOTALEXCL); // is Exclusive
        CI.setLineTotalCostIncl(LINETOTALCOSTINC);
        CI.setLineTotalCostExcl(LINETOTALCOSTEXC);
        CI.setLineVAT(LINEVAT);
        CI.setLinkQty(LineQTY);
        CI.setProfit(PROFIT);
        CI.setAvgCostExcl(AVG_COSTEXC);
        CI.setAvgCostIncl(AVG_COSTINC);

        return CI;
    }
}
