// Stand-in for the cloud analysis server: the analysis proper is not rebuilt; it reports what it read from the upload.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CloudServer {

    static final String[] SUBSCRIPTION_FIELDS = {"ppi", "ptkn", "subscriptionlevel", "UserID", "pref_user_UUI", "pref_general_organisation", "appversion"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudServer::handle);
        server.start();
        System.out.println("cloud server stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status = 404;
        String type = "text/plain; charset=utf-8", reply = "not found";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (route) {
                case "POST /jarteaws/rest/uploadfiles": {
                    Map<String, Part> form = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                    Part file = form.get("file");
                    if (file == null || file.filename == null) {
                        status = 400; reply = "missing file part";
                        break;
                    }
                    try {
                        reply = report(file, form.get("ecgannotations"));
                        status = 200; type = "text/html; charset=utf-8";
                    } catch (RuntimeException e) {
                        status = 400; reply = "malformed EDF file: " + e.getMessage();
                    }
                    break;
                }
                case "POST /jarteaws/rest/subscriptionsstatus": {
                    Part p = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body).get("sessionparameters");
                    status = 200; type = "text/html; charset=utf-8";
                    reply = subscriptions(p == null ? null : p.text());
                    break;
                }
                case "GET /polarh10/helpolarecganalysis.php":
                    status = 200; type = "text/html; charset=utf-8";
                    reply = page("Help", "<p>Record an ECG with the chest strap, then analyse it: the recording (EDF) and its annotations"
                            + " are uploaded to this server, which replies with a report shown in the app.</p>"
                            + "<p>This server is a local stand-in: its report lists what it read from the uploaded file.</p>");
                    break;
                default:
            }
        } catch (Exception e) {
            status = 400; type = "text/plain; charset=utf-8"; reply = "bad request: " + e.getMessage();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(java.time.LocalDateTime.now().withNano(0) + " " + ex.getRemoteAddress().getAddress().getHostAddress()
                + " " + route + " -> " + status + " (" + out.length + " bytes)");
    }

    static class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** multipart/form-data body to parts by field name; bytes are handled as ISO-8859-1 text so offsets match. */
    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        contentType = contentType == null ? "" : contentType;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !b.find())
            throw new IllegalArgumentException("not multipart/form-data");
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + b.group(1);
        Map<String, Part> parts = new HashMap<>();
        int pos = all.indexOf(delim);
        while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
            int headStart = all.indexOf("\r\n", pos) + 2, headEnd = all.indexOf("\r\n\r\n", headStart);
            int next = all.indexOf("\r\n" + delim, headEnd + 4);
            if (headStart < 2 || headEnd < 0 || next < 0) throw new IllegalArgumentException("truncated multipart body");
            String head = all.substring(headStart, headEnd);
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(head);
            Matcher fname = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                Part p = new Part();
                p.filename = fname.find() ? new String(fname.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
                p.data = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), p);
            }
            pos = next + 2;
        }
        return parts;
    }

    static String field(String h, int from, int len) {
        return h.substring(from, from + len).trim();
    }

    /** Reads the EDF header and data (256-byte fixed header, 256 bytes per signal, 16-bit little-endian samples). */
    static String report(Part file, Part annotations) {
        byte[] edf = file.data;
        if (edf.length < 256) throw new IllegalArgumentException("shorter than the 256-byte header");
        String h = new String(edf, 0, 256, StandardCharsets.US_ASCII);
        int ns = Integer.parseInt(field(h, 252, 4));
        if (ns < 1 || edf.length < 256 + ns * 256) throw new IllegalArgumentException("bad signal count or header too short");
        long records = Long.parseLong(field(h, 236, 8));
        double recordSeconds = Double.parseDouble(field(h, 244, 8));
        String s = new String(edf, 256, ns * 256, StandardCharsets.US_ASCII);
        String[] label = new String[ns], dim = new String[ns];
        double[] pmin = new double[ns], pmax = new double[ns], dmin = new double[ns], dmax = new double[ns];
        int[] spr = new int[ns];
        int recLen = 0;
        for (int i = 0; i < ns; i++) {
            label[i] = field(s, i * 16, 16);
            dim[i] = field(s, ns * 96 + i * 8, 8);
            pmin[i] = Double.parseDouble(field(s, ns * 104 + i * 8, 8));
            pmax[i] = Double.parseDouble(field(s, ns * 112 + i * 8, 8));
            dmin[i] = Double.parseDouble(field(s, ns * 120 + i * 8, 8));
            dmax[i] = Double.parseDouble(field(s, ns * 128 + i * 8, 8));
            spr[i] = Integer.parseInt(field(s, ns * 216 + i * 8, 8));
            if (spr[i] < 1 || dmax[i] == dmin[i]) throw new IllegalArgumentException("bad samples per record or digital range of signal " + (i + 1));
            recLen += spr[i];
        }
        int[] signalAt = new int[recLen];
        for (int i = 0, k = 0; i < ns; i++)
            for (int j = 0; j < spr[i]; j++) signalAt[k++] = i;
        ByteBuffer data = ByteBuffer.wrap(edf, 256 + ns * 256, edf.length - 256 - ns * 256).order(ByteOrder.LITTLE_ENDIAN);
        long present = data.remaining() / 2;
        long[] count = new long[ns];
        double[] min = new double[ns], max = new double[ns], sum = new double[ns];
        java.util.Arrays.fill(min, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(max, Double.NEGATIVE_INFINITY);
        for (long k = 0; k < present; k++) {
            int i = signalAt[(int) (k % recLen)];
            double v = pmin[i] + (data.getShort() - dmin[i]) * (pmax[i] - pmin[i]) / (dmax[i] - dmin[i]);
            min[i] = Math.min(min[i], v);
            max[i] = Math.max(max[i], v);
            sum[i] += v;
            count[i]++;
        }
        StringBuilder r = new StringBuilder("<table border=\"1\">");
        row(r, "File", file.filename + " (" + edf.length + " bytes)");
        row(r, "Start date / time", field(h, 168, 8) + " " + field(h, 176, 8));
        row(r, "Data records", records);
        row(r, "Record duration (s)", fmt(recordSeconds));
        row(r, "Total duration (s)", fmt(records * recordSeconds));
        row(r, "Signals", ns);
        row(r, "Samples declared (records x samples per record)", records * recLen);
        row(r, "16-bit samples present in the data part", present);
        for (int i = 0; i < ns; i++) {
            String p = ns > 1 ? "Signal " + (i + 1) + " " : "";
            row(r, p + "Label", label[i]);
            row(r, p + "Samples per record", spr[i]);
            row(r, p + "Samples declared", records * spr[i]);
            row(r, p + "Samples present", count[i]);
            row(r, p + "Physical min / max", fmt(pmin[i]) + " / " + fmt(pmax[i]) + " " + dim[i]);
            row(r, p + "Digital min / max", fmt(dmin[i]) + " / " + fmt(dmax[i]));
            row(r, p + "Data min / max / mean", count[i] == 0 ? "no data"
                    : fmt(min[i]) + " / " + fmt(max[i]) + " / " + fmt(sum[i] / count[i]) + " " + dim[i]);
        }
        r.append("</table>");
        try {
            NodeList list = annotations == null ? null : parseXml(annotations.text()).getElementsByTagName("annotation");
            int n = list == null ? 0 : list.getLength();
            r.append("<h2>Annotations: ").append(n).append("</h2><ol>");
            for (int i = 0; i < n; i++) {
                NodeList d = ((Element) list.item(i)).getElementsByTagName("description");
                r.append("<li>").append(esc(d.getLength() > 0 ? d.item(0).getTextContent() : "")).append("</li>");
            }
            r.append("</ol>");
        } catch (Exception e) {
            r.append("<h2>Annotations: not readable XML</h2>");
        }
        return page("ECG upload report", r.toString());
    }

    static String subscriptions(String xml) throws Exception {
        StringBuilder r = new StringBuilder("<table border=\"1\">");
        if (xml != null && !xml.isEmpty()) {
            Document doc = parseXml(xml);
            for (String f : SUBSCRIPTION_FIELDS) {
                NodeList l = doc.getElementsByTagName(f);
                if (l.getLength() > 0) row(r, f, l.item(0).getTextContent());
            }
        }
        return page("Subscription status", r.append("</table>").toString());
    }

    static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static void row(StringBuilder r, String name, Object value) {
        r.append("<tr><th align=\"left\">").append(esc(name)).append("</th><td>").append(esc(String.valueOf(value))).append("</td></tr>");
    }

    static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.3f", v);
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>\n";
    }
}
