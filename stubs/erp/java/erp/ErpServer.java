// Stand-in for the maker's ERP server: a small HTTP server over an H2 database, run locally and by the tests.
package erp;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Endpoints: POST V1/SQL, GET V1/LOCAL-IMAGE/{APPID}/STK/{stock}/{link}, GET V1/Local-Order-File/{APPID}/{txtp}/{docno},
 * GET V1/Local-DEBSTATEMENT/{APPID}/{account}/{from}/{to}. Every reply comes from the database.
 */
public class ErpServer
{
    private static final AtomicInteger DB_COUNT = new AtomicInteger();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Connection db;

    private ErpServer(HttpServer http, ExecutorService pool, Connection db)
    {
        this.http = http;
        this.pool = pool;
        this.db = db;
    }

    public static ErpServer start(int port) throws IOException, SQLException
    {
        Connection db = DriverManager.getConnection("jdbc:h2:mem:erp" + DB_COUNT.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;IGNORECASE=TRUE", "sa", "");
        runScript(db, "erp-schema.sql");
        runScript(db, "erp-seed.sql");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        ErpServer server = new ErpServer(http, pool, db);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        pool.shutdownNow();
        try
        {
            db.createStatement().execute("SHUTDOWN");
        }
        catch (SQLException e)
        {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ErpServer server = start(port);
        System.out.println("ERP stand-in listening on http://127.0.0.1:" + server.port() + "/");
    }

    private static void runScript(Connection db, String name) throws IOException, SQLException
    {
        InputStream in = ErpServer.class.getResourceAsStream("/" + name);
        if (in == null)
        {
            in = Files.newInputStream(new File("stubs/erp/resources", name).toPath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            RunScript.execute(db, reader);
        }
    }

    //region HTTP
    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getRawPath();
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/", -1))
            {
                seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            // seg[0] is "" (leading slash)
            String api = seg.size() > 2 ? seg.get(2).toUpperCase() : "";
            if (seg.size() < 3 || !seg.get(1).equalsIgnoreCase("V1"))
            {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            else if (api.equals("SQL") && ex.getRequestMethod().equalsIgnoreCase("POST"))
            {
                byte[] body = ex.getRequestBody().readAllBytes();
                send(ex, 200, "application/json; charset=utf-8", runSql(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            else if (api.equals("LOCAL-IMAGE") && seg.size() >= 6 && seg.get(4).equalsIgnoreCase("STK"))
            {
                Map<String, String> q = query(ex);
                byte[] img = image(q.get("co"), seg.get(5), seg.size() > 6 ? seg.get(6) : "", toInt(q.get("img"), 1), toInt(q.get("h"), 0));
                if (img == null)
                {
                    send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    send(ex, 200, "image/png", img);
                }
            }
            else if (api.equals("LOCAL-IMAGE") && seg.size() >= 6 && seg.get(4).equalsIgnoreCase("CO"))
            {
                byte[] img = logo(seg.get(5), toInt(query(ex).get("h"), 0));
                if (img == null)
                {
                    send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    send(ex, 200, "image/png", img);
                }
            }
            else if (api.equals("LOCAL-ORDER-FILE") && seg.size() >= 6)
            {
                Map<String, String> q = query(ex);
                byte[] pdf = orderPdf(q.get("co"), q.get("branch"), seg.get(4), seg.get(5));
                sendPdf(ex, pdf, seg.get(4) + "_" + seg.get(5), q.get("output"));
            }
            else if (api.equals("LOCAL-DEBSTATEMENT") && seg.size() >= 7)
            {
                Map<String, String> q = query(ex);
                byte[] pdf = statementPdf(q.get("co"), seg.get(4), toInt(seg.get(5), 0), toInt(seg.get(6), 0));
                sendPdf(ex, pdf, "STATEMENT_" + seg.get(4), q.get("output"));
            }
            else
            {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            ex.close();
        }
    }

    private static void sendPdf(HttpExchange ex, byte[] pdf, String name, String output) throws IOException
    {
        if (pdf == null)
        {
            send(ex, 404, "text/plain", "document not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String disposition = "D".equalsIgnoreCase(output) ? "attachment" : "inline";
        ex.getResponseHeaders().set("Content-Disposition", disposition + "; filename=\"" + name + ".pdf\"");
        send(ex, 200, "application/pdf", pdf);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex)
    {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static int toInt(String s, int def)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }
    //endregion

    //region SQL
    private String runSql(String body) throws JSONException
    {
        JSONObject reply = new JSONObject();
        try
        {
            JSONObject request = new JSONObject(body);
            String sql = request.optString("SQL");
            if (sql.trim().isEmpty())
            {
                throw new IllegalArgumentException("No SQL was sent.");
            }
            JSONArray params = request.optJSONArray("PARAMS");
            List<Object> values = new ArrayList<>();
            for (int i = 0; params != null && i < params.length(); i++)
            {
                values.add(params.isNull(i) ? null : params.get(i));
            }
            Object result = execute(sql, values);
            reply.put("CODE", "0");
            reply.put("MESSAGE", "");
            reply.put("RESULT", result);
        }
        catch (Exception e)
        {
            reply = new JSONObject();
            reply.put("CODE", "1");
            reply.put("MESSAGE", String.valueOf(e.getMessage()));
            reply.put("RESULT", new JSONArray());
        }
        return reply.toString();
    }

    private Object execute(String sql, List<?> values) throws SQLException, JSONException
    {
        synchronized (db)
        {
            try (PreparedStatement ps = db.prepareStatement(sql))
            {
                for (int i = 0; i < values.size(); i++)
                {
                    Object v = values.get(i);
                    if (v == null)
                    {
                        ps.setNull(i + 1, Types.VARCHAR);
                    }
                    else if (v instanceof Number || v instanceof Boolean)
                    {
                        ps.setObject(i + 1, v);
                    }
                    else
                    {
                        ps.setString(i + 1, v.toString());
                    }
                }
                if (ps.execute())
                {
                    JSONArray rows = new JSONArray();
                    try (ResultSet rs = ps.getResultSet())
                    {
                        for (Map<String, Object> row : rows(rs))
                        {
                            JSONObject json = new JSONObject();
                            for (Map.Entry<String, Object> column : row.entrySet())
                            {
                                json.put(column.getKey(), column.getValue() == null ? JSONObject.NULL : column.getValue());
                            }
                            rows.put(json);
                        }
                    }
                    return rows;
                }
                return ps.getUpdateCount();
            }
        }
    }

    private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException
    {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next())
        {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 1; c <= md.getColumnCount(); c++)
            {
                Object v = rs.getObject(c);
                if (v instanceof byte[])
                {
                    v = Base64.getEncoder().encodeToString((byte[]) v);
                }
                else if (v != null && !(v instanceof Number) && !(v instanceof Boolean) && !(v instanceof String))
                {
                    v = v.toString();
                }
                row.put(md.getColumnLabel(c), v);
            }
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, Object>> select(String sql, Object... params) throws SQLException
    {
        synchronized (db)
        {
            try (PreparedStatement ps = db.prepareStatement(sql))
            {
                for (int i = 0; i < params.length; i++)
                {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    return rows(rs);
                }
            }
        }
    }
    //endregion

    //region Images
    private byte[] logo(String co, int height) throws SQLException, IOException
    {
        byte[] bytes = null;
        synchronized (db)
        {
            try (PreparedStatement ps = db.prepareStatement("SELECT [LOGO] FROM [SysCompany] WHERE [CO] = ?"))
            {
                ps.setString(1, co);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        bytes = rs.getBytes(1);
                    }
                }
            }
        }
        return scaled(bytes, height);
    }

    private byte[] image(String co, String stock, String link, int number, int height) throws SQLException, IOException
    {
        byte[] bytes = null;
        synchronized (db)
        {
            try (PreparedStatement ps = db.prepareStatement("SELECT [Image] FROM [STKImages] WHERE (? IS NULL OR [CO] = ?) AND [StockCode] = ? AND [LinkCode] = ? AND [ImageNo] = ?"))
            {
                ps.setString(1, co);
                ps.setString(2, co);
                ps.setString(3, stock);
                ps.setString(4, link);
                ps.setInt(5, number);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        bytes = rs.getBytes(1);
                    }
                }
            }
        }
        return scaled(bytes, height);
    }

    private static byte[] scaled(byte[] bytes, int height) throws IOException
    {
        if (bytes == null || height <= 0)
        {
            return bytes;
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null || src.getHeight() == height)
        {
            return bytes;
        }
        int width = Math.max(1, src.getWidth() * height / src.getHeight());
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return png.toByteArray();
    }
    //endregion

    //region PDF
    private static final Font TITLE = new Font(Font.HELVETICA, 16, Font.BOLD);
    private static final Font BOLD = new Font(Font.HELVETICA, 9, Font.BOLD);
    private static final Font NORMAL = new Font(Font.HELVETICA, 9, Font.NORMAL);

    private static String docName(String txtp)
    {
        switch (txtp.toUpperCase())
        {
            case "DEBQOT":
                return "Quotation";
            case "DEBSOR":
                return "Sales Order";
            case "DEBQOD":
                return "Delivery Order";
            default:
                return "Document";
        }
    }

    private static String str(Map<String, Object> row, String key)
    {
        Object v = row.get(key);
        return v == null ? "" : v.toString();
    }

    private static String money(Map<String, Object> row, String key)
    {
        Object v = row.get(key);
        return v instanceof Number ? String.format("%,.2f", ((Number) v).doubleValue()) : "0.00";
    }

    private static void cell(PdfPTable table, String text, Font font, int align)
    {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setHorizontalAlignment(align);
        cell.setPadding(3);
        table.addCell(cell);
    }

    private void companyHeading(Document doc, String co, String branch) throws Exception
    {
        List<Map<String, Object>> c = select("SELECT * FROM [SysCompany] WHERE [CO] = ?", co);
        if (!c.isEmpty())
        {
            doc.add(new Paragraph(str(c.get(0), "CONAME"), BOLD));
            doc.add(new Paragraph("Reg. No: " + str(c.get(0), "COREGNO") + "   VAT No: " + str(c.get(0), "COVATNO"), NORMAL));
        }
        List<Map<String, Object>> b = select("SELECT * FROM [SysBranch] WHERE [CO] = ? AND [Branch] = ?", co, branch);
        if (!b.isEmpty())
        {
            Map<String, Object> r = b.get(0);
            doc.add(new Paragraph(str(r, "BRName") + ", " + str(r, "BRBusAddress1") + ", " + str(r, "BRBusAddress2") + "  Tel: " + str(r, "BRTel"), NORMAL));
        }
    }

    private byte[] orderPdf(String co, String branch, String txtp, String docNo) throws Exception
    {
        List<Map<String, Object>> h = select("SELECT * FROM [DOCHeader] WHERE (? IS NULL OR [CO] = ?) AND (? IS NULL OR [BRANCH] = ?) AND [TXTP] = ? AND [DOCNO] = ?",
                co, co, branch, branch, txtp, docNo);
        if (h.isEmpty())
        {
            return null;
        }
        Map<String, Object> hdr = h.get(0);
        List<Map<String, Object>> lines = select("SELECT * FROM [DOCDetails] WHERE [CO] = ? AND [BRANCH] = ? AND [TXTP] = ? AND [DOCNO] = ? ORDER BY [LINENO]",
                hdr.get("CO"), hdr.get("BRANCH"), hdr.get("TXTP"), hdr.get("DOCNO"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4, 36, 36, 36, 36);
        PdfWriter.getInstance(doc, out);
        doc.open();
        companyHeading(doc, str(hdr, "CO"), str(hdr, "BRANCH"));
        doc.add(new Paragraph(docName(txtp) + " " + str(hdr, "DOCNO"), TITLE));
        doc.add(new Paragraph("Date: " + str(hdr, "TRANDATE") + " " + str(hdr, "TRANTIME") + "   Reference: " + str(hdr, "REFERENCE") + "   Rep: " + str(hdr, "SALESREP"), NORMAL));
        doc.add(new Paragraph("Account: " + str(hdr, "ACCOUNT") + "  " + str(hdr, "NAME"), BOLD));
        for (String key : new String[]{"ADDRESS1", "ADDRESS2", "ADDRESS3", "ADDRESS4"})
        {
            if (!str(hdr, key).isEmpty())
            {
                doc.add(new Paragraph(str(hdr, key), NORMAL));
            }
        }
        doc.add(new Paragraph("Tel: " + str(hdr, "TEL") + "   Email: " + str(hdr, "EMAIL"), NORMAL));
        doc.add(new Paragraph(" "));
        PdfPTable table = new PdfPTable(new float[]{3, 6, 2, 2, 2});
        table.setWidthPercentage(100);
        for (String title : new String[]{"Code", "Description", "Qty", "Price", "Total"})
        {
            cell(table, title, BOLD, Element.ALIGN_LEFT);
        }
        for (Map<String, Object> line : lines)
        {
            cell(table, str(line, "STOCKCODE"), NORMAL, Element.ALIGN_LEFT);
            cell(table, str(line, "DESCRIPTION1"), NORMAL, Element.ALIGN_LEFT);
            cell(table, str(line, "QUANTITY"), NORMAL, Element.ALIGN_RIGHT);
            cell(table, money(line, "PRICE"), NORMAL, Element.ALIGN_RIGHT);
            cell(table, money(line, "LINETOTAL"), NORMAL, Element.ALIGN_RIGHT);
        }
        doc.add(table);
        doc.add(new Paragraph("Total Excl: " + money(hdr, "TOTALEXCL") + "   VAT: " + money(hdr, "TOTALVAT") + "   Total Incl: " + money(hdr, "TOTALINCL"), BOLD));
        doc.close();
        return out.toByteArray();
    }

    private byte[] statementPdf(String co, String account, int from, int to) throws Exception
    {
        List<Map<String, Object>> d = select("SELECT * FROM [DEBMaster] WHERE (? IS NULL OR [CO] = ?) AND [Account] = ?", co, co, account);
        if (d.isEmpty())
        {
            return null;
        }
        Map<String, Object> deb = d.get(0);
        List<Map<String, Object>> open = select("SELECT ISNULL(SUM(CASE WHEN [DrCr] = 'D' THEN [Amount] ELSE -[Amount] END), 0) AS [Balance] FROM [DEBTxan] WHERE [CO] = ? AND [Account] = ? AND [Period] < ?",
                deb.get("CO"), account, from);
        List<Map<String, Object>> txns = select("SELECT * FROM [DEBTxan] WHERE [CO] = ? AND [Account] = ? AND [Period] BETWEEN ? AND ? ORDER BY [TranDate], [DocNo]",
                deb.get("CO"), account, from, to);
        BigDecimal balance = new BigDecimal(open.get(0).get("Balance").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4, 36, 36, 36, 36);
        PdfWriter.getInstance(doc, out);
        doc.open();
        companyHeading(doc, str(deb, "CO"), str(deb, "Branch"));
        doc.add(new Paragraph("Statement " + from + " - " + to, TITLE));
        doc.add(new Paragraph("Account: " + account + "  " + str(deb, "Name"), BOLD));
        doc.add(new Paragraph(str(deb, "BusAddress1") + " " + str(deb, "BusAddress2") + " " + str(deb, "BusAddress3"), NORMAL));
        doc.add(new Paragraph("Opening balance: " + String.format("%,.2f", balance), NORMAL));
        doc.add(new Paragraph(" "));
        PdfPTable table = new PdfPTable(new float[]{2, 2, 3, 5, 2, 2});
        table.setWidthPercentage(100);
        for (String title : new String[]{"Date", "Document", "Reference", "Details", "Amount", "Balance"})
        {
            cell(table, title, BOLD, Element.ALIGN_LEFT);
        }
        for (Map<String, Object> t : txns)
        {
            BigDecimal amount = new BigDecimal(t.get("Amount").toString());
            balance = "D".equalsIgnoreCase(str(t, "DrCr")) ? balance.add(amount) : balance.subtract(amount);
            cell(table, str(t, "TranDate"), NORMAL, Element.ALIGN_LEFT);
            cell(table, str(t, "DocNo"), NORMAL, Element.ALIGN_LEFT);
            cell(table, str(t, "Reference"), NORMAL, Element.ALIGN_LEFT);
            cell(table, str(t, "Details"), NORMAL, Element.ALIGN_LEFT);
            cell(table, ("C".equalsIgnoreCase(str(t, "DrCr")) ? "-" : "") + String.format("%,.2f", amount), NORMAL, Element.ALIGN_RIGHT);
            cell(table, String.format("%,.2f", balance), NORMAL, Element.ALIGN_RIGHT);
        }
        doc.add(table);
        doc.add(new Paragraph("Closing balance: " + String.format("%,.2f", balance), BOLD));
        doc.close();
        return out.toByteArray();
    }
    //endregion
}
