// Stand-in for the maker's ERP server: the minimal JSON reading and writing its SQL endpoint needs.
package erp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
    private final String s;
    private int i;

    private Json(String s)
    {
        this.s = s;
    }

    /** Objects become Maps, arrays Lists, numbers BigDecimal. */
    static Object parse(String text)
    {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length())
        {
            throw new IllegalArgumentException("Unexpected text after JSON at " + p.i);
        }
        return v;
    }

    private void ws()
    {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        {
            i++;
        }
    }

    private Object value()
    {
        ws();
        if (i >= s.length())
        {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        char c = s.charAt(i);
        if (c == '{')
        {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}')
            {
                i++;
                return map;
            }
            while (true)
            {
                ws();
                String key = string();
                ws();
                expect(':');
                map.put(key, value());
                ws();
                if (s.charAt(i) == ',')
                {
                    i++;
                    continue;
                }
                expect('}');
                return map;
            }
        }
        if (c == '[')
        {
            List<Object> list = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']')
            {
                i++;
                return list;
            }
            while (true)
            {
                list.add(value());
                ws();
                if (s.charAt(i) == ',')
                {
                    i++;
                    continue;
                }
                expect(']');
                return list;
            }
        }
        if (c == '"')
        {
            return string();
        }
        if (s.startsWith("true", i))
        {
            i += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", i))
        {
            i += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", i))
        {
            i += 4;
            return null;
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
        {
            i++;
        }
        if (start == i)
        {
            throw new IllegalArgumentException("Unexpected character '" + c + "' at " + i);
        }
        return new BigDecimal(s.substring(start, i));
    }

    private void expect(char c)
    {
        if (i >= s.length() || s.charAt(i) != c)
        {
            throw new IllegalArgumentException("Expected '" + c + "' at " + i);
        }
        i++;
    }

    private String string()
    {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true)
        {
            char c = s.charAt(i++);
            if (c == '"')
            {
                return b.toString();
            }
            if (c != '\\')
            {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e)
            {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                default: b.append(e);
            }
        }
    }

    static String write(Object v)
    {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v)
    {
        if (v == null)
        {
            b.append("null");
        }
        else if (v instanceof Map)
        {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            {
                if (!first)
                {
                    b.append(',');
                }
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        }
        else if (v instanceof List)
        {
            b.append('[');
            boolean first = true;
            for (Object o : (List<?>) v)
            {
                if (!first)
                {
                    b.append(',');
                }
                first = false;
                write(b, o);
            }
            b.append(']');
        }
        else if (v instanceof BigDecimal)
        {
            b.append(((BigDecimal) v).toPlainString());
        }
        else if (v instanceof Number || v instanceof Boolean)
        {
            b.append(v);
        }
        else
        {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s)
    {
        b.append('"');
        for (int k = 0; k < s.length(); k++)
        {
            char c = s.charAt(k);
            switch (c)
            {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20)
                    {
                        b.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }
}
