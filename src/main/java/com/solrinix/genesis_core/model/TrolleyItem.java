/*
 * Holds the state of one order line as a mutable bean. Seven public fields are read and written
 * directly; the rest are private behind getter/setter pairs that store and return values
 * unchanged, with no validation, rounding or derived arithmetic. Strings start as "" and numbers
 * as 0, so a new line reads as empty rather than null. Prices, totals and stock balances are never
 * recomputed from each other here, so code that changes one must also set the others that depend
 * on it. clone copies the whole line, and Serializable lets Java serialization write it as one
 * object.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// One trolley (order) line: the item, its quantities, prices, promotion and line totals.
public class TrolleyItem implements Serializable, Cloneable
{
    /**
     * These public fields have no accessors, so callers read and write them directly; clone and
     * serialization carry them like the private fields below.
     */
    public String SizeItem = "";
    public String SizeCode = "";
    public String SIZEGRPCODE = "";
    public String COLORCODE = "";
    public String DispatchItem = "";
    /**
     * DispatchID is an int, so it holds only whole numbers, unlike the float quantities elsewhere
     * on the line.
     */
    public int DispatchID = 0;
    public String SuppCode = "";

    /**
     * Every private field below starts at "" or 0, and other classes can reach it only through its
     * accessor methods further down.
     */
    private String AuthoriseCode = "";
    private float AvgCostExcl = 0;
    private float AvgCostIncl = 0;
    private String Barcode = "";
    private float BasePrice = 0;
    private String BasePriceCode = "";
    private String BaseRef = "";
    private String BaseType = "";
    private String BinLocation = "";
    private String Branch = "";
    private float CASES = 0;
    private String CO = "";
    private String ChangeSelling = "";
    private int CostDecimal = 0;
    private float CostExcl = 0;
    private float CostIncl = 0;
    /**
     * CustomVATRate and VATRate are separate values; no accessor picks one over the other or
     * applies either to a price.
     */
    private float CustomVATRate = 0;
    private String DEBDeal = "";
    private float DIMENSIONS = 0;
    private String DRCR = "";
    private float DebDealExcl = 0;
    private float DebDealIncl = 0;
    private String Dept = "";
    private String Description1 = "";
    private String Description2 = "";
    private float DiscP = 0;
    private float DiscV = 0;
    private String DiscountType = "";
    private float DiscountValue = 0;
    private int DispatchBox = 0;
    private String DispatchBranch = "";
    private String Editable = "";
    private float Excl = 0;
    private float Excl01 = 0;
    private String FreeDescription01 = "";
    private String FreeLinkCode = "";
    private float FreePerQty = 0;
    private float FreeQuantity = 0;
    private String FreeStockCode = "";
    private float FreeStockQty = 0;
    private float GP = 0;
    private float Incl = 0;
    private float Incl01 = 0;
    private String KitFunction = "";
    private float LineTotal = 0;
    private float LineTotalCostExcl = 0;
    private float LineTotalCostIncl = 0;
    private float LineTotalExcl = 0;
    private float LineTotalIncl = 0;
    private float LineVAT = 0;
    private float LineWEIGHT = 0;
    private String LinkCode = "";
    private float LinkQty = 0;
    /**
     * LoyaltyPnts is an int, so a caller holding a float must convert it first, and a plain (int)
     * cast drops the fraction, turning 12.9 into 12.
     */
    private int LoyaltyPnts = 0;
    private float MUP = 0;
    private float MaxDiscP = 0;
    private float MaxDiscV = 0;
    private float MaxQuantity = 0;
    private float MinGP = 0;
    private float MiscGP = 0;
    private int NOOFBOX = 0;
    private String NegativeQty = "";
    private float OldExcl = 0;
    private float OldIncl = 0;
    private float OldPrice = 0;
    private float OnAvailable = 0;
    private float OnDispatch = 0;
    private float OnHand = 0;
    private float OnLaybye = 0;
    private int OrdItemUnits = 0;
    private float PALETTES = 0;
    private String PackSize = "";
    private int PickBox = 0;
    private float PickQty = 0;
    private String Pin = "";
    private String PinBody = "";
    private String PinFooter = "";
    private String PinHeader = "";
    private String PinHelp = "";
    private String PinType = "";
    private float Price = 0;
    private float Price01 = 0;
    private String PriceChange = "";
    private String PriceCode = "";
    private float Profit = 0;
    private float PromoExcl = 0;
    private float PromoFromQty = 0;
    private float PromoIncl = 0;
    private float PromoToQty = 0;
    private String Promotion = "";
    private String PromotionCode = "";
    private String PromotionNo = "";
    private String PromotionType = "";
    private float QTYBalance = 0;
    private float QTYInvoice = 0;
    private float QTYRETURNED = 0;
    private int QtyDecimal = 0;
    private float Quantity = 0;
    private float RebAmnt = 0;
    private float RebAvgAmnt = 0;
    private int RecID = 0;
    private String Reference = "";
    private String Rounding = "";
    private float SQMBOX = 0;
    private String SUPERVISOR = "";
    private String SaleGroup = "";
    private String SalesRep = "";
    private String ScaleItem = "";
    private String ScaleLine = "";
    private String ScaleType = "";
    private float ScaleValue = 0;
    private String SellBelow = "";
    private int SellDecimal = 0;
    private String Serial = "";
    private int SerialCount = 0;
    private String SerialTrack = "";
    private int Singles = 0;
    private int SplitCode = 0;
    private float SplitPriceExcl = 0;
    private float SplitPriceIncl = 0;
    private int SplitQty = 0;
    private float SplitRemQty = 0;
    private int SplitUnits = 0;
    private String Status = "";
    private String StockCode = "";
    private String StockType = "";
    private String SubDept = "";
    private String Supervisor2 = "";
    private String TILEGRADE = "";
    private String TILESIZE = "";
    private String TileItem = "";
    private String TrueMiscItem = "";
    private int Units = 0;
    private String VATCode = "";
    private float VATRate = 0;
    private float VarPromCount = 0;
    private float VarPromMulti = 0;
    private String Variant = "";
    private float WEIGHT = 0;
    private String WH = "";

    /**
     * A new line has every string empty and every number zero; nothing else is initialised, so
     * callers fill the line through the setters and public fields.
     */
    public TrolleyItem()
    {
    }

    /**
     * Object.clone copies each field value into a new TrolleyItem. Every field is a primitive or
     * an immutable String, so the copy shares nothing that a setter on one object could change in
     * the other. Because the class implements Cloneable, the declared exception is not raised
     * here, but callers still have to catch or declare it and cast the Object result.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Each getter returns its field exactly as stored, and each setter overwrites it with no
     * check, conversion or effect on other fields.
     */
    public String getAuthoriseCode() { return AuthoriseCode; }
    public void setAuthoriseCode(String value) { AuthoriseCode = value; }
    public float getAvgCostExcl() { return AvgCostExcl; }
    public void setAvgCostExcl(float value) { AvgCostExcl = value; }
    public float getAvgCostIncl() { return AvgCostIncl; }
    public void setAvgCostIncl(float value) { AvgCostIncl = value; }
    /**
     * Setters accept null, so after setBarcode(null) the getter returns null rather than the "" a
     * new line starts with; the same holds for every String setter.
     */
    public String getBarcode() { return Barcode; }
    public void setBarcode(String value) { Barcode = value; }
    /**
     * BasePrice, BasePriceCode, BaseRef and BaseType are set one by one; changing one leaves the
     * others as they were.
     */
    public float getBasePrice() { return BasePrice; }
    public void setBasePrice(float value) { BasePrice = value; }
    public String getBasePriceCode() { return BasePriceCode; }
    public void setBasePriceCode(String value) { BasePriceCode = value; }
    public String getBaseRef() { return BaseRef; }
    public void setBaseRef(String value) { BaseRef = value; }
    public String getBaseType() { return BaseType; }
    public void setBaseType(String value) { BaseType = value; }
    public String getBinLocation() { return BinLocation; }
    public void setBinLocation(String value) { BinLocation = value; }
    public String getBranch() { return Branch; }
    public void setBranch(String value) { Branch = value; }
    public float getCASES() { return CASES; }
    public void setCASES(float value) { CASES = value; }
    public String getCO() { return CO; }
    public void setCO(String value) { CO = value; }
    public String getChangeSelling() { return ChangeSelling; }
    public void setChangeSelling(String value) { ChangeSelling = value; }
    /**
     * CostDecimal is only stored, and no accessor rounds CostExcl or CostIncl to it, so a cost set
     * as 10.456 comes back as the float nearest 10.456 whatever CostDecimal holds.
     */
    public int getCostDecimal() { return CostDecimal; }
    public void setCostDecimal(int value) { CostDecimal = value; }
    /**
     * Excl and Incl values are kept as independent pairs: setting CostExcl never updates CostIncl
     * from VATRate, so a caller that sets one must set the other too.
     */
    public float getCostExcl() { return CostExcl; }
    public void setCostExcl(float value) { CostExcl = value; }
    public float getCostIncl() { return CostIncl; }
    public void setCostIncl(float value) { CostIncl = value; }
    public float getCustomVATRate() { return CustomVATRate; }
    public void setCustomVATRate(float value) { CustomVATRate = value; }
    public String getDEBDeal() { return DEBDeal; }
    public void setDEBDeal(String value) { DEBDeal = value; }
    public float getDIMENSIONS() { return DIMENSIONS; }
    public void setDIMENSIONS(float value) { DIMENSIONS = value; }
    public String getDRCR() { return DRCR; }
    public void setDRCR(String value) { DRCR = value; }
    /**
     * DebDealExcl and DebDealIncl are stored beside the DEBDeal code with no link between them;
     * clearing the code leaves both prices in place.
     */
    public float getDebDealExcl() { return DebDealExcl; }
    public void setDebDealExcl(float value) { DebDealExcl = value; }
    public float getDebDealIncl() { return DebDealIncl; }
    public void setDebDealIncl(float value) { DebDealIncl = value; }
    public String getDept() { return Dept; }
    public void setDept(String value) { Dept = value; }
    public String getDescription1() { return Description1; }
    public void setDescription1(String value) { Description1 = value; }
    public String getDescription2() { return Description2; }
    public void setDescription2(String value) { Description2 = value; }
    /**
     * DiscP and DiscV are not checked against MaxDiscP or MaxDiscV, so a discount above its
     * maximum is stored exactly as given.
     */
    public float getDiscP() { return DiscP; }
    public void setDiscP(float value) { DiscP = value; }
    public float getDiscV() { return DiscV; }
    public void setDiscV(float value) { DiscV = value; }
    public String getDiscountType() { return DiscountType; }
    public void setDiscountType(String value) { DiscountType = value; }
    /**
     * getLineDiscount also returns DiscountValue, so setting it here changes what both getters
     * report.
     */
    public float getDiscountValue() { return DiscountValue; }
    public void setDiscountValue(float value) { DiscountValue = value; }
    public int getDispatchBox() { return DispatchBox; }
    public void setDispatchBox(int value) { DispatchBox = value; }
    public String getDispatchBranch() { return DispatchBranch; }
    public void setDispatchBranch(String value) { DispatchBranch = value; }
    public String getEditable() { return Editable; }
    public void setEditable(String value) { Editable = value; }
    /**
     * Excl is independent of Excl01, Price, Price01 and OldExcl. Setting it copies no previous
     * value into OldExcl, so a caller that wants the old price kept must save it first.
     */
    public float getExcl() { return Excl; }
    public void setExcl(float value) { Excl = value; }
    /**
     * An int argument binds to this overload at compile time and is widened to float; integers
     * above 16,777,216 can lose precision, so 16,777,217 is stored as 16,777,216.
     */
    public void setExcl(int value) { Excl = value; }
    public float getExcl01() { return Excl01; }
    public void setExcl01(float value) { Excl01 = value; }
    public String getFreeDescription01() { return FreeDescription01; }
    public void setFreeDescription01(String value) { FreeDescription01 = value; }
    public String getFreeLinkCode() { return FreeLinkCode; }
    public void setFreeLinkCode(String value) { FreeLinkCode = value; }
    /**
     * FreePerQty, FreeQuantity and FreeStockQty are separate stored numbers; nothing here derives
     * the free quantity from Quantity and FreePerQty.
     */
    public float getFreePerQty() { return FreePerQty; }
    public void setFreePerQty(float value) { FreePerQty = value; }
    public float getFreeQuantity() { return FreeQuantity; }
    public void setFreeQuantity(float value) { FreeQuantity = value; }
    public String getFreeStockCode() { return FreeStockCode; }
    public void setFreeStockCode(String value) { FreeStockCode = value; }
    public float getFreeStockQty() { return FreeStockQty; }
    public void setFreeStockQty(float value) { FreeStockQty = value; }
    /**
     * GP is stored rather than computed from price and cost, and a value below MinGP is accepted
     * as is.
     */
    public float getGP() { return GP; }
    public void setGP(float value) { GP = value; }
    public float getIncl() { return Incl; }
    public void setIncl(float value) { Incl = value; }
    /**
     * This uses the same compile-time int overload and float widening as setExcl(int).
     */
    public void setIncl(int value) { Incl = value; }
    public float getIncl01() { return Incl01; }
    public void setIncl01(float value) { Incl01 = value; }
    public String getKitFunction() { return KitFunction; }
    public void setKitFunction(String value) { KitFunction = value; }
    /**
     * LineTotal and the line totals below are stored values and are never recomputed from Quantity
     * and price. For example, if Quantity goes from 3 to 4 at an Excl of 10, LineTotalExcl stays
     * at 30 until a caller sets 40.
     */
    public float getLineTotal() { return LineTotal; }
    public void setLineTotal(float value) { LineTotal = value; }
    public float getLineTotalCostExcl() { return LineTotalCostExcl; }
    public void setLineTotalCostExcl(float value) { LineTotalCostExcl = value; }
    public float getLineTotalCostIncl() { return LineTotalCostIncl; }
    public void setLineTotalCostIncl(float value) { LineTotalCostIncl = value; }
    /**
     * Totals are floats with about seven significant digits, so 123456.78 is held as 123456.78125.
     */
    public float getLineTotalExcl() { return LineTotalExcl; }
    public void setLineTotalExcl(float value) { LineTotalExcl = value; }
    public float getLineTotalIncl() { return LineTotalIncl; }
    public void setLineTotalIncl(float value) { LineTotalIncl = value; }
    /**
     * LineVAT is not derived from LineTotalIncl minus LineTotalExcl; the three stay consistent
     * only if callers set them together.
     */
    public float getLineVAT() { return LineVAT; }
    public void setLineVAT(float value) { LineVAT = value; }
    /**
     * LineWEIGHT is stored apart from WEIGHT and Quantity, so changing either of them does not
     * update it.
     */
    public float getLineWEIGHT() { return LineWEIGHT; }
    public void setLineWEIGHT(float value) { LineWEIGHT = value; }
    public String getLinkCode() { return LinkCode; }
    public void setLinkCode(String value) { LinkCode = value; }
    public void setLinkQty(float value) { LinkQty = value; }
    public int getLoyaltyPnts() { return LoyaltyPnts; }
    public void setLoyaltyPnts(int value) { LoyaltyPnts = value; }
    public float getMUP() { return MUP; }
    public void setMUP(float value) { MUP = value; }
    public float getMaxDiscP() { return MaxDiscP; }
    public void setMaxDiscP(float value) { MaxDiscP = value; }
    public float getMaxDiscV() { return MaxDiscV; }
    public void setMaxDiscV(float value) { MaxDiscV = value; }
    /**
     * getPromoMaxQuantity reads this same field, so both getters report whatever was last set
     * here.
     */
    public float getMaxQuantity() { return MaxQuantity; }
    public void setMaxQuantity(float value) { MaxQuantity = value; }
    public float getMinGP() { return MinGP; }
    public void setMinGP(float value) { MinGP = value; }
    public float getMiscGP() { return MiscGP; }
    public void setMiscGP(float value) { MiscGP = value; }
    public int getNOOFBOX() { return NOOFBOX; }
    public void setNOOFBOX(int value) { NOOFBOX = value; }
    public String getNegativeQty() { return NegativeQty; }
    public void setNegativeQty(String value) { NegativeQty = value; }
    /**
     * OldExcl, OldIncl and OldPrice change only through their own setters; no other setter fills
     * them.
     */
    public float getOldExcl() { return OldExcl; }
    public void setOldExcl(float value) { OldExcl = value; }
    public float getOldIncl() { return OldIncl; }
    public void setOldIncl(float value) { OldIncl = value; }
    public float getOldPrice() { return OldPrice; }
    public void setOldPrice(float value) { OldPrice = value; }
    /**
     * OnAvailable is stored, not computed from OnHand, OnDispatch and OnLaybye, so the four
     * balances agree only as far as the caller set them.
     */
    public float getOnAvailable() { return OnAvailable; }
    public void setOnAvailable(float value) { OnAvailable = value; }
    public float getOnDispatch() { return OnDispatch; }
    public void setOnDispatch(float value) { OnDispatch = value; }
    public float getOnHand() { return OnHand; }
    public void setOnHand(float value) { OnHand = value; }
    public float getOnLaybye() { return OnLaybye; }
    public void setOnLaybye(float value) { OnLaybye = value; }
    /**
     * OrdItemUnits and Units are ints while Quantity is a float, so unit counts stay whole even
     * when the quantity is fractional.
     */
    public int getOrdItemUnits() { return OrdItemUnits; }
    public void setOrdItemUnits(int value) { OrdItemUnits = value; }
    public float getPALETTES() { return PALETTES; }
    public void setPALETTES(float value) { PALETTES = value; }
    public String getPackSize() { return PackSize; }
    public void setPackSize(String value) { PackSize = value; }
    public int getPickBox() { return PickBox; }
    public void setPickBox(int value) { PickBox = value; }
    public float getPickQty() { return PickQty; }
    public void setPickQty(float value) { PickQty = value; }
    /**
     * Pin and its header, body, footer, help and type strings are independent; setting one neither
     * clears nor fills any of the others.
     */
    public String getPin() { return Pin; }
    public void setPin(String value) { Pin = value; }
    public String getPinBody() { return PinBody; }
    public void setPinBody(String value) { PinBody = value; }
    public String getPinFooter() { return PinFooter; }
    public void setPinFooter(String value) { PinFooter = value; }
    public String getPinHeader() { return PinHeader; }
    public void setPinHeader(String value) { PinHeader = value; }
    public String getPinHelp() { return PinHelp; }
    public void setPinHelp(String value) { PinHelp = value; }
    public String getPinType() { return PinType; }
    public void setPinType(String value) { PinType = value; }
    /**
     * Price is separate from Excl, Incl and Price01, and no accessor chooses which of them applies
     * to the line.
     */
    public float getPrice() { return Price; }
    public void setPrice(float value) { Price = value; }
    /**
     * This overload is chosen for int arguments such as setPrice(0), and the value is widened to
     * float.
     */
    public void setPrice(int value) { Price = value; }
    public float getPrice01() { return Price01; }
    public void setPrice01(float value) { Price01 = value; }
    public String getPriceChange() { return PriceChange; }
    public void setPriceChange(String value) { PriceChange = value; }
    public String getPriceCode() { return PriceCode; }
    public void setPriceCode(String value) { PriceCode = value; }
    public float getProfit() { return Profit; }
    public void setProfit(float value) { Profit = value; }
    /**
     * Promo prices and the PromoFromQty to PromoToQty range are stored without checks: a range
     * whose start is above its end is accepted, and Quantity is never tested against it.
     */
    public float getPromoExcl() { return PromoExcl; }
    public void setPromoExcl(float value) { PromoExcl = value; }
    public float getPromoFromQty() { return PromoFromQty; }
    public void setPromoFromQty(float value) { PromoFromQty = value; }
    public float getPromoIncl() { return PromoIncl; }
    public void setPromoIncl(float value) { PromoIncl = value; }
    public float getPromoToQty() { return PromoToQty; }
    public void setPromoToQty(float value) { PromoToQty = value; }
    /**
     * Promotion, PromotionCode, PromotionNo and PromotionType are set one by one and never cleared
     * together.
     */
    public String getPromotion() { return Promotion; }
    public void setPromotion(String value) { Promotion = value; }
    public String getPromotionCode() { return PromotionCode; }
    public void setPromotionCode(String value) { PromotionCode = value; }
    public String getPromotionNo() { return PromotionNo; }
    public void setPromotionNo(String value) { PromotionNo = value; }
    public String getPromotionType() { return PromotionType; }
    public void setPromotionType(String value) { PromotionType = value; }
    /**
     * QTYBalance, QTYInvoice and QTYRETURNED are independent, so QTYBalance is not recalculated
     * when the other two change.
     */
    public float getQTYBalance() { return QTYBalance; }
    public void setQTYBalance(float value) { QTYBalance = value; }
    public float getQTYInvoice() { return QTYInvoice; }
    public void setQTYInvoice(float value) { QTYInvoice = value; }
    public float getQTYRETURNED() { return QTYRETURNED; }
    public void setQTYRETURNED(float value) { QTYRETURNED = value; }
    /**
     * QtyDecimal is only stored, and Quantity keeps whatever float it is given, so 2.345 stays
     * 2.345 (as near as float allows) even when QtyDecimal is 2.
     */
    public int getQtyDecimal() { return QtyDecimal; }
    public void setQtyDecimal(int value) { QtyDecimal = value; }
    /**
     * Quantity accepts fractional, zero and negative values; this setter does not consult the
     * NegativeQty flag.
     */
    public float getQuantity() { return Quantity; }
    public void setQuantity(float value) { Quantity = value; }
    /**
     * This overload is chosen for int arguments such as setQuantity(1), and the value is widened
     * to float.
     */
    public void setQuantity(int value) { Quantity = value; }
    public float getRebAmnt() { return RebAmnt; }
    public void setRebAmnt(float value) { RebAmnt = value; }
    public float getRebAvgAmnt() { return RebAvgAmnt; }
    public void setRebAvgAmnt(float value) { RebAvgAmnt = value; }
    /**
     * RecID is a plain int with no uniqueness check, so two lines can carry the same value.
     */
    public int getRecID() { return RecID; }
    public void setRecID(int value) { RecID = value; }
    public String getReference() { return Reference; }
    public void setReference(String value) { Reference = value; }
    public String getRounding() { return Rounding; }
    public void setRounding(String value) { Rounding = value; }
    public float getSQMBOX() { return SQMBOX; }
    public void setSQMBOX(float value) { SQMBOX = value; }
    public String getSUPERVISOR() { return SUPERVISOR; }
    public void setSUPERVISOR(String value) { SUPERVISOR = value; }
    public String getSaleGroup() { return SaleGroup; }
    public void setSaleGroup(String value) { SaleGroup = value; }
    public String getSalesRep() { return SalesRep; }
    public void setSalesRep(String value) { SalesRep = value; }
    public String getScaleItem() { return ScaleItem; }
    public void setScaleItem(String value) { ScaleItem = value; }
    public String getScaleLine() { return ScaleLine; }
    public void setScaleLine(String value) { ScaleLine = value; }
    public String getScaleType() { return ScaleType; }
    public void setScaleType(String value) { ScaleType = value; }
    public float getScaleValue() { return ScaleValue; }
    public void setScaleValue(float value) { ScaleValue = value; }
    public String getSellBelow() { return SellBelow; }
    public void setSellBelow(String value) { SellBelow = value; }
    /**
     * SellDecimal is stored as given and is not applied to Excl, Incl or Price.
     */
    public int getSellDecimal() { return SellDecimal; }
    public void setSellDecimal(int value) { SellDecimal = value; }
    public String getSerial() { return Serial; }
    public void setSerial(String value) { Serial = value; }
    /**
     * SerialCount is not derived from Serial, so a caller that changes Serial must update the
     * count itself.
     */
    public int getSerialCount() { return SerialCount; }
    public void setSerialCount(int value) { SerialCount = value; }
    public String getSerialTrack() { return SerialTrack; }
    public void setSerialTrack(String value) { SerialTrack = value; }
    public int getSingles() { return Singles; }
    public void setSingles(int value) { Singles = value; }
    /**
     * SplitCode, SplitQty and SplitUnits are ints, while SplitRemQty and the split prices are
     * floats; none is computed from another.
     */
    public int getSplitCode() { return SplitCode; }
    public void setSplitCode(int value) { SplitCode = value; }
    public float getSplitPriceExcl() { return SplitPriceExcl; }
    public void setSplitPriceExcl(float value) { SplitPriceExcl = value; }
    public float getSplitPriceIncl() { return SplitPriceIncl; }
    public void setSplitPriceIncl(float value) { SplitPriceIncl = value; }
    public int getSplitQty() { return SplitQty; }
    public void setSplitQty(int value) { SplitQty = value; }
    public float getSplitRemQty() { return SplitRemQty; }
    public void setSplitRemQty(float value) { SplitRemQty = value; }
    public int getSplitUnits() { return SplitUnits; }
    public void setSplitUnits(int value) { SplitUnits = value; }
    public String getStatus() { return Status; }
    public void setStatus(String value) { Status = value; }
    public String getStockCode() { return StockCode; }
    public void setStockCode(String value) { StockCode = value; }
    public String getStockType() { return StockType; }
    public void setStockType(String value) { StockType = value; }
    public String getSubDept() { return SubDept; }
    public void setSubDept(String value) { SubDept = value; }
    public String getSupervisor2() { return Supervisor2; }
    public void setSupervisor2(String value) { Supervisor2 = value; }
    public String getTILEGRADE() { return TILEGRADE; }
    public void setTILEGRADE(String value) { TILEGRADE = value; }
    public String getTILESIZE() { return TILESIZE; }
    public void setTILESIZE(String value) { TILESIZE = value; }
    public String getTileItem() { return TileItem; }
    public void setTileItem(String value) { TileItem = value; }
    public String getTrueMiscItem() { return TrueMiscItem; }
    public void setTrueMiscItem(String value) { TrueMiscItem = value; }
    /**
     * Units is an int stored apart from Quantity and OrdItemUnits, and no accessor combines them.
     */
    public int getUnits() { return Units; }
    public void setUnits(int value) { Units = value; }
    public String getVATCode() { return VATCode; }
    public void setVATCode(String value) { VATCode = value; }
    /**
     * VATRate is only stored; it is not applied to any Excl value to produce an Incl value.
     */
    public float getVATRate() { return VATRate; }
    public void setVATRate(float value) { VATRate = value; }
    /**
     * VarPromCount and VarPromMulti are floats stored as given, not computed from Quantity.
     */
    public float getVarPromCount() { return VarPromCount; }
    public void setVarPromCount(float value) { VarPromCount = value; }
    public float getVarPromMulti() { return VarPromMulti; }
    public void setVarPromMulti(float value) { VarPromMulti = value; }
    public String getVariant() { return Variant; }
    public void setVariant(String value) { Variant = value; }
    public float getWEIGHT() { return WEIGHT; }
    public void setWEIGHT(float value) { WEIGHT = value; }
    /**
     * WH is stored apart from Branch and DispatchBranch, so setting one does not change the
     * others.
     */
    public String getWH() { return WH; }
    public void setWH(String value) { WH = value; }

    // The promotion's maximum quantity per customer is the line's MaxQuantity (0 = no limit).
    public float getPromoMaxQuantity() { return MaxQuantity; }
    // The discount amount taken off this line's total.
    public float getLineDiscount() { return DiscountValue; }
}
