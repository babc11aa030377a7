/*
 * Every public method builds SQL Server style SQL (square brackets, WITH(NOLOCK), OFFSET/FETCH,
 * GETDATE) with '?' placeholders and hands it to GetSQLResult, which posts it with its values as
 * JSON and returns the reply object; a reply counts as ok only when its CODE is "0", and rows are
 * read from its RESULT array. list, single and scalar turn those rows into models or a single
 * value, and paged adds a count query and a page window on top of list. ErrorMessage, PAGE_NUM and
 * TOTAL_PAGES are instance fields written by these calls, so a caller reads them straight after
 * the call it cares about. Writes that need a number run as separate requests in order: bump the
 * SysNumbers row, read it back, then insert. Some lookups also store what they read in
 * GLOBAL_SESSION.myDB.
 */
package com.solrinix.genesis_core.control;

import android.util.Log;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DEBStatement;
import com.solrinix.genesis_core.model.DEBTxan;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.genesis_core.model.PROMO_COMBO_HDR;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.STKColorMaster;
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.genesis_core.model.STKSizeMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkLastSale;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.VIPMembers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Talks to the ERP server. Every query is SQL with '?' parameters sent to POST ServerURL + "V1/SQL";
 * the rows come back with the model's field names as keys and are copied into the models.
 */
public class Connection
{
    private static final String TAG = "Connection";
    /**
     * Milliseconds, applied separately to connecting and to reading the reply.
     */
    private static final int TIMEOUT = 30000;

    /**
     * "V1/SQL" and "V1/LOCAL-IMAGE/" are appended with no separator, so this must end with a
     * slash.
     */
    public String ServerURL = "";
    /**
     * Set by GetSQLResult only when a request fails and never cleared there, so methods that test
     * it afterwards clear it first.
     */
    public String ErrorMessage = "";
    /**
     * Written by paged: the clamped page shown and the page count, both 0 after an unpaged call.
     */
    public int PAGE_NUM = 0, TOTAL_PAGES = 0;

    /**
     * Clears the error text and the paging state together, for a caller starting afresh.
     */
    public void ResetGlobals()
    {
        ErrorMessage = "";
        PAGE_NUM = 0;
        TOTAL_PAGES = 0;
    }

