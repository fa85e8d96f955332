// Stand-in for the company's ERP web server and report server, which can't be had here: a small
// HTTP server on 127.0.0.1:8089 that answers every page the app asks for from the data file
// stubs/erp-data.json, by the request's own parameters. What is posted (orders, profile photos,
// attendance) is kept in memory, so later requests see it; the file itself is never written.
package erp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ErpServer implements Closeable {

    public static final int PORT = 8089;

    private final ServerSocket serverSocket;
    private final JSONObject data;
    private final Thread thread;

    /** Starts the server with stubs/erp-data.json, read from the project's folder. */
    public static ErpServer start() throws IOException, JSONException {
        return new ErpServer(new File("stubs/erp-data.json"));
    }

    public ErpServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "erp-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The attendance marks posted so far, for whoever checks them. */
    public synchronized JSONArray attendance() {
        return data.optJSONArray("attendance");
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        // the port is free only once the thread has left accept()
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException | RuntimeException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Reads the raw request line itself: the app sends JSON in the query without encoding it. */
    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }

        String[] parts = requestLine.split(" ");
        String reply;
        try {
            reply = answer(parts[0], query(parts.length > 1 ? parts[1] : ""), new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply = "\"N\"";
        }
        byte[] bytes = (reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                + "\r\nContent-Type: " + (reply != null && reply.startsWith("<") ? "text/html" : "text/plain")
                + "; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static Map<String, String> query(String target) {
        Map<String, String> params = new HashMap<>();
        int start = target.indexOf('?');
        if (start < 0) return params;
        for (String pair : target.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException | IOException ignored) {
                // not percent-encoded: keep it as sent
            }
            params.put(pair.substring(0, eq), value);
        }
        return params;
    }

    /** The reply to one request, or null for a page this server does not have. */
    private synchronized String answer(String method, Map<String, String> q, String body) throws JSONException {
        String pn = q.get("PN");
        if (pn == null) return null;
        JSONObject user = new JSONObject(q.containsKey("JSONUser") ? q.get("JSONUser") : "{}");
        JSONObject params = new JSONObject(q.containsKey("JSONData") ? q.get("JSONData") : "{}");
        JSONObject boy = find("marketBoys", "MB_CODE", user.optString("mb_code"));
        boolean post = method.equals("POST");

        switch (post ? "POST " + pn : pn) {
            case "MobileRegistration3": {
                JSONObject known = find("marketBoys", "MobileNo", q.get("MobileNo"));
                return known != null && ("\"" + known.getString("TP") + "\"").equals(q.get("TP")) ? "\"Y\"" : "\"N\"";
            }
            case "MobileRegistration5": {
                JSONObject known = find("marketBoys", "MobileNo", user.optString("MobileNo"));
                if (known == null) return "N";
                JSONObject reply = new JSONObject(known.toString()).put("Status", "Y").put("UID", user.optString("UID"));
                return new JSONArray().put(reply).toString();
            }
            case "Mobile_CustomerMaster_P":
            case "Mobile_CustomerList_P":
                return rows(customersOf(boy));
            case "Mobile_SupplierMaster_P":
                return rows(data.getJSONArray("suppliers"));
            case "Mobile_CustomerList_P2": {
                JSONArray lines = new JSONArray();
                for (JSONObject customer : list(customersOf(boy)))
                    for (JSONObject line : list(data.getJSONArray("dailyOrders")))
                        if (line.getString("CustomerProgID").equals(customer.getString("CustomerProgID"))) lines.put(line);
                return lines.toString();
            }
            case "RptFiscalYrList_P": {
                JSONArray years = new JSONArray();
                for (JSONObject year : list(data.getJSONArray("fiscalYears")))
                    years.put(new JSONObject().put("Yr", year.getString("Yr")));
                return years.toString();
            }
            case "POST MobilePVREntry_P":
                return saveOrder(boy, new JSONObject(body), "DAILY ORDER");
            case "POST MobileOpenOrder_P":
                return saveOrder(boy, new JSONObject(body), "OPEN ORDER");
            case "POST Mobile_Profile":
                if (boy == null) return "\"N\"";
                boy.put("Img", new JSONObject(body).getString("Img"));
                return "\"Y\"";
            case "POST MobileAttendance_P": {
                JSONObject mark = new JSONObject(body);
                if (boy == null || !mark.has("Lat") || !mark.has("Long")) return "\"N\"";
                data.getJSONArray("attendance").put(mark.put("MB_CODE", boy.getString("MB_CODE"))
                        .put("Time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ROOT).format(new Date())));
                return "\"Y\"";
            }
            case "RptMobilePVR_P":
            case "MobileCustomerHistory_P":
            case "MobileCustomerOutstanding_P":
                return customerReport(pn, ownCustomer(boy, params.optString("CS_CODE")));
            case "MobilePendingOrderCustomerWise_P":
            case "MobilePendingOrderSupplierWise_P":
                return pendingOrders(boy, params.optString("CAP").equals("Supplierwise"));
            case "RptPackageTarget2_P": {
                JSONObject year = find("fiscalYears", "Yr", params.optString("Yr"));
                List<String[]> rows = new ArrayList<>();
                if (year != null && boy != null)
                    for (JSONObject target : list(year.getJSONArray("targets")))
                        if (target.getString("MB_CODE").equals(boy.getString("MB_CODE")))
                            rows.add(new String[]{target.getString("Package"), target.getString("Target"), target.getString("Achieved")});
                return page("Package Target " + params.optString("Yr"), new String[]{"Package", "Target", "Achieved"}, rows);
            }
            default:
                return null;
        }
    }

    /**
     * Keeps a valid order: a customer of this market boy, at least one line, each line a known
     * supplier with rate and quantity. A daily order also replaces the customer's daily lines.
     */
    private String saveOrder(JSONObject boy, JSONObject order, String type) throws JSONException {
        JSONObject customer = ownCustomer(boy, order.optString("CS_CODE"));
        JSONArray lines = order.optJSONArray("SUPPLIER");
        boolean daily = type.equals("DAILY ORDER");
        if (customer == null || lines == null || lines.length() == 0
                || daily && !customer.getString("CustomerProgID").equals(order.optString("CustomerProgID")))
            return "\"N\"";
        for (JSONObject line : list(lines)) {
            if (find("suppliers", "SP_CODE", line.optString("SP_CODE")) == null
                    || line.optString("RQty").isEmpty() || line.optString("Qty").isEmpty())
                return "\"N\"";
        }

        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());
        JSONArray dailyOrders = new JSONArray();
        for (JSONObject line : list(data.getJSONArray("dailyOrders")))
            if (!daily || !line.getString("CustomerProgID").equals(customer.getString("CustomerProgID")))
                dailyOrders.put(line);
        for (JSONObject line : list(lines)) {
            data.getJSONArray("orders").put(new JSONObject().put("CS_CODE", customer.getString("CS_CODE"))
                    .put("Type", type).put("Date", date).put("SP_CODE", line.getString("SP_CODE"))
                    .put("RQty", line.getString("RQty")).put("Qty", line.getString("Qty")));
            if (daily)
                dailyOrders.put(new JSONObject().put("CustomerProgID", customer.getString("CustomerProgID"))
                        .put("SP_CODE", line.getString("SP_CODE")).put("RQty", line.getString("RQty"))
                        .put("Qty", line.getString("Qty")));
        }
        data.put("dailyOrders", dailyOrders);
        return "\"Y\"";
    }

    private String customerReport(String pn, JSONObject customer) throws JSONException {
        if (customer == null) return page("Customer not found", new String[0], new ArrayList<>());
        String name = customer.getString("CS_NAME");
        List<String[]> rows = new ArrayList<>();
        if (pn.equals("MobileCustomerOutstanding_P")) {
            long total = 0;
            for (JSONObject bill : list(customer.getJSONArray("Outstanding"))) {
                rows.add(new String[]{bill.getString("BillNo"), bill.getString("Date"), bill.getString("Amount")});
                total += Long.parseLong(bill.getString("Amount"));
            }
            rows.add(new String[]{"Total", "", String.valueOf(total)});
            return page("Outstanding: " + name, new String[]{"Bill", "Date", "Amount"}, rows);
        }
        if (pn.equals("RptMobilePVR_P")) {
            for (JSONObject line : list(data.getJSONArray("dailyOrders")))
                if (line.getString("CustomerProgID").equals(customer.getString("CustomerProgID")))
                    rows.add(new String[]{supplierName(line), line.getString("RQty"), line.getString("Qty")});
            return page("PVR: " + name, new String[]{"Supplier", "Rate", "Qty"}, rows);
        }
        for (JSONObject order : list(data.getJSONArray("orders")))
            if (order.getString("CS_CODE").equals(customer.getString("CS_CODE")))
                rows.add(new String[]{order.getString("Date"), order.getString("Type"), supplierName(order),
                        order.getString("RQty"), order.getString("Qty")});
        return page("History: " + name, new String[]{"Date", "Order", "Supplier", "Rate", "Qty"}, rows);
    }

    /** Open orders of this market boy's customers, grouped by customer or by supplier. */
    private String pendingOrders(JSONObject boy, boolean bySupplier) throws JSONException {
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        for (JSONObject order : list(data.getJSONArray("orders"))) {
            JSONObject customer = ownCustomer(boy, order.getString("CS_CODE"));
            if (customer == null || !order.getString("Type").equals("OPEN ORDER")) continue;
            String customerName = customer.getString("CS_NAME"), supplierName = supplierName(order);
            String key = bySupplier ? supplierName : customerName;
            if (!groups.containsKey(key)) groups.put(key, new ArrayList<>());
            groups.get(key).add(new String[]{bySupplier ? customerName : supplierName, order.getString("RQty"), order.getString("Qty")});
        }
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> group : groups.entrySet()) {
            rows.add(new String[]{group.getKey()});
            rows.addAll(group.getValue());
        }
        return page(bySupplier ? "Pending Orders Supplierwise" : "Pending Orders Customerwise",
                new String[]{bySupplier ? "Customer" : "Supplier", "Rate", "Qty"}, rows);
    }

    /** An HTML page with one table; a row of one cell is a group heading. */
    private static String page(String title, String[] head, List<String[]> rows) {
        StringBuilder html = new StringBuilder("<html><body><h3>").append(escape(title)).append("</h3><table border=\"1\"><tr>");
        for (String cell : head) html.append("<th>").append(escape(cell)).append("</th>");
        html.append("</tr>");
        for (String[] row : rows) {
            html.append("<tr>");
            for (String cell : row)
                html.append(row.length == 1 ? "<th colspan=\"" + head.length + "\">" : "<td>").append(escape(cell))
                        .append(row.length == 1 ? "</th>" : "</td>");
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String supplierName(JSONObject line) throws JSONException {
        JSONObject supplier = find("suppliers", "SP_CODE", line.getString("SP_CODE"));
        return supplier == null ? line.getString("SP_CODE") : supplier.getString("SP_NAME");
    }

    private JSONObject ownCustomer(JSONObject boy, String code) throws JSONException {
        for (JSONObject customer : list(customersOf(boy)))
            if (customer.getString("CS_CODE").equals(code)) return customer;
        return null;
    }

    private JSONArray customersOf(JSONObject boy) throws JSONException {
        JSONArray customers = new JSONArray();
        if (boy != null)
            for (JSONObject customer : list(data.getJSONArray("customers")))
                if (customer.getString("MB_CODE").equals(boy.getString("MB_CODE"))) customers.put(customer);
        return customers;
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject row : list(data.getJSONArray(table)))
            if (row.getString(key).equals(value)) return row;
        return null;
    }

    /** A JSON array as a list, or an empty body when it has no rows. */
    private static String rows(JSONArray array) {
        return array.length() == 0 ? "" : array.toString();
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) objects.add(array.getJSONObject(i));
        return objects;
    }
}
