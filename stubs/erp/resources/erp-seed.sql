-- Stand-in for the maker's ERP server: compact seed data for its database.

INSERT INTO [SysCompany] VALUES ('01', 'Solrinix Demo Traders', '2015/123456/07', '4123456789', '12 Main Road', 'Cape Town', '021 555 0100', 'info@demo.test',
 X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000001649444154789C6390B33941126218D530AA61F86A000083052210F63C33290000000049454E44AE426082');

INSERT INTO [SysBranch] VALUES
 ('01', 'HO', 'Head Office', 'RET', '12 Main Road', 'Woodstock', 'Cape Town', '7925', '021 555 0100', '021 555 0101', 'ho@demo.test'),
 ('01', 'BR2', 'North Branch', 'RET', '3 Voortrekker Road', 'Bellville', 'Cape Town', '7530', '021 555 0200', '', 'north@demo.test');

INSERT INTO [SysUser] VALUES
 ('ADMIN', 'Administrator', 'ADMIN', '01', 'HO', 'W1', 'R01', 'T01', '', 'A', '1', 'CASH01', 'admin'),
 ('REP1', 'Thandi Mokoena', 'SALES', '01', 'HO', 'W1', 'R01', 'T01', 'ADMIN', 'A', '2', 'CASH01', 'rep1'),
 ('REP2', 'Pieter Botha', 'SALES', '01', 'HO', 'W2', 'R02', 'T02', 'ADMIN', 'A', '3', 'CASH01', 'rep2');

-- CO 3 = VAT rate; BR 1 = warehouse, 6 = price code, 51 = default (cash) account, 101/107 = airtime item, 109 = grouped slip;
-- USER 13 = may sell into negative stock; SYS 18 = reps see only their own documents
INSERT INTO [SysParameters] VALUES
 ('CO', '01', '', '', 3, '15'),
 ('BR', '01', 'HO', '', 1, 'W1'), ('BR', '01', 'HO', '', 6, '01'), ('BR', '01', 'HO', '', 51, 'CASH01'),
 ('BR', '01', 'HO', '', 101, 'N'), ('BR', '01', 'HO', '', 107, ''), ('BR', '01', 'HO', '', 109, 'N'),
 ('BR', '01', 'BR2', '', 1, 'W2'), ('BR', '01', 'BR2', '', 6, '02'), ('BR', '01', 'BR2', '', 51, 'CASH01'),
 ('BR', '01', 'BR2', '', 101, 'N'), ('BR', '01', 'BR2', '', 107, ''), ('BR', '01', 'BR2', '', 109, 'Y'),
 ('USER', '01', '', 'ADMIN', 13, 'Y'), ('USER', '01', '', 'REP1', 13, 'Y'), ('USER', '01', '', 'REP2', 13, 'N'),
 ('SYS', '01', '', '', 18, 'N');

-- TIL 22 orders, 23 quotations, 67 delivery orders, 85 view all stores; DEB 7 create debtor, 67 statements; STK 1 stock, 2 see cost
INSERT INTO [SysAccess] VALUES
 ('TIL', '01', 'ADMIN', 22, 'Y'), ('TIL', '01', 'ADMIN', 23, 'Y'), ('TIL', '01', 'ADMIN', 67, 'Y'), ('TIL', '01', 'ADMIN', 85, 'Y'),
 ('DEB', '01', 'ADMIN', 7, 'Y'), ('DEB', '01', 'ADMIN', 67, 'Y'), ('STK', '01', 'ADMIN', 1, 'Y'), ('STK', '01', 'ADMIN', 2, 'Y'),
 ('TIL', '01', 'REP1', 22, 'Y'), ('TIL', '01', 'REP1', 23, 'Y'), ('TIL', '01', 'REP1', 67, 'Y'), ('TIL', '01', 'REP1', 85, 'N'),
 ('DEB', '01', 'REP1', 7, 'Y'), ('DEB', '01', 'REP1', 67, 'Y'), ('STK', '01', 'REP1', 1, 'Y'), ('STK', '01', 'REP1', 2, 'N'),
 ('TIL', '01', 'REP2', 22, 'N'), ('TIL', '01', 'REP2', 23, 'Y'), ('TIL', '01', 'REP2', 67, 'N'), ('TIL', '01', 'REP2', 85, 'N'),
 ('DEB', '01', 'REP2', 7, 'N'), ('DEB', '01', 'REP2', 67, 'N'), ('STK', '01', 'REP2', 1, 'Y'), ('STK', '01', 'REP2', 2, 'N');

INSERT INTO [SysNumbers] VALUES
 ('01', 'HO', 'DEBQOT', 'QT', 3), ('01', 'HO', 'DEBSOR', 'SO', 13), ('01', 'HO', 'DEBQOD', 'DO', 2),
 ('01', 'BR2', 'DEBQOT', 'QN', 0), ('01', 'BR2', 'DEBSOR', 'SN', 0), ('01', 'BR2', 'DEBQOD', 'DN', 0),
 ('01', '', 'DEBACC', 'D', 1005);

INSERT INTO [SysSalesRep] VALUES
 ('01', 'R01', 'Thandi Mokoena', 'RETAIL', '082 000 0001', 'thandi@demo.test', 'A'),
 ('01', 'R02', 'Pieter Botha', 'WHOLESALE', '082 000 0002', 'pieter@demo.test', 'A'),
 ('01', 'R03', 'Aisha Khan', 'RETAIL', '082 000 0003', 'aisha@demo.test', 'A');

INSERT INTO [SYSWH] VALUES ('01', 'HO', 'W1', 'Main Warehouse'), ('01', 'BR2', 'W2', 'North Store'), ('01', 'HO', 'W3', 'Yard');

INSERT INTO [POSTillMaster] VALUES ('01', 'HO', 'T01', 'Rep Tablet 1', 'W1'), ('01', 'HO', 'T02', 'Rep Tablet 2', 'W2');

-- Status O open, H on hold, C closed
INSERT INTO [DEBMaster] ([CO], [Branch], [DefBranch], [Account], [Name], [TradeName], [AccountType], [DebtorType], [GroupCode], [PriceCat],
    [Status], [VATIndicator], [VATNumber], [CORegNo], [Contact], [Telephone], [Telephone2], [CellPhone], [Email],
    [BusAddress1], [BusAddress2], [BusAddress3], [BusAddress4], [BusPostCode], [SalesRep], [CreditLimit]) VALUES
 ('01', 'HO', 'HO', 'CASH01', 'Cash Sales', 'Cash Sales', 'OI', 'D', 'CSH', '01', 'O', 'I', '', '', '', '021 555 0100', '', '', '',
  '12 Main Road', 'Woodstock', 'Cape Town', '', '7925', 'R01', 0),
 ('01', 'HO', 'HO', 'D1001', 'Berg Hardware', 'Berg Hardware (Pty) Ltd', 'OI', 'D', 'HW', '02', 'O', 'E', '4987654321', '2001/555/07',
  'Johan Berg', '021 555 1001', '', '083 111 1001', 'orders@berg.test', '5 Dock Road', 'Paarden Eiland', 'Cape Town', '', '7405', 'R01', 50000),
 ('01', 'HO', 'HO', 'D1002', 'Mzansi Builders', 'Mzansi Builders CC', 'OI', 'D', 'BLD', '01', 'H', 'I', '4555000111', '2010/222/23',
  'Sipho Dlamini', '021 555 1002', '', '083 111 1002', 'sipho@mzansi.test', '77 Klipfontein Road', 'Athlone', 'Cape Town', '', '7764', 'R02', 20000),
 ('01', 'HO', 'HO', 'D1003', 'Old Town Paints', 'Old Town Paints', 'OI', 'D', 'HW', '01', 'C', 'I', '', '', 'Mary Smit', '021 555 1003', '', '',
  'mary@oldtown.test', '9 Church Street', 'Stellenbosch', '', '', '7600', 'R01', 0),
 ('01', 'HO', 'HO', 'D1004', 'Cape Deck Co', 'Cape Deck Co', 'BF', 'D', 'BLD', '01', 'O', 'I', '', '', 'Lee Adams', '021 555 1004', '', '083 111 1004',
  'lee@capedeck.test', '1 Marine Drive', 'Milnerton', 'Cape Town', '', '7441', 'R02', 10000);

-- debtor transactions in the last months, relative to today
INSERT INTO [DEBTxan] SELECT '01', 'D1001', YEAR(DATEADD(MONTH, -[X], CURRENT_DATE)) * 100 + MONTH(DATEADD(MONTH, -[X], CURRENT_DATE)),
    FORMATDATETIME(DATEADD(MONTH, -[X], CURRENT_DATE), 'yyyy-MM-dd'), CONCAT('IN', 2000 + [X]), CONCAT('PO-', 300 + [X]), 'Invoice', 'D', 1000 + [X] * 150
    FROM SYSTEM_RANGE(0, 5);
INSERT INTO [DEBTxan] SELECT '01', 'D1001', YEAR(DATEADD(MONTH, -[X], CURRENT_DATE)) * 100 + MONTH(DATEADD(MONTH, -[X], CURRENT_DATE)),
    FORMATDATETIME(DATEADD(MONTH, -[X], CURRENT_DATE), 'yyyy-MM-dd'), CONCAT('RC', 500 + [X]), 'EFT', 'Payment received', 'C', 900
    FROM SYSTEM_RANGE(1, 5);
INSERT INTO [DEBTxan] SELECT '01', 'D1002', YEAR(DATEADD(MONTH, -[X], CURRENT_DATE)) * 100 + MONTH(DATEADD(MONTH, -[X], CURRENT_DATE)),
    FORMATDATETIME(DATEADD(MONTH, -[X], CURRENT_DATE), 'yyyy-MM-dd'), CONCAT('IN', 2100 + [X]), '', 'Invoice', 'D', 2500
    FROM SYSTEM_RANGE(2, 4);

-- Status A active, H on hold
INSERT INTO [VIPMembers] VALUES
 ('01', 'HO', 'RET', 'V0001', 'Nomsa Zulu', '14 Oak Street', 'Rondebosch', 'Cape Town', '', '7700', 'Southern Suburbs', '084 222 0001', '', 'nomsa@mail.test', 'CASH01', 'A'),
 ('01', 'HO', 'RET', 'V0002', 'Ahmed Patel', '2 Long Street', 'City Centre', 'Cape Town', '', '8001', 'CBD', '084 222 0002', '021 555 2002', '', 'CASH01', 'A'),
 ('01', 'HO', 'RET', 'V0003', 'Karen Jacobs', '8 Vine Road', 'Constantia', '', '', '7806', 'Southern Suburbs', '084 222 0003', '', '', 'D1001', 'H');

-- StockType S stock, K kit; Status A active, H on hold, X removed
INSERT INTO [StkMaster] VALUES
 ('01', 'BOLT10', '', '6001000000011', 'Hex Bolt 10mm', 'Zinc plated', 'FAST-B10', 'S', 1, 'EACH', 'N', 2, 0, 'A', 'HW', 'FAS', '1', 15, 1.20, 1.38, 0.02, '', '', 'BOLTS'),
 ('01', 'NUT10', '', '6001000000028', 'Hex Nut 10mm', 'Zinc plated', 'FAST-N10', 'S', 1, 'EACH', 'N', 2, 0, 'A', 'HW', 'FAS', '1', 15, 0.40, 0.46, 0.01, '', '', ''),
 ('01', 'PAINT5', '', '6001000000035', 'Acrylic Paint White 5L', '', 'PNT-W5', 'S', 1, '5L', 'N', 2, 0, 'A', 'PT', 'ACR', '1', 15, 180.00, 207.00, 5.5, '', '', ''),
 ('01', 'SCREW8', '', '6001000000042', 'Wood Screw 8x40 (Box 100)', '', 'FAST-S8', 'S', 100, 'BOX', 'N', 2, 0, 'A', 'HW', 'FAS', '1', 15, 45.00, 51.75, 0.4, '', '', ''),
 ('01', 'TSHIRT', 'TSH-RED', '6001000000059', 'Work T-Shirt Red', '', 'APP-TR', 'S', 1, 'EACH', 'N', 2, 0, 'A', 'AP', 'SHT', '1', 15, 60.00, 69.00, 0.2, 'CLOTH', 'RED', 'TSHIRT'),
 ('01', 'TSHIRT', 'TSH-BLU', '6001000000066', 'Work T-Shirt Blue', '', 'APP-TB', 'S', 1, 'EACH', 'N', 2, 0, 'A', 'AP', 'SHT', '1', 15, 60.00, 69.00, 0.2, 'CLOTH', 'BLU', 'TSHIRT'),
 ('01', 'TOOLKIT', '', '6001000000073', 'Fastener Kit', 'Bolts and nuts', 'KIT-F', 'K', 1, 'KIT', 'N', 2, 0, 'A', 'HW', 'KIT', '1', 15, 30.00, 34.50, 1.0, '', '', ''),
 ('01', 'CEMENT', '', '6001000000080', 'Cement 50kg', '', 'BLD-C50', 'S', 1, 'BAG', 'N', 2, 0, 'H', 'BL', 'CEM', '1', 15, 85.00, 97.75, 50, '', '', ''),
 ('01', 'OLDHOSE', '', '6001000000097', 'Garden Hose 20m (discontinued)', '', 'GDN-H20', 'S', 1, 'EACH', 'N', 2, 0, 'X', 'GD', 'HOS', '1', 15, 120.00, 138.00, 2, '', '', '');

INSERT INTO [STKPrices] VALUES
 ('01', 'BOLT10', '', '01', 2.61, 3.00), ('01', 'BOLT10', '', '02', 2.17, 2.50),
 ('01', 'NUT10', '', '01', 0.87, 1.00), ('01', 'NUT10', '', '02', 0.70, 0.80),
 ('01', 'PAINT5', '', '01', 299.13, 344.00), ('01', 'PAINT5', '', '02', 260.87, 300.00),
 ('01', 'SCREW8', '', '01', 78.26, 90.00), ('01', 'SCREW8', '', '02', 69.57, 80.00),
 ('01', 'TSHIRT', 'TSH-RED', '01', 104.35, 120.00), ('01', 'TSHIRT', 'TSH-RED', '02', 95.65, 110.00),
 ('01', 'TSHIRT', 'TSH-BLU', '01', 104.35, 120.00), ('01', 'TSHIRT', 'TSH-BLU', '02', 95.65, 110.00),
 ('01', 'TOOLKIT', '', '01', 52.17, 60.00), ('01', 'TOOLKIT', '', '02', 47.83, 55.00),
 ('01', 'CEMENT', '', '01', 104.35, 120.00), ('01', 'OLDHOSE', '', '01', 173.91, 200.00);

-- fourteen washers, so that a search fills more than one page of 12
INSERT INTO [StkMaster] SELECT '01', CONCAT('WASHER', LPAD(CAST([X] AS VARCHAR), 2, '0')), '', CONCAT('60020000000', LPAD(CAST([X] AS VARCHAR), 2, '0')),
    CONCAT('Flat Washer M', [X]), '', CONCAT('FAST-W', [X]), 'S', 1, 'EACH', 'N', 2, 0, 'A', 'HW', 'FAS', '1', 15, 0.10, 0.12, 0.01, '', '', ''
    FROM SYSTEM_RANGE(1, 14);
INSERT INTO [STKPrices] SELECT '01', CONCAT('WASHER', LPAD(CAST([X] AS VARCHAR), 2, '0')), '', '01', 0.43, 0.50 FROM SYSTEM_RANGE(1, 14);

INSERT INTO [STKAltBarcodes] VALUES
 ('01', 'BOLT10', '', '2100000000017'), ('01', 'BOLT10', '', 'B10-BOX'), ('01', 'PAINT5', '', '2100000000024'), ('01', 'TSHIRT', 'TSH-RED', '2100000000031');

INSERT INTO [STKBalances] VALUES
 ('01', 'BOLT10', '', 'W1', 500, 100, 0), ('01', 'BOLT10', '', 'W2', 120, 0, 0),
 ('01', 'NUT10', '', 'W1', 800, 0, 0), ('01', 'NUT10', '', 'W2', 60, 0, 0),
 ('01', 'PAINT5', '', 'W1', 12, 24, 2), ('01', 'PAINT5', '', 'W2', 0, 0, 0),
 ('01', 'SCREW8', '', 'W1', 40, 0, 0),
 ('01', 'TSHIRT', 'TSH-RED', 'W1', 30, 0, 0), ('01', 'TSHIRT', 'TSH-BLU', 'W1', 18, 0, 0), ('01', 'TSHIRT', 'TSH-BLU', 'W2', 5, 0, 0),
 ('01', 'TOOLKIT', '', 'W1', 10, 0, 0), ('01', 'CEMENT', '', 'W1', 200, 0, 0), ('01', 'OLDHOSE', '', 'W1', 3, 0, 0);

INSERT INTO [STKColorMaster] VALUES ('01', 'RED', 'Red'), ('01', 'BLU', 'Blue'), ('01', 'BLK', 'Black');

INSERT INTO [STKSizeMaster] VALUES
 ('01', 'CLOTH', 'Clothing sizes', 'S', 'M', 'L', 'XL', 'XXL', '', '', '', '', ''),
 ('01', 'SHOE', 'Shoe sizes', '6', '7', '8', '9', '10', '11', '12', '', '', '');

INSERT INTO [STKMstSizes] VALUES
 ('01', 'TSHIRT', 'TSH-RED', 'W1', 'S', 5), ('01', 'TSHIRT', 'TSH-RED', 'W1', 'M', 10), ('01', 'TSHIRT', 'TSH-RED', 'W1', 'L', 10), ('01', 'TSHIRT', 'TSH-RED', 'W1', 'XL', 5),
 ('01', 'TSHIRT', 'TSH-BLU', 'W1', 'M', 8), ('01', 'TSHIRT', 'TSH-BLU', 'W1', 'L', 10), ('01', 'TSHIRT', 'TSH-BLU', 'W2', 'L', 5);

INSERT INTO [STKImages] VALUES
 ('01', 'BOLT10', '', 1, 'image/png', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000001449444154789C63682011308C6A18D5307C350000258480106CBB16F40000000049454E44AE426082'),
 ('01', 'BOLT10', '', 2, 'image/png', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000001649444154789C6390B33941126218D530AA61F86A000083052210F63C33290000000049454E44AE426082'),
 ('01', 'TSHIRT', 'TSH-RED', 1, 'image/png', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000001649444154789C6338212747126218D530AA61F86A0000E4620410EB47C8C60000000049454E44AE426082'),
 ('01', 'TSHIRT', 'TSH-BLU', 1, 'image/png', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000001649444154789C6390B33941126218D530AA61F86A000083052210F63C33290000000049454E44AE426082');

INSERT INTO [STKKitMaster] VALUES
 ('01', 'HO', 'TOOLKIT', 'BOLT10', '', 10), ('01', 'HO', 'TOOLKIT', 'NUT10', '', 10);

-- price grid: a scale price for everyone, a contract price for D1001, a free-stock promotion
INSERT INTO [PriceGrid] VALUES
 ('01', 'BOLT10', '', '', '', 'CONTSCALE', 'Bulk bolts 100+', '', '', 3, 100, 999999, 2.17, 2.50, '', '', '', 0, 0, 'N', '', 0, 'S', '2020-01-01', '2099-12-31'),
 ('01', 'PAINT5', '', 'D1001', '', 'CONTRACT', 'Berg contract price', '', 'CPR001', 1, 1, 999999, 243.48, 280.00, '', '', '', 0, 0, 'Y', 'ADMIN', 0, 'C', '2020-01-01', '2099-12-31'),
 ('01', 'SCREW8', '', '', '', 'PROMO', 'Buy 5 boxes get 1 free', 'FREE', 'PR0007', 2, 5, 999999, 78.26, 90.00, 'SCREW8', '', 'Wood Screw 8x40 (Box 100)', 1, 5, 'N', '', 10, 'N', '2020-01-01', '2099-12-31');

INSERT INTO [PROMO_VARIANT_PRICE] VALUES
 ('01', 'HO', 1, 'BOLTS', 'Any 50 bolts', 50, 999999, 50, 2.00, 2.30, 2.61, 3.00, 'A', '2020-01-01', '2099-12-31'),
 ('01', 'HO', 2, 'TSHIRT', '3 or more T-shirts', 3, 999999, 1, 86.96, 100.00, 104.35, 120.00, 'A', '2020-01-01', '2099-12-31');

INSERT INTO [PROMO_COMBO_HDR] VALUES
 ('01', 'HO', 'CB001', 'Painter special: paint + 2 shirts', 220.00, 253.00, 347.83, 400.00, 507.83, 584.00, 5, 'N', '2020-01-01', '2099-12-31'),
 ('01', 'HO', 'CB002', 'VIP fastener bundle', 38.00, 43.70, 60.87, 70.00, 78.26, 90.00, 2, 'Y', '2020-01-01', '2099-12-31');

INSERT INTO [PROMO_COMBO_PRICE] VALUES
 ('01', 'CB001', 1, 'PAINT5', '', '', 'Acrylic Paint White 5L', 1, 0, 180.00, 207.00, 260.87, 300.00, 299.13, 344.00, 'A'),
 ('01', 'CB001', 2, '', '', 'TSHIRT', 'Work T-Shirt (any colour)', 2, 0, 20.00, 23.00, 43.48, 50.00, 104.35, 120.00, 'A'),
 ('01', 'CB002', 1, 'BOLT10', '', '', 'Hex Bolt 10mm', 20, 0, 1.20, 1.38, 2.17, 2.50, 2.61, 3.00, 'A'),
 ('01', 'CB002', 2, 'NUT10', '', '', 'Hex Nut 10mm', 20, 0, 0.40, 0.46, 0.87, 1.00, 0.87, 1.00, 'A');

INSERT INTO [STKCprHdr] VALUES ('01', 'CPR001', 'Berg Hardware contract', 'D1001', '2020-01-01', '2099-12-31'),
 ('01', 'CPR002', 'Builders supplier contract', 'SUP01', '2020-01-01', '2099-12-31');

INSERT INTO [STKCprDet] VALUES
 ('01', 'CPR001', 'PAINT5', '', 'Acrylic Paint White 5L', 1, 999999, 243.48, 280.00),
 ('01', 'CPR001', 'SCREW8', '', 'Wood Screw 8x40 (Box 100)', 10, 999999, 65.22, 75.00),
 ('01', 'CPR002', 'CEMENT', '', 'Cement 50kg', 1, 999999, 95.65, 110.00);

INSERT INTO [PROMO_CONTRACT_SUPPLIER] VALUES ('01', 'CPR002', 'D1004', 'SUP01', 'Builders supplier contract'),
 ('01', 'CPR002', 'D1002', 'SUP01', 'Builders supplier contract');

INSERT INTO [POSVIPRewardDet] VALUES
 ('01', 'RW01', 'PAINT5', '', 'Acrylic Paint White 5L', 1, 999999, 50, '2020-01-01', '2099-12-31'),
 ('01', 'RW02', 'TSHIRT', 'TSH-RED', 'Work T-Shirt Red', 2, 999999, 20, '2020-01-01', '2099-12-31');

-- existing documents: 13 sales orders, 3 quotations, 2 delivery orders, each with two lines
INSERT INTO [DOCHeader] ([CO], [BRANCH], [TXTP], [DOCNO], [ACCOUNT], [NAME], [ADDRESS1], [ADDRESS2], [ADDRESS3], [ADDRESS4], [TEL], [EMAIL],
    [DEBGROUPCODE], [REFERENCE], [DETAILS], [SALESREP], [TILLNO], [WH], [STOCKBRANCH], [USERCODE], [STATUS], [TRANDATE], [TRANTIME],
    [VATINDICATOR], [Vipno], [CONVERTTOINV], [DETAILLINES], [TOTALEXCL], [TOTALVAT], [TOTALINCL])
SELECT '01', 'HO', 'DEBSOR', CONCAT('SO', LPAD(CAST([X] AS VARCHAR), 5, '0')), CASE WHEN MOD([X], 2) = 0 THEN 'D1001' ELSE 'D1004' END,
    CASE WHEN MOD([X], 2) = 0 THEN 'Berg Hardware' ELSE 'Cape Deck Co' END, '5 Dock Road', 'Paarden Eiland', 'Cape Town', '', '021 555 1001', '',
    'HW', CONCAT('PO-', 700 + [X]), '', CASE WHEN MOD([X], 3) = 0 THEN 'R02' ELSE 'R01' END, 'T01', 'W1', 'HO', 'REP1',
    CASE MOD([X], 5) WHEN 0 THEN '0' WHEN 1 THEN '1' WHEN 2 THEN '2' WHEN 3 THEN '5' ELSE '9' END,
    FORMATDATETIME(DATEADD(DAY, -[X] * 3, CURRENT_DATE), 'yyyy-MM-dd'), '10:15:00', 'I', '', 'Y', 2,
    ROUND(([X] * 3.00 + 2 * 1.00) / 1.15, 2), ROUND(([X] * 3.00 + 2 * 1.00) - ([X] * 3.00 + 2 * 1.00) / 1.15, 2), [X] * 3.00 + 2 * 1.00
FROM SYSTEM_RANGE(1, 13);
INSERT INTO [DOCHeader] ([CO], [BRANCH], [TXTP], [DOCNO], [ACCOUNT], [NAME], [ADDRESS1], [ADDRESS2], [ADDRESS3], [ADDRESS4], [TEL], [EMAIL],
    [DEBGROUPCODE], [REFERENCE], [DETAILS], [SALESREP], [TILLNO], [WH], [STOCKBRANCH], [USERCODE], [STATUS], [TRANDATE], [TRANTIME],
    [VATINDICATOR], [Vipno], [CONVERTTOINV], [DETAILLINES], [TOTALEXCL], [TOTALVAT], [TOTALINCL])
SELECT '01', 'HO', CASE WHEN [X] <= 3 THEN 'DEBQOT' ELSE 'DEBQOD' END,
    CASE WHEN [X] <= 3 THEN CONCAT('QT', LPAD(CAST([X] AS VARCHAR), 5, '0')) ELSE CONCAT('DO', LPAD(CAST([X] - 3 AS VARCHAR), 5, '0')) END,
    'D1001', 'Berg Hardware', '5 Dock Road', 'Paarden Eiland', 'Cape Town', '', '021 555 1001', '', 'HW', CONCAT('Q-', [X]), '', 'R01', 'T01', 'W1', 'HO',
    'REP1', '0', FORMATDATETIME(DATEADD(DAY, -[X], CURRENT_DATE), 'yyyy-MM-dd'), '09:00:00', 'I', '', 'N', 2,
    ROUND(([X] * 3.00 + 2 * 1.00) / 1.15, 2), ROUND(([X] * 3.00 + 2 * 1.00) - ([X] * 3.00 + 2 * 1.00) / 1.15, 2), [X] * 3.00 + 2 * 1.00
FROM SYSTEM_RANGE(1, 5);
INSERT INTO [DOCDetails] ([CO], [BRANCH], [TXTP], [DOCNO], [LINENO], [STOCKCODE], [LINKCODE], [BARCODE], [DESCRIPTION1], [DESCRIPTION2],
    [STOCKTYPE], [WH], [PRICECODE], [UNITS], [QUANTITY], [EXCL], [INCL], [PRICE], [COSTEXCL], [COSTINCL], [VATCODE], [VATRATE],
    [LINETOTALEXCL], [LINEVAT], [LINETOTAL], [WEIGHT], [PROMOTIONTYPE], [PROMOTIONNO], [PROMOTIONCODE], [VARIANT], [SPLITCODE], [SPLITUNITS], [SIZECODE], [COLORCODE])
SELECT [CO], [BRANCH], [TXTP], [DOCNO], 1, 'BOLT10', '', '6001000000011', 'Hex Bolt 10mm', '', 'S', 'W1', '01', 1, [DETAILLINES] * 0 + ([TOTALINCL] - 2) / 3,
    2.61, 3.00, 3.00, 1.20, 1.38, '1', 15, ROUND(([TOTALINCL] - 2) / 1.15, 2), ROUND(([TOTALINCL] - 2) - ([TOTALINCL] - 2) / 1.15, 2), [TOTALINCL] - 2,
    0.02 * ([TOTALINCL] - 2) / 3, '', '', '', '', 0, 0, '', ''
FROM [DOCHeader];
INSERT INTO [DOCDetails] ([CO], [BRANCH], [TXTP], [DOCNO], [LINENO], [STOCKCODE], [LINKCODE], [BARCODE], [DESCRIPTION1], [DESCRIPTION2],
    [STOCKTYPE], [WH], [PRICECODE], [UNITS], [QUANTITY], [EXCL], [INCL], [PRICE], [COSTEXCL], [COSTINCL], [VATCODE], [VATRATE],
    [LINETOTALEXCL], [LINEVAT], [LINETOTAL], [WEIGHT], [PROMOTIONTYPE], [PROMOTIONNO], [PROMOTIONCODE], [VARIANT], [SPLITCODE], [SPLITUNITS], [SIZECODE], [COLORCODE])
SELECT [CO], [BRANCH], [TXTP], [DOCNO], 2, 'NUT10', '', '6001000000028', 'Hex Nut 10mm', '', 'S', 'W1', '01', 1, 2,
    0.87, 1.00, 1.00, 0.40, 0.46, '1', 15, 1.74, 0.26, 2.00, 0.02, '', '', '', '', 0, 0, '', ''
FROM [DOCHeader];