    //region SQL endpoint
    public JSONObject GetSQLResult(String sql, Object... params)
    {
        JSONObject reply = new JSONObject();
        HttpURLConnection http = null;
        try
        {
            // The values go in order, one per '?'; a null value becomes JSON null, and a null
            // varargs array sends an empty PARAMS list.
            JSONArray values = new JSONArray();
            if (params != null)
            {
                for (Object p : params)
                {
                    values.put(p == null ? JSONObject.NULL : p);
                }
            }
            JSONObject request = new JSONObject();
            request.put("SQL", sql);
            request.put("PARAMS", values);
            // The body is encoded once so its exact byte length is known for
            // setFixedLengthStreamingMode below.
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);

            http = (HttpURLConnection) new URL(ServerURL + "V1/SQL").openConnection();
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            http.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = http.getOutputStream())
            {
                out.write(body);
            }
            int status = http.getResponseCode();
            // Statuses of 400 and up carry their text on the error stream, which can be null; that
            // case reads as "".
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            String text = in == null ? "" : read(in);
            if (status >= 400)
            {
                // Thrown only to reach the catch below, which turns it into a CODE "-1" reply
                // carrying this text.
                throw new Exception("The server answered " + status + (text.isEmpty() ? "" : ": " + text));
            }
            // A body that is not a JSON object throws here and also ends as a CODE "-1" reply.
            reply = new JSONObject(text);
        }
        catch (Exception e)
        {
            Log.e(TAG, "SQL request failed", e);
            // A fresh object, so nothing half-read survives; callers then always find CODE,
            // MESSAGE and an empty RESULT.
            reply = new JSONObject();
            try
            {
                reply.put("CODE", "-1");
                // Some exceptions have no message; toString then gives at least the exception's
                // class name.
                reply.put("MESSAGE", e.getMessage() == null ? e.toString() : e.getMessage());
                reply.put("RESULT", new JSONArray());
            }
            catch (Exception ignored)
            {
                // a JSONObject accepts these keys
            }
        }
        finally
        {
            // Runs on success and failure alike, releasing the connection.
            if (http != null)
                http.disconnect();
        }
        // Any CODE but "0", whether the server reported it or the catch above set "-1", overwrites
        // ErrorMessage; a good reply leaves the old value in place.
        if (!ok(reply))
        {
            ErrorMessage = reply.optString("MESSAGE", "");
        }
        return reply;
    }

    private static String read(InputStream in) throws Exception
    {
        try (InputStream input = in)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            // Copies 4096-byte chunks until read returns -1, then decodes the whole body as UTF-8
            // at once so a character split across chunks is not broken.
            while ((count = input.read(chunk)) > -1)
            {
                buffer.write(chunk, 0, count);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static boolean ok(JSONObject reply)
    {
        // optString turns a numeric 0 into "0", so a CODE sent as a number also counts as ok.
        return reply != null && "0".equals(reply.optString("CODE", ""));
    }

    private static JSONArray rowsOf(JSONObject reply)
    {
        // A missing or non-array RESULT, as in a write reply whose RESULT is a count, gives an
        // empty array instead of null.
        JSONArray rows = reply == null ? null : reply.optJSONArray("RESULT");
        return rows == null ? new JSONArray() : rows;
    }

    private <T> ArrayList<T> list(Class<T> type, String sql, Object... params)
    {
        // A failed request also yields an empty list; only ErrorMessage tells that apart from no
        // rows.
        ArrayList<T> items = new ArrayList<>();
        JSONArray rows = rowsOf(GetSQLResult(sql, params));
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            // Entries of RESULT that are not objects are skipped.
            if (row != null)
                items.add(fill(type, row));
        }
        return items;
    }

    private <T> T single(Class<T> type, String sql, Object... params)
    {
        ArrayList<T> items = list(type, sql, params);
        // Fetches every row the query returns and keeps the first; null when there is none.
        return items.isEmpty() ? null : items.get(0);
    }

    private String scalar(String sql, Object... params)
    {
        JSONArray rows = rowsOf(GetSQLResult(sql, params));
        JSONObject row = rows.optJSONObject(0);
        // An empty reply or a row with no columns reads as "", the same as a SQL NULL below.
        if (row == null || row.length() == 0)
            return "";
        // Takes the first key of the first row, so it is meant for one-column queries where the
        // column's name does not matter.
        String key = row.keys().next();
        return row.isNull(key) ? "" : row.optString(key, "");
    }

    // Copies the row's keys into the public fields of the same name.
    private static <T> T fill(Class<T> type, JSONObject row)
    {
        try
        {
            // Needs a no-argument constructor; getFields covers public fields only, inherited ones
            // included.
            T item = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields())
            {
                // Static and final fields and those the row lacks keep whatever the constructor
                // set.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !row.has(field.getName()))
                    continue;
                // SQL NULL maps to "" for text, 0 for numbers and false for booleans.
                Object value = row.isNull(field.getName()) ? null : row.get(field.getName());
                Class<?> kind = field.getType();
                // Fields of any other type, such as lists or dates, are left untouched.
                if (kind == String.class)
                    field.set(item, value == null ? "" : value.toString());
                else if (kind == int.class)
                    field.setInt(item, value == null ? 0 : (int) Math.round(number(value)));
                else if (kind == float.class)
                    field.setFloat(item, value == null ? 0 : (float) number(value));
                else if (kind == double.class)
                    field.setDouble(item, value == null ? 0 : number(value));
                else if (kind == long.class)
                    field.setLong(item, value == null ? 0 : Math.round(number(value)));
                else if (kind == boolean.class)
                    field.setBoolean(item, value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("Y")));
            }
            return item;
        }
        catch (Exception e)
        {
            // Not caught by list or single, so a model that cannot be built stops the caller with
            // this exception.
            throw new IllegalStateException("Cannot read a " + type.getSimpleName() + " row", e);
        }
    }

    private static double number(Object value)
    {
        // The value must not be null; numbers pass straight through and text is parsed after
        // trimming.
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        try
        {
            return Double.parseDouble(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            // Text that is not a number, "" included, counts as 0.
            return 0;
        }
    }

    // Runs the count, sets PAGE_NUM/TOTAL_PAGES, then fetches one page (or everything when not paged).
    private <T> ArrayList<T> paged(Class<T> type, String select, String from, String orderBy, List<Object> params, int page, int pageMax, boolean paged)
    {
        // The no-offset form: every parameter also belongs to the count query.
        return paged(type, select, 0, from, orderBy, params, page, pageMax, paged);
    }

    // selectParams: how many of the leading params belong to the select list (the count query leaves them out).
    private <T> ArrayList<T> paged(Class<T> type, String select, int selectParams, String from, String orderBy, List<Object> params, int page, int pageMax, boolean paged)
    {
        // Cleared first, so an unpaged call leaves both at 0.
        PAGE_NUM = 0;
        TOTAL_PAGES = 0;
        // Without paging, or with a page size of 0 or less, every row comes back in one request.
        if (!paged || pageMax <= 0)
        {
            return list(type, select + from + " ORDER BY " + orderBy, params.toArray());
        }
        // The count reuses the FROM part and drops the first selectParams values, which belong to
        // placeholders in the select list; SearchStock with a balance passes 4, so the count
        // starts at STOCK_FROM's price code and company.
        String count = scalar("SELECT COUNT(*) AS [Records]" + from, params.subList(selectParams, params.size()).toArray());
        // A failed count reads as 0 records.
        int records = count.isEmpty() ? 0 : (int) number(count);
        // Rounds up: 45 records at 20 a page gives (45 + 19) / 20 = 3 pages.
        TOTAL_PAGES = (records + pageMax - 1) / pageMax;
        // Clamps the requested page to 1..TOTAL_PAGES: page 0 becomes 1, page 9 of 3 becomes 3,
        // and with no records the page is 1.
        PAGE_NUM = Math.max(1, Math.min(page, Math.max(1, TOTAL_PAGES)));
        // Works on a copy, so the caller's list keeps its own values.
        List<Object> all = new ArrayList<>(params);
        // Page 3 at 20 a page skips (3 - 1) * 20 = 40 rows and fetches the next 20.
        all.add((PAGE_NUM - 1) * pageMax);
        all.add(pageMax);
        // OFFSET/FETCH needs an ORDER BY, which every call supplies.
        return list(type, select + from + " ORDER BY " + orderBy + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", all.toArray());
    }

    private static String co()
    {
        // The session company, or "" when it is not set.
        return GLOBAL_SESSION.ACCOUNT_COMPANY == null ? "" : GLOBAL_SESSION.ACCOUNT_COMPANY;
    }

    private static String branch()
    {
        // The session branch, or "" when it is not set.
        return GLOBAL_SESSION.ACCOUNT_BRANCH == null ? "" : GLOBAL_SESSION.ACCOUNT_BRANCH;
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }

    private static String like(String word)
    {
        // Wraps the trimmed word as "%word%"; an empty word gives "%%", which matches any non-null
        // value, and % or _ inside the word keep their LIKE meaning.
        return "%" + nz(word).trim() + "%";
    }

    private static String param(SparseArray<String> params, int number)
    {
        // "" when the map or the key is missing.
        return params == null || params.get(number) == null ? "" : params.get(number);
    }

    // yyyy-MM-dd for the server, from the app's date text; today when it cannot be read.
    private static String isoDate(String text)
    {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Patterns are tried in order with strict parsing: day-first text with slashes fails the
        // two year-first patterns, since its year lands in the day place, and is then read by
        // dd/MM/yyyy.
        for (String pattern : new String[]{"yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy", "dd-MM-yyyy", "yyyyMMdd"})
        {
            try
            {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setLenient(false);
                return iso.format(f.parse(nz(text).trim()));
            }
            catch (ParseException e)
            {
                // next pattern
            }
        }
        // Empty, null or unreadable text gives the device's current date.
        return iso.format(new Date());
    }

    private static SparseArray<String> result(String code, String message)
    {
        // The two-entry map the write methods return: key 0 the code, key 1 the message.
        SparseArray<String> map = new SparseArray<>();
        map.put(0, code);
        map.put(1, message);
        return map;
    }
    //endregion

    //region Session
    public SparseArray<String> GetParameters(String type, String co, String branch, String usercode)
    {
        SparseArray<String> params = new SparseArray<>();
        String sql;
        Object[] args;
        // The type is matched in upper case, so "br" and "BR" pick the same query.
        switch (nz(type).toUpperCase())
        {
            case "CO":
                sql = "SELECT [PNO], [PVALUE] FROM [SysParameters] WHERE [PTYPE] = 'CO' AND [CO] = ?";
                args = new Object[]{co};
                break;
            case "BR":
                sql = "SELECT [PNO], [PVALUE] FROM [SysParameters] WHERE [PTYPE] = 'BR' AND [CO] = ? AND [Branch] = ?";
                args = new Object[]{co, branch};
                break;
            case "USER":
                sql = "SELECT [PNO], [PVALUE] FROM [SysParameters] WHERE [PTYPE] = 'USER' AND [CO] = ? AND [USERCODE] = ?";
                args = new Object[]{co, usercode};
                break;
            // Reads the parameters of the user's supervisor, found through the SUPERVISOR column
            // of the user's SysUser row.
            case "USER_SUPER":
                sql = "SELECT p.[PNO] AS [PNO], p.[PVALUE] AS [PVALUE] FROM [SysParameters] p INNER JOIN [SysUser] u ON u.[SUPERVISOR] = p.[USERCODE] "
                        + "WHERE p.[PTYPE] = 'USER' AND p.[CO] = ? AND u.[USERCODE] = ?";
                args = new Object[]{co, usercode};
                break;
            default:
                // Any other type filters by that type and takes both rows for this branch and rows
                // with an empty branch.
                sql = "SELECT [PNO], [PVALUE] FROM [SysParameters] WHERE [PTYPE] = ? AND [CO] = ? AND ([Branch] = ? OR [Branch] = '')";
                args = new Object[]{nz(type).toUpperCase(), co, branch};
                break;
        }
        JSONArray rows = rowsOf(GetSQLResult(sql, args));
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row != null)
                params.put(row.optInt("PNO"), row.isNull("PVALUE") ? "" : row.optString("PVALUE", ""));
        }
        if (GLOBAL_SESSION.myDB != null)
            GLOBAL_SESSION.myDB.putAppParameters(nz(type).toUpperCase(), co, branch, params);
        return params;
    }

    public SparseArray<String> GetAccess(String module, String co, String usercode)
    {
        SparseArray<String> access = new SparseArray<>();
        JSONArray rows = rowsOf(GetSQLResult("SELECT [ANO], [AVALUE] FROM [SysAccess] WHERE [MODULE] = ? AND [CO] = ? AND [USERCODE] = ?", module, co, usercode));
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row != null)
                access.put(row.optInt("ANO"), row.isNull("AVALUE") ? "N" : row.optString("AVALUE", "N"));
        }
        return access;
    }

    public SysCompany GetCompany(String co)
    {
        // Null when the company has no row.
        return single(SysCompany.class, "SELECT [CO], [CONAME], [COREGNO], [COVATNO], [COAddress1], [COAddress2], [COTel], [COEmail] FROM [SysCompany] WHERE [CO] = ?", co);
    }

    public SysBranch GetBranch(String branch)
    {
        // Looked up within the session company.
        return single(SysBranch.class, "SELECT * FROM [SysBranch] WHERE [CO] = ? AND [Branch] = ?", co(), branch);
    }

    public SysUser GetUSER(String usercode)
    {
        SysUser user = single(SysUser.class, "SELECT * FROM [SysUser] WHERE [USERCODE] = ?", usercode);
        // Caches only a user that was found.
        if (user != null && GLOBAL_SESSION.myDB != null)
            GLOBAL_SESSION.myDB.putUser(user);
        return user;
    }

    /** The active user whose code and password match; a user with no USERCODE, and ErrorMessage, when none does. */
    public SysUser SignIn(String usercode, String password)
    {
        // Cleared so that a failed request's message, set by GetSQLResult, survives; only when the
        // query worked and matched nothing is the generic text used.
        ErrorMessage = "";
        SysUser user = single(SysUser.class, "SELECT * FROM [SysUser] WHERE [USERCODE] = ? AND [PASSWORD] = ? AND [Status] = 'A'", usercode, password);
        if (user == null && ErrorMessage.isEmpty())
            ErrorMessage = "Wrong user code or password.";
        // Never null: a failed sign-in returns an empty SysUser, which callers test by its
        // USERCODE.
        return user == null ? new SysUser() : user;
    }

    public POSTillMaster GetPOSTill(String tillNo)
    {
        return single(POSTillMaster.class, "SELECT * FROM [POSTillMaster] WHERE [CO] = ? AND [TILLNO] = ?", co(), tillNo);
    }

    public SysSalesRep GetSaleRep(String repCode)
    {
        return single(SysSalesRep.class, "SELECT * FROM [SysSalesRep] WHERE [CO] = ? AND [RepCode] = ?", co(), repCode);
    }

    public ArrayList<SysSalesRep> GetSaleReps(int page, int pageMax, boolean paged)
    {
        // The unfiltered list of reps.
        return GetSaleReps("", page, pageMax, paged);
    }

    // query: a word that the rep's code or name holds; empty for all reps.
    public ArrayList<SysSalesRep> GetSaleReps(String query, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        // A mutable list, since the search adds two LIKE values after the company.
        List<Object> params = new ArrayList<>(Arrays.asList((Object) co()));
        String from = " FROM [SysSalesRep] WHERE [CO] = ?";
        if (!nz(query).trim().isEmpty())
        {
            from += " AND ([RepCode] LIKE ? OR [RepName] LIKE ?)";
            params.add(like(query));
            params.add(like(query));
        }
        ArrayList<SysSalesRep> reps = paged(SysSalesRep.class, "SELECT *", from, "[RepName], [RepCode]", params, page, pageMax, paged);
        // ErrorMessage was cleared above, so this tests only the count and page queries; the cache
        // is written only when both worked.
        if (ErrorMessage.isEmpty() && GLOBAL_SESSION.myDB != null)
            GLOBAL_SESSION.myDB.putSalesReps(reps);
        return reps;
    }

    public ArrayList<SYSWH> GetWHes(int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        List<Object> params = new ArrayList<>(Arrays.asList((Object) co()));
        // Sorted by warehouse code.
        ArrayList<SYSWH> whs = paged(SYSWH.class, "SELECT *", " FROM [SYSWH] WHERE [CO] = ?", "[WH]", params, page, pageMax, paged);
        if (ErrorMessage.isEmpty() && GLOBAL_SESSION.myDB != null)
            GLOBAL_SESSION.myDB.putWHes(whs);
        return whs;
    }
    //endregion

    //region Debtors
    public DEBMaster GetDebtor(String appVersion, String account)
    {
        // Null when the account does not exist in the session company.
        return single(DEBMaster.class, "SELECT * FROM [DEBMaster] WHERE [CO] = ? AND [Account] = ?", co(), account);
    }

    public ArrayList<DEBMaster> SearchDebtors(String appVersion, String statusFilter, String query, String salesRep, boolean exactMatch, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        StringBuilder from = new StringBuilder(" FROM [DEBMaster] WITH(NOLOCK) WHERE [CO] = ?");
        List<Object> params = new ArrayList<>();
        params.add(co());
        // An empty filter or "*" means any status.
        if (!nz(statusFilter).trim().isEmpty() && !statusFilter.trim().equals("*"))
        {
            from.append(" AND [Status] = ?");
            params.add(statusFilter.trim());
        }
        if (!nz(salesRep).isEmpty())
        {
            from.append(" AND [SalesRep] = ?");
            params.add(salesRep);
        }
        if (!nz(query).trim().isEmpty())
        {
            // Exact mode compares only the account code; otherwise the word is looked for in five
            // columns, each needing its own LIKE value.
            if (exactMatch)
            {
                from.append(" AND [Account] = ?");
                params.add(query.trim());
            }
            else
            {
                from.append(" AND ([Account] LIKE ? OR [Name] LIKE ? OR [TradeName] LIKE ? OR [Telephone] LIKE ? OR [CellPhone] LIKE ?)");
                for (int i = 0; i < 5; i++)
                    params.add(like(query));
            }
        }
        return paged(DEBMaster.class, "SELECT *", from.toString(), "[Name], [Account]", params, page, pageMax, paged);
    }

    // Saves a new debtor (an empty Account gets the next number) or updates an existing one.
    // Result: [0] code, [1] message, [2] account number.
    public SparseArray<String> UpdateDebtor(DEBMaster debtor)
    {
        ErrorMessage = "";
        // An empty company or branch on the debtor falls back to the session's; every string field
        // tested with isEmpty here must be non-null.
        String co = debtor.CO.isEmpty() ? co() : debtor.CO;
        String branch = debtor.Branch.isEmpty() ? branch() : debtor.Branch;
        String account = debtor.Account;
        // An empty Account means a new debtor, which gets a number from the DEBACC row of
        // SysNumbers.
        boolean isNew = account.isEmpty();
        if (isNew)
        {
            // The number is bumped before it is read, so the value read back is the one this
            // insert uses.
            JSONObject step = GetSQLResult("UPDATE [SysNumbers] SET [Number] = [Number] + 1 WHERE [CO] = ? AND [Branch] = '' AND [TxTp] = 'DEBACC'", co);
            // RESULT is taken as the row count of the UPDATE: a working request that touched no
            // row means no numbering row exists, reported as E-0013; a failed request passes on
            // the server's code and message.
            if (!ok(step) || step.optInt("RESULT") != 1)
                return result(ok(step) ? "E-0013" : step.optString("CODE"), ok(step) ? "No account numbering is set up for company [" + co + "]." : step.optString("MESSAGE"));
            JSONObject row = rowsOf(GetSQLResult("SELECT [Prefix], [Number] FROM [SysNumbers] WHERE [CO] = ? AND [Branch] = '' AND [TxTp] = 'DEBACC'", co)).optJSONObject(0);
            // When the read-back yields no row, ErrorMessage holds the request's failure text, or
            // "" when it simply found none.
            if (row == null)
                return result("E-0006", ErrorMessage);
            // The number is appended unpadded: prefix "D" and number 42 give "D42".
            account = row.optString("Prefix", "") + row.optInt("Number");
            // Empty fields get defaults on insert: the branch for DefBranch, "OI" account type,
            // "D" debtor type, "O" status and "I" VAT indicator; CreatedOn is the server's clock.
            JSONObject insert = GetSQLResult("INSERT INTO [DEBMaster] ([CO], [Branch], [DefBranch], [Account], [Name], [TradeName], [AccountType], [DebtorType], "
                            + "[GroupCode], [PriceCat], [Status], [VATIndicator], [VATNumber], [CORegNo], [Contact], [Telephone], [Telephone2], [CellPhone], [Email], "
                            + "[BusAddress1], [BusAddress2], [BusAddress3], [BusAddress4], [BusPostCode], [CreatedBy], [CreatedOn]) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE())",
                    co, branch, debtor.DefBranch.isEmpty() ? branch : debtor.DefBranch, account, debtor.Name, debtor.TradeName,
                    debtor.AccountType.isEmpty() ? "OI" : debtor.AccountType, debtor.DebtorType.isEmpty() ? "D" : debtor.DebtorType,
                    debtor.GroupCode, debtor.PriceCat, debtor.Status.isEmpty() ? "O" : debtor.Status,
                    debtor.VATIndicator.isEmpty() ? "I" : debtor.VATIndicator, debtor.VATNumber, debtor.CORegNo, debtor.Contact,
                    debtor.Telephone, debtor.Telephone2, debtor.CellPhone, debtor.Email, debtor.BusAddress1, debtor.BusAddress2,
                    debtor.BusAddress3, debtor.BusAddress4, debtor.BusPostCode, GLOBAL_SESSION.CURRENT_USERCODE);
            if (!ok(insert))
                return result(insert.optString("CODE"), insert.optString("MESSAGE"));
        }
        else
        {
            // An update writes only these columns, keyed by company and account, and applies none
            // of the insert defaults, so empty fields are stored as "".
            JSONObject update = GetSQLResult("UPDATE [DEBMaster] SET [Name] = ?, [TradeName] = ?, [AccountType] = ?, [DebtorType] = ?, [VATNumber] = ?, "
                            + "[CORegNo] = ?, [Contact] = ?, [Telephone] = ?, [Telephone2] = ?, [CellPhone] = ?, [Email] = ?, [BusAddress1] = ?, "
                            + "[BusAddress2] = ?, [BusAddress3] = ?, [BusAddress4] = ?, [BusPostCode] = ? WHERE [CO] = ? AND [Account] = ?",
                    debtor.Name, debtor.TradeName, debtor.AccountType, debtor.DebtorType, debtor.VATNumber, debtor.CORegNo, debtor.Contact,
                    debtor.Telephone, debtor.Telephone2, debtor.CellPhone, debtor.Email, debtor.BusAddress1, debtor.BusAddress2,
                    debtor.BusAddress3, debtor.BusAddress4, debtor.BusPostCode, co, account);
            if (!ok(update))
                return result(update.optString("CODE"), update.optString("MESSAGE"));
            // Zero rows changed means no debtor has that account in this company.
            if (update.optInt("RESULT") != 1)
                return result("E-0013", "The debtor account [" + account + "] could not be found.");
        }
        // The number is written back into the caller's object as well as returned in key 2.
        debtor.Account = account;
        SparseArray<String> map = result("0", isNew ? "The debtor account was created." : "The debtor account was updated.");
        map.put(2, account);
        return map;
    }

    public ArrayList<VIPMembers> GetVIPMembers(boolean exactMatch, String query, String appVersion, String branchCategory, String co, String branch, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        // A member matches when either its branch category or its branch equals the one given.
        StringBuilder from = new StringBuilder(" FROM [VIPMembers] WITH(NOLOCK) WHERE [CO] = ? AND ([BranchCategory] = ? OR [Branch] = ?)");
        List<Object> params = new ArrayList<>(Arrays.asList((Object) co, branchCategory, branch));
        if (!nz(query).trim().isEmpty())
        {
            if (exactMatch)
            {
                from.append(" AND [VIPNo] = ?");
                params.add(query.trim());
            }
            else
            {
                from.append(" AND ([VIPNo] LIKE ? OR [Name] LIKE ? OR [CellNo] LIKE ? OR [Telephone] LIKE ? OR [DEBAccount] LIKE ?)");
                for (int i = 0; i < 5; i++)
                    params.add(like(query));
            }
        }
        return paged(VIPMembers.class, "SELECT *", from.toString(), "[Name], [VIPNo]", params, page, pageMax, paged);
    }

    // Statement for accounting periods (yyyyMM) fromPeriod..toPeriod: the balance before, the transactions and the balance after.
    public DEBStatement GetStatement(String appVersion, String account, String accountType, String fromPeriod, String toPeriod)
    {
        ErrorMessage = "";
        DEBStatement statement = new DEBStatement();
        // The opening balance sums every earlier period, debits positive and everything else
        // negative; the periods are sent as whole numbers, and text that is not a number counts as
        // 0.
        String open = scalar("SELECT ISNULL(SUM(CASE WHEN [DrCr] = 'D' THEN [Amount] ELSE -[Amount] END), 0) AS [Balance] FROM [DEBTxan] "
                + "WHERE [CO] = ? AND [Account] = ? AND [Period] < ?", co(), account, (int) number(fromPeriod));
        // A failed balance query opens at 0.
        statement.OPEN_BALANCE = open.isEmpty() ? 0 : (float) number(open);
        statement.TRANSACTIONS = list(DEBTxan.class, "SELECT * FROM [DEBTxan] WHERE [CO] = ? AND [Account] = ? AND [Period] BETWEEN ? AND ? "
                + "ORDER BY [TranDate], [DocNo]", co(), account, (int) number(fromPeriod), (int) number(toPeriod));
        float balance = statement.OPEN_BALANCE;
        for (DEBTxan txan : statement.TRANSACTIONS)
        {
            // Runs the balance forward: open 100, a debit of 50 and a credit of 30 close at 120.
            balance += txan.DrCr.equalsIgnoreCase("D") ? txan.Amount : -txan.Amount;
        }
        statement.CLOSE_BALANCE = balance;
        return statement;
    }
    //endregion

    //region Stock
    private static final String STOCK_COLUMNS = "SELECT m.[StockCode] AS [StockCode], m.[LinkCode] AS [LinkCode], m.[Barcode] AS [Barcode], "
            + "m.[Description1] AS [Description1], m.[Description2] AS [Description2], m.[SupplierCode] AS [SupplierCode], m.[StockType] AS [StockType], "
            + "m.[Units] AS [Units], m.[PackSize] AS [PackSize], m.[ScaleItem] AS [ScaleItem], m.[SellDecimal] AS [SellDecimal], "
            + "m.[QtyDecimal] AS [QtyDecimal], m.[Status] AS [Status], m.[Dept] AS [Dept], m.[SubDept] AS [SubDept], m.[VATCode] AS [VATCode], "
            + "m.[VATRate] AS [VATRate], m.[CostExcl] AS [CostExcl], m.[CostIncl] AS [CostIncl], m.[WEIGHT] AS [WEIGHT], "
            + "m.[SIZEGRPCODE] AS [SIZEGRPCODE], m.[COLORCODE] AS [COLORCODE], m.[Variant] AS [Variant], ";

    // Price columns for one price code (0 when withPrice is false) and the balance of one or all warehouses (0 when getBalance is false).
    private static String stockSelect(boolean withPrice, boolean getBalance)
    {
        // Placeholder order: the price code and the warehouse echoed as columns, then, with a
        // balance, the "Y"/"N" all-stores flag and the warehouse again; stockParams supplies them
        // in this order.
        return STOCK_COLUMNS
                + (withPrice ? "ISNULL(p.[Excl], 0) AS [Excl], ISNULL(p.[Incl], 0) AS [Incl], " : "0 AS [Excl], 0 AS [Incl], ")
                + "CAST(? AS VARCHAR(10)) AS [PriceCode], CAST(? AS VARCHAR(10)) AS [WH], "
                + (getBalance ? "ISNULL((SELECT SUM(b.[OnHand]) FROM [STKBalances] b WHERE b.[CO] = m.[CO] AND b.[StockCode] = m.[StockCode] "
                + "AND b.[LinkCode] = m.[LinkCode] AND (? = 'Y' OR b.[WH] = ?)), 0) AS [OnHand]" : "0 AS [OnHand]");
    }

    /**
     * Two placeholders, the price code and the company; the price code sits in the LEFT JOIN, so
     * items without a price still come back, with 0 prices.
     */
    private static final String STOCK_FROM = " FROM [StkMaster] m WITH(NOLOCK) LEFT JOIN [STKPrices] p ON p.[CO] = m.[CO] AND p.[StockCode] = m.[StockCode] "
            + "AND p.[LinkCode] = m.[LinkCode] AND p.[PriceCode] = ? WHERE m.[CO] = ?";

    public ArrayList<StkMaster> SearchStock(String account, String priceCode, String wh, String word, boolean getBalance, boolean diallingDate, boolean withPrice,
                                            boolean bySupplier, boolean allStores, boolean allowInternal, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        String select = stockSelect(withPrice, getBalance);
        String text = nz(word).trim();
        ArrayList<StkMaster> found = new ArrayList<>();
        // A code, barcode or link code that matches exactly wins over a text search.
        if (!text.isEmpty() && !bySupplier)
        {
            List<Object> params = stockParams(priceCode, wh, allStores, getBalance);
            // Items with status 'X' are left out unless allowInternal is set.
            String from = STOCK_FROM + (allowInternal ? "" : " AND m.[Status] <> 'X'")
                    + " AND (m.[StockCode] = ? OR m.[Barcode] = ? OR m.[LinkCode] = ? OR EXISTS (SELECT 1 FROM [STKAltBarcodes] a WHERE a.[CO] = m.[CO] "
                    + "AND a.[StockCode] = m.[StockCode] AND a.[LinkCode] = m.[LinkCode] AND a.[BARCODE] = ?))";
            // One copy of the text for each of the four equality tests.
            for (int i = 0; i < 4; i++)
                params.add(text);
            // The select list has 4 placeholders with a balance and 2 without; paged drops that
            // many values from the count query.
            found = paged(StkMaster.class, select, getBalance ? 4 : 2, from, "m.[StockCode], m.[LinkCode]", params, page, pageMax, paged);
        }
        // Also runs when the text is empty, and then lists every item; a failed exact pass does
        // not fall through.
        if (found.isEmpty() && ErrorMessage.isEmpty())
        {
            List<Object> params = stockParams(priceCode, wh, allStores, getBalance);
            StringBuilder from = new StringBuilder(STOCK_FROM + (allowInternal ? "" : " AND m.[Status] <> 'X'"));
            // An empty text adds no filter, so every item of the company matches.
            if (!text.isEmpty())
            {
                if (bySupplier)
                {
                    from.append(" AND m.[SupplierCode] LIKE ?");
                    params.add(like(text));
                }
                else
                {
                    from.append(" AND (m.[StockCode] LIKE ? OR m.[LinkCode] LIKE ? OR m.[Barcode] LIKE ? OR m.[Description1] LIKE ? OR m.[SupplierCode] LIKE ?)");
                    for (int i = 0; i < 5; i++)
                        params.add(like(text));
                }
            }
            found = paged(StkMaster.class, select, getBalance ? 4 : 2, from.toString(), "m.[Description1], m.[StockCode], m.[LinkCode]", params, page, pageMax, paged);
        }
        return found;
    }

    // The values for stockSelect's and STOCK_FROM's placeholders, in order.
    private static List<Object> stockParams(String priceCode, String wh, boolean allStores, boolean getBalance)
    {
        // Must follow stockSelect then STOCK_FROM; callers append their own filter values after
        // these.
        List<Object> params = new ArrayList<>();
        params.add(nz(priceCode));
        params.add(nz(wh));
        if (getBalance)
        {
            params.add(allStores ? "Y" : "N");
            params.add(nz(wh));
        }
        params.add(nz(priceCode));
        params.add(co());
        return params;
    }

    // The stock item priced with the branch price code (BR parameter 6), with its balance in the branch warehouse (BR parameter 1).
    public StkMaster SearchStkMaster(String stockCode, String linkCode, boolean getBalance)
    {
        // Uses branch parameters 6 and 1; an unset one is "", which matches no price row and no
        // warehouse.
        String priceCode = param(GLOBAL_SESSION.BR_Param, 6);
        String wh = param(GLOBAL_SESSION.BR_Param, 1);
        List<Object> params = stockParams(priceCode, wh, false, getBalance);
        params.add(nz(stockCode));
        params.add(nz(linkCode));
        // Returns an item of any status; null when the code pair does not exist.
        return single(StkMaster.class, stockSelect(true, getBalance) + STOCK_FROM + " AND m.[StockCode] = ? AND m.[LinkCode] = ?", params.toArray());
    }

    public SparseArray<String> GetStockDetails(String wh, String priceCode, boolean allStores, TrolleyItem item)
    {
        // Both overloads read the codes from their item and hand them to StockDetails.
        return StockDetails(wh, allStores, item.getStockCode(), item.getLinkCode());
    }

    public SparseArray<String> GetStockDetails(String wh, String priceCode, boolean allStores, StkMaster item)
    {
        // Reads StockCode and LinkCode straight from the StkMaster fields.
        return StockDetails(wh, allStores, item.StockCode, item.LinkCode);
    }

    // [0] code, [1] message, [2] alternate barcodes, [3] balances per warehouse, [7] "Y" when the user may see cost prices,
    // [11] quantities per size; the lists as JSON array text.
    private SparseArray<String> StockDetails(String wh, boolean allStores, String stockCode, String linkCode)
    {
        String co = co();
        // The queries run in order and the first failure returns its own code and message, so the
        // map has keys 2, 3, 7 and 11 only on success.
        JSONObject barcodes = GetSQLResult("SELECT [BARCODE] FROM [STKAltBarcodes] WHERE [CO] = ? AND [StockCode] = ? AND [LinkCode] = ? ORDER BY [BARCODE]",
                co, stockCode, nz(linkCode));
        if (!ok(barcodes))
            return result(barcodes.optString("CODE"), barcodes.optString("MESSAGE"));
        JSONObject balances = GetSQLResult("SELECT w.[Branch] AS [Branch], ISNULL(br.[BRName], '') AS [BRName], b.[WH] AS [WH], ISNULL(w.[WHNAME], '') AS [WHNAME], "
                        + "b.[OnHand] AS [OnHand], b.[OnOrder] AS [OnOrder], b.[OnLaybye] AS [OnLaybye] FROM [STKBalances] b "
                        + "LEFT JOIN [SYSWH] w ON w.[CO] = b.[CO] AND w.[WH] = b.[WH] LEFT JOIN [SysBranch] br ON br.[CO] = w.[CO] AND br.[Branch] = w.[Branch] "
                        + "WHERE b.[CO] = ? AND b.[StockCode] = ? AND b.[LinkCode] = ? AND (? = 'Y' OR b.[WH] = ?) ORDER BY b.[WH]",
                co, stockCode, nz(linkCode), allStores ? "Y" : "N", nz(wh));
        if (!ok(balances))
            return result(balances.optString("CODE"), balances.optString("MESSAGE"));
        // Each size row carries the code under both SizeCode and SIZECODE and the summed quantity
        // both as a number and as DESCRIPTION text, so it reads with either key set.
        JSONObject sizes = GetSQLResult("SELECT [SizeCode] AS [SizeCode], SUM([Quantity]) AS [Quantity], [SizeCode] AS [SIZECODE], "
                        + "CAST(SUM([Quantity]) AS VARCHAR(20)) AS [DESCRIPTION] FROM [STKMstSizes] WHERE [CO] = ? AND [StockCode] = ? AND [LinkCode] = ? "
                        + "AND (? = 'Y' OR [WH] = ?) GROUP BY [SizeCode] ORDER BY [SizeCode]",
                co, stockCode, nz(linkCode), allStores ? "Y" : "N", nz(wh));
        if (!ok(sizes))
            return result(sizes.optString("CODE"), sizes.optString("MESSAGE"));
        // Access number 2 of module STK for the current user; a failed query or a missing row
        // reads as "", which becomes "N".
        String cost = scalar("SELECT [AVALUE] FROM [SysAccess] WHERE [MODULE] = 'STK' AND [CO] = ? AND [USERCODE] = ? AND [ANO] = 2",
                co, GLOBAL_SESSION.CURRENT_USERCODE);
        SparseArray<String> map = result("0", "");
        // Each list is stored as JSON array text, "[]" when there are no rows.
        map.put(2, rowsOf(barcodes).toString());
        map.put(3, rowsOf(balances).toString());
        map.put(7, cost.equalsIgnoreCase("Y") ? "Y" : "N");
        map.put(11, rowsOf(sizes).toString());
        return map;
    }

    public ArrayList<String> GetStockImages_URL(String stockCode, String linkCode, int height)
    {
        ArrayList<String> urls = new ArrayList<>();
        JSONArray rows = rowsOf(GetSQLResult("SELECT [ImageNo] FROM [STKImages] WHERE [CO] = ? AND [StockCode] = ? AND [LinkCode] = ? ORDER BY [ImageNo]",
                co(), stockCode, nz(linkCode)));
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
                continue;
            // A missing profile sends an empty client code.
            String client = GLOBAL_SESSION.CurrentProfile == null ? "" : GLOBAL_SESSION.CurrentProfile.ServerCode;
            // Builds one URL per stored image number, with the requested height; the app id,
            // company and branch go in upper case.
            urls.add(ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/STK/" + encode(stockCode) + "/" + encode(nz(linkCode))
                    + "?h=" + height + "&img=" + row.optInt("ImageNo") + "&client=" + encode(client) + "&co=" + encode(co().toUpperCase())
                    + "&branch=" + encode(branch().toUpperCase()));
        }
        return urls;
    }

    private static String encode(String text)
    {
        try
        {
            // URLEncoder writes a space as "+", and "+" in the text becomes "%2B" first, so the
            // replace turns only spaces into "%20" for use in a path: "a b" gives "a%20b".
            return URLEncoder.encode(nz(text), "UTF-8").replace("+", "%20");
        }
        catch (Exception e)
        {
            // Falls back to the raw text when encoding throws.
            return nz(text);
        }
    }

    public ArrayList<STKSizeMaster> GetStockSizeMst(String co, String sizeGrpCode, String search)
    {
        ArrayList<STKSizeMaster> sizes = new ArrayList<>();
        // "? = ''" switches a filter off when its value is empty; rows are built by
        // JSONObjectConvert instead of fill.
        JSONArray rows = rowsOf(GetSQLResult("SELECT * FROM [STKSizeMaster] WHERE [CO] = ? AND (? = '' OR [SIZECODE] = ?) AND (? = '' OR [DESCRIPTION] LIKE ?) ORDER BY [SIZECODE]",
                co, nz(sizeGrpCode), nz(sizeGrpCode), nz(search), like(search)));
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row != null)
                sizes.add(JSONObjectConvert.JSON2STKSIZEMASTER(row));
        }
        return sizes;
    }

    public ArrayList<STKColorMaster> GetStockColorMst(String co, String colorCode)
    {
        // An empty colour code returns every colour of the company.
        return list(STKColorMaster.class, "SELECT * FROM [STKColorMaster] WHERE [CO] = ? AND (? = '' OR [COLORCODE] = ?) ORDER BY [DESCRIPTION]",
                co, nz(colorCode), nz(colorCode));
    }

    // The items this debtor bought before (on sales and delivery orders), priced with priceCode.
    public ArrayList<StkLastSale> GetLastSaleStock(String account, String priceCode, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        // The balance is taken only in the branch warehouse, BR parameter 1.
        String wh = param(GLOBAL_SESSION.BR_Param, 1);
        List<Object> params = stockParams(priceCode, wh, false, true);
        // Appended after the stock values, matching the account placeholder inside the EXISTS
        // clause.
        params.add(account);
        String from = STOCK_FROM + " AND m.[Status] <> 'X' AND EXISTS (SELECT 1 FROM [DOCDetails] d INNER JOIN [DOCHeader] h ON h.[CO] = d.[CO] "
                + "AND h.[BRANCH] = d.[BRANCH] AND h.[TXTP] = d.[TXTP] AND h.[DOCNO] = d.[DOCNO] WHERE h.[CO] = m.[CO] AND h.[ACCOUNT] = ? "
                + "AND h.[TXTP] IN ('DEBSOR', 'DEBQOD') AND d.[STOCKCODE] = m.[StockCode] AND d.[LINKCODE] = m.[LinkCode])";
        // Items with status 'X' are left out; the 4 is the select list's placeholder count, priced
        // and with a balance.
        return paged(StkLastSale.class, stockSelect(true, true), 4, from, "m.[Description1], m.[StockCode]", params, page, pageMax, paged);
    }

    // The price grid rows for this item and debtor that are valid today, by priority: contract prices (the app checks their
    // quantities) and the scale prices and promotions whose quantity range holds the item's quantity.
    public ArrayList<PriceGrid> GetPriceGrid(TrolleyItem item, DEBMaster debtor)
    {
        // Without a debtor, only grid rows with an empty account and price category match.
        String account = debtor == null ? "" : debtor.Account;
        String priceCat = debtor == null ? "" : debtor.PriceCat;
        // The item's own price code wins; an empty one falls back to the debtor's price category.
        String priceCode = nz(item.getPriceCode()).isEmpty() ? priceCat : item.getPriceCode();
        // The item's own selling price comes first, so a grid row of the same price wins the tie.
        ArrayList<PriceGrid> grid = list(PriceGrid.class, "SELECT 'DEFAULT' AS [Code], 'Default Price' AS [Description], '9' AS [Prty], 0 AS [FromQty], "
                        + "999999 AS [ToQty], [Excl] AS [PriceExcl], [Incl] AS [PriceIncl] FROM [STKPrices] WHERE [CO] = ? AND [StockCode] = ? AND [LinkCode] = ? "
                        + "AND [PriceCode] = ?", co(), item.getStockCode(), nz(item.getLinkCode()), priceCode);
        // The grid rows follow the default row and are sorted only among themselves; the date test
        // uses the server's date.
        grid.addAll(list(PriceGrid.class, "SELECT * FROM [PriceGrid] WHERE [CO] = ? AND [StockCode] = ? AND [LinkCode] = ? AND ([Account] = '' OR [Account] = ?) "
                        + "AND ([PriceCat] = '' OR [PriceCat] = ?) AND CAST(GETDATE() AS DATE) BETWEEN [DateFrom] AND [DateTo] ORDER BY [Prty], [FromQty]",
                co(), item.getStockCode(), nz(item.getLinkCode()), account, priceCat));
        return grid;
    }

    // Loads the promotions valid on 'today' for this account into the local store. Result: [0] code, [1] message.
    public SparseArray<String> GetAllPromotions(String today, String account, String isVIP, String vipNo, String txtp, String defAccount)
    {
        ErrorMessage = "";
        String co = co();
        String branch = branch();
        // All date tests below use this one day, read by isoDate.
        String day = isoDate(today);
        // Only "Y", in any case, counts as a VIP; it unlocks VIP-only combos and the reward lines.
        boolean vip = nz(isVIP).equalsIgnoreCase("Y");
        ArrayList<PROMO_VARIANT_PRICE> variants = list(PROMO_VARIANT_PRICE.class, "SELECT *, 0 AS [TOTAL_BUY_QTY] FROM [PROMO_VARIANT_PRICE] WHERE [CO] = ? "
                + "AND ([BRANCH] = ? OR [BRANCH] = '') AND [STATUS] = 'A' AND CAST(? AS DATE) BETWEEN [DATEFROM] AND [DATETO]", co, branch, day);
        ArrayList<PROMO_COMBO_HDR> headers = list(PROMO_COMBO_HDR.class, "SELECT * FROM [PROMO_COMBO_HDR] WHERE [CO] = ? AND ([BRANCH] = ? OR [BRANCH] = '') "
                + "AND CAST(? AS DATE) BETWEEN [DATEFROM] AND [DATETO] AND ([VIPONLY] <> 'Y' OR ? = 'Y')", co, branch, day, vip ? "Y" : "N");
        ArrayList<PROMO_COMBO_PRICE> prices = list(PROMO_COMBO_PRICE.class, "SELECT c.* FROM [PROMO_COMBO_PRICE] c INNER JOIN [PROMO_COMBO_HDR] h "
                + "ON h.[CO] = c.[CO] AND h.[COMBONO] = c.[COMBONO] WHERE c.[CO] = ? AND (h.[BRANCH] = ? OR h.[BRANCH] = '') "
                + "AND CAST(? AS DATE) BETWEEN h.[DATEFROM] AND h.[DATETO] AND (h.[VIPONLY] <> 'Y' OR ? = 'Y') ORDER BY c.[COMBONO], c.[LINENO]",
                co, branch, day, vip ? "Y" : "N");
        ArrayList<PROMO_CONTRACT_SUPPLIER> suppliers = list(PROMO_CONTRACT_SUPPLIER.class, "SELECT s.* FROM [PROMO_CONTRACT_SUPPLIER] s "
                + "INNER JOIN [STKCprHdr] h ON h.[CO] = s.[CO] AND h.[CPRNO] = s.[CPRNO] WHERE s.[CO] = ? AND s.[ACCOUNT] = ? "
                + "AND CAST(? AS DATE) BETWEEN h.[DATEFROM] AND h.[DATETO]", co, account, day);
        // A contract line applies when its header names this account or a supplier row links its
        // number to this account, so the account is passed twice.
        ArrayList<STKCprDet> contracts = list(STKCprDet.class, "SELECT d.* FROM [STKCprDet] d INNER JOIN [STKCprHdr] h ON h.[CO] = d.[CO] AND h.[CPRNO] = d.[CPRNO] "
                + "WHERE d.[CO] = ? AND CAST(? AS DATE) BETWEEN h.[DATEFROM] AND h.[DATETO] AND (h.[ACCOUNT] = ? OR h.[CPRNO] IN "
                + "(SELECT s.[CPRNO] FROM [PROMO_CONTRACT_SUPPLIER] s WHERE s.[CO] = d.[CO] AND s.[ACCOUNT] = ?)) ORDER BY d.[CPRNO], d.[STOCKCODE]",
                co, day, account, account);
        ArrayList<POSVIPRewardDet> rewards = vip
                ? list(POSVIPRewardDet.class, "SELECT * FROM [POSVIPRewardDet] WHERE [CO] = ? AND CAST(? AS DATE) BETWEEN [DATEFROM] AND [DATETO] "
                + "ORDER BY [RewardCode]", co, day)
                : new ArrayList<>();
        // ErrorMessage was cleared above, so any failed query among these reports E-0006 and
        // nothing is stored.
        if (!ErrorMessage.isEmpty())
            return result("E-0006", ErrorMessage);
        if (GLOBAL_SESSION.myDB != null)
            GLOBAL_SESSION.myDB.putPromotions(variants, headers, prices, suppliers, contracts, rewards);
        // The count adds variant prices, combo headers, contract lines, contract suppliers and
        // rewards; combo price lines are stored but not counted.
        return result("0", (variants.size() + headers.size() + contracts.size() + suppliers.size() + rewards.size()) + " promotion(s) loaded.");
    }
    //endregion

    //region Documents
    public ArrayList<DOCHeader> SearchOrders(String txtp, String query, String[] statuses, String account, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        // Both searches clear ErrorMessage and share Orders; this one filters by account.
        return Orders("", txtp, query, statuses, account, page, pageMax, paged);
    }

    public ArrayList<DOCHeader> SearchOrders_ByRep(String salesRep, String txtp, String query, String[] statuses, int page, int pageMax, boolean paged)
    {
        ErrorMessage = "";
        // Filters by sales rep instead of account.
        return Orders(salesRep, txtp, query, statuses, "", page, pageMax, paged);
    }

    private ArrayList<DOCHeader> Orders(String salesRep, String txtp, String query, String[] statuses, String account, int page, int pageMax, boolean paged)
    {
        // Limited to the session company and branch and one document type.
        StringBuilder from = new StringBuilder(" FROM [DOCHeader] WITH(NOLOCK) WHERE [CO] = ? AND [BRANCH] = ? AND [TXTP] = ?");
        List<Object> params = new ArrayList<>(Arrays.asList((Object) co(), branch(), txtp));
        if (statuses != null && statuses.length > 0)
        {
            // One placeholder per status: {"0", "1"} adds "IN (?, ?)"; a null or empty array means
            // any status.
            from.append(" AND [STATUS] IN (");
            for (int i = 0; i < statuses.length; i++)
            {
                from.append(i == 0 ? "?" : ", ?");
                params.add(statuses[i]);
            }
            from.append(")");
        }
        if (!nz(salesRep).isEmpty())
        {
            from.append(" AND [SALESREP] = ?");
            params.add(salesRep);
        }
        if (!nz(account).isEmpty())
        {
            from.append(" AND [ACCOUNT] = ?");
            params.add(account);
        }
        if (!nz(query).trim().isEmpty())
        {
            from.append(" AND ([DOCNO] LIKE ? OR [ACCOUNT] LIKE ? OR [NAME] LIKE ? OR [REFERENCE] LIKE ?)");
            for (int i = 0; i < 4; i++)
                params.add(like(query));
        }
        // Newest first by date, time, then document number.
        return paged(DOCHeader.class, "SELECT *", from.toString(), "[TRANDATE] DESC, [TRANTIME] DESC, [DOCNO] DESC", params, page, pageMax, paged);
    }

    public DOCHeader GetOrder(String txtp, String docNo)
    {
        // Null when no document matches in the session branch.
        return single(DOCHeader.class, "SELECT * FROM [DOCHeader] WHERE [CO] = ? AND [BRANCH] = ? AND [TXTP] = ? AND [DOCNO] = ?", co(), branch(), txtp, docNo);
    }

    public ArrayList<DOCDetails> GetDocumentDetails(String co, String branch, String txtp, String docNo)
    {
        ErrorMessage = "";
        // Lines come back in line-number order.
        return list(DOCDetails.class, "SELECT * FROM [DOCDetails] WHERE [CO] = ? AND [BRANCH] = ? AND [TXTP] = ? AND [DOCNO] = ? ORDER BY [LINENO]",
                co, branch, txtp, docNo);
    }

    // Stores the document (header and the given lines) under the next number of its type.
    // Result: [0] code, [1] message, [2] document type, [3] document number.
    public SparseArray<String> SaveOrder(String name, String address1, String address2, String address3, String address4, String tel, String email,
                                         String txtp, String account, String debGroupCode, String tillNo, String wh, String salesRep, String stockBranch,
                                         String vatIndicator, List<TrolleyItem> items, float docDiscount, String reference, String vipNo,
                                         String convertToInvoice, String details)
    {
        ErrorMessage = "";
        String co = co();
        String branch = branch();
        // Checked before numbering, so an empty trolley uses no number.
        if (items == null || items.isEmpty())
            return result("E-0006", "There are no lines to save.");
        // Numbering is per company, branch and document type; RESULT is taken as the row count, so
        // anything but 1 means no numbering row.
        JSONObject step = GetSQLResult("UPDATE [SysNumbers] SET [Number] = [Number] + 1 WHERE [CO] = ? AND [Branch] = ? AND [TxTp] = ?", co, branch, txtp);
        if (!ok(step))
            return result(step.optString("CODE"), step.optString("MESSAGE"));
        if (step.optInt("RESULT") != 1)
            return result("E-0013", "No document numbering is set up for [" + txtp + "] in branch [" + branch + "].");
        JSONObject number = rowsOf(GetSQLResult("SELECT [Prefix], [Number] FROM [SysNumbers] WHERE [CO] = ? AND [Branch] = ? AND [TxTp] = ?", co, branch, txtp)).optJSONObject(0);
        if (number == null)
            return result("E-0006", ErrorMessage);
        // Prefix plus a number padded to five digits: prefix "SO" and 42 give "SO00042"; numbers
        // past 99999 simply grow longer.
        String docNo = number.optString("Prefix", "") + String.format(Locale.US, "%05d", number.optInt("Number"));

        double totalExcl = 0, totalVat = 0, totalIncl = 0;
        int lineNo = 0;
        for (TrolleyItem item : items)
        {
            // Lines are numbered from 1, and the final count is stored as the header's
            // DETAILLINES.
            lineNo++;
            // Totals add the line values the items report, without recomputing them.
            double incl = item.getLineTotalIncl();
            double excl = item.getLineTotalExcl();
            double vat = item.getLineVAT();
            totalExcl += excl;
            totalVat += vat;
            totalIncl += incl;
            // A line without its own warehouse takes the document's.
            JSONObject line = GetSQLResult("INSERT INTO [DOCDetails] ([CO], [BRANCH], [TXTP], [DOCNO], [LINENO], [STOCKCODE], [LINKCODE], [BARCODE], "
                            + "[DESCRIPTION1], [DESCRIPTION2], [STOCKTYPE], [WH], [PRICECODE], [UNITS], [QUANTITY], [EXCL], [INCL], [PRICE], [COSTEXCL], "
                            + "[COSTINCL], [VATCODE], [VATRATE], [LINETOTALEXCL], [LINEVAT], [LINETOTAL], [WEIGHT], [PROMOTIONTYPE], [PROMOTIONNO], "
                            + "[PROMOTIONCODE], [VARIANT], [SPLITCODE], [SPLITUNITS], [SIZECODE], [COLORCODE]) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    co, branch, txtp, docNo, lineNo, item.getStockCode(), nz(item.getLinkCode()), nz(item.getBarcode()), nz(item.getDescription1()),
                    nz(item.getDescription2()), nz(item.getStockType()), nz(item.getWH()).isEmpty() ? wh : item.getWH(), nz(item.getPriceCode()), item.getUnits(),
                    item.getQuantity(), item.getExcl(), item.getIncl(), item.getPrice(), item.getCostExcl(), item.getCostIncl(), nz(item.getVATCode()),
                    item.getVATRate(), excl, vat, incl, item.getLineWEIGHT(), nz(item.getPromotionType()), nz(item.getPromotionNo()),
                    nz(item.getPromotionCode()), nz(item.getVariant()), item.getSplitCode(), item.getSplitUnits(), nz(item.SizeCode), nz(item.COLORCODE));
            // A failing line stops the loop and returns its code and message.
            if (!ok(line))
                return result(line.optString("CODE"), line.optString("MESSAGE"));
        }
        Date now = new Date();
        // The header goes in after the lines with STATUS '0', the device's date and time and
        // totals rounded to two decimals: 3.14159 gives 314.159, rounded to 314, stored as 3.14.
        JSONObject header = GetSQLResult("INSERT INTO [DOCHeader] ([CO], [BRANCH], [TXTP], [DOCNO], [ACCOUNT], [NAME], [ADDRESS1], [ADDRESS2], [ADDRESS3], "
                        + "[ADDRESS4], [TEL], [EMAIL], [DEBGROUPCODE], [REFERENCE], [DETAILS], [SALESREP], [TILLNO], [WH], [STOCKBRANCH], [USERCODE], [STATUS], "
                        + "[TRANDATE], [TRANTIME], [VATINDICATOR], [Vipno], [CONVERTTOINV], [DISCOUNT], [DETAILLINES], [TOTALEXCL], [TOTALVAT], [TOTALINCL]) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                co, branch, txtp, docNo, account, nz(name), nz(address1), nz(address2), nz(address3), nz(address4), nz(tel), nz(email), nz(debGroupCode),
                nz(reference), nz(details), nz(salesRep), nz(tillNo), nz(wh), nz(stockBranch), GLOBAL_SESSION.CURRENT_USERCODE,
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now), new SimpleDateFormat("HH:mm:ss", Locale.US).format(now), nz(vatIndicator),
                nz(vipNo), nz(convertToInvoice), docDiscount, lineNo, Math.round(totalExcl * 100) / 100.0, Math.round(totalVat * 100) / 100.0,
                Math.round(totalIncl * 100) / 100.0);
        if (!ok(header))
        {
            // If the header fails, the lines just written under this number are deleted so no
            // details stay without a header.
            GetSQLResult("DELETE FROM [DOCDetails] WHERE [CO] = ? AND [BRANCH] = ? AND [TXTP] = ? AND [DOCNO] = ?", co, branch, txtp, docNo);
            return result(header.optString("CODE"), header.optString("MESSAGE"));
        }
        SparseArray<String> map = result("0", "Saved with document number " + docNo + ".");
        map.put(2, txtp);
        map.put(3, docNo);
        return map;
    }
    //endregion
}
