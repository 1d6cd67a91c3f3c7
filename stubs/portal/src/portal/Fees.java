// Stand-in for the school's server, written for the app's calls: the fees and payment area (seed key
// "fees"). Dues are worked out from the student's fee account (months and one-time items paid,
// previous dues); a gateway request opens a pending transaction with the amount the portal worked
// out, and the payment report settles it into a receipt. The fee history is the records host's.
// No gateway is reachable here: the stand-in gateways (stubs/src) answer unpaid unless a test says
// otherwise, and what they answer is all the portal learns, through the app's report.
package portal;

import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.route;
import static portal.Portal.school;
import static portal.Portal.str;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Fees {
    static void register() {
        // the gateways ride on the user info: response.school_information.payment_gateway_list
        Portal.Handler info = Portal.ROUTES.get(Portal.API + "login-user-info");
        api("login-user-info", true, r -> {
            Map<String, Object> reply = cast(info.handle(r)), res = cast(reply.get("response"));
            if (res != null) map(res.get("school_information")).put("payment_gateway_list", fees().get("gateways"));
            return reply;
        });
        api("fees-due", true, r -> mine(r, r.str("sid")) ? ok(obj("feesDueArray", due(r.str("sid"), r.str("sessionCode")))) : fail("Student not found"));
        api("get-payment-gateway-detail", true, Fees::gatewayDetail);
        api("payumoney-payment", true, Fees::payuPayment);
        api("fees-receipt-print", true, Fees::receiptPdf);
        route("/private/api/fees/history", true, Fees::history);
    }

    /** Per category with something due: months due (monthly fees), items with their previous due, totals. */
    static List<Object> due(String sid, String ses) {
        Map<String, Object> a = account(sid, ses);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : maps(fees().get("categories"))) {
            String id = str(c.get("categoryId"));
            boolean monthly = !"1".equals(c.get("feesType"));
            List<Object> months = new ArrayList<>(), names = new ArrayList<>();
            if (monthly) for (Map<String, Object> m : maps(fees().get("months"))) if (!paid(a, "paidMonths", id).contains(m.get("monthId"))) months.add(m);
            long per = 0, prev = 0, all = 0;
            for (Map<String, Object> item : maps(c.get("items"))) {
                long amt = num(item.get("amount")), pd = num(map(a.get("previousDue")).get(item.get("id")));
                all += amt;
                if (!monthly && paid(a, "paidItems", id).contains(item.get("id"))) continue;
                per += amt;
                prev += pd;
                names.add(obj("id", item.get("id"), "name", item.get("name"), "amount", str(amt), "previousDue", str(pd), "markOptional", item.get("markOptional")));
            }
            long total = (monthly ? per * months.size() : per) + prev, paid = 0;
            for (Map<String, Object> rc : receipts(sid, ses, id)) paid += num(map(rc.get("amount")).get("Total"));
            if (total > 0) out.add(obj("feesType", c.get("feesType"), "categoryId", id, "categoryName", c.get("categoryName"),
                    "amountPerMonth", str(per), "totalAmount", str(monthly ? all * 12 : all), "totalPaid", str(paid), "totalDue", str(total),
                    "onlinePayment", c.get("onlinePayment"), "dueMonthArray", months, "nameArray", names));
        }
        return out;
    }

    /**
     * {form_data{paymentGateway, schoolCode, sessionCode, sid, categoryId, nameArray[{id, markOptional (1 = left out)}], amount,
     * selectedMonth[{monthId, monthName}]}}: checks the amount against the dues, opens a pending transaction and answers the
     * chosen gateway's parameters.
     */
    static Object gatewayDetail(Portal.Req r) throws Exception {
        Map<String, Object> f = cast(r.json.get("form_data"));
        if (f == null || !mine(r, str(f.get("sid")))) return fail("Student not found");
        String sid = str(f.get("sid")), ses = str(f.get("sessionCode")), cat = str(f.get("categoryId")), gw = str(f.get("paymentGateway")).toLowerCase();
        if (!gw.contains("payumoney") && !gw.contains("billdesk")) return fail("Unknown payment gateway");
        Map<String, Object> c = null;
        for (Object o : due(sid, ses)) if (cat.equals(map(o).get("categoryId"))) c = cast(o);
        if (c == null || !Boolean.TRUE.equals(c.get("onlinePayment"))) return fail("Nothing of this category can be paid online");
        boolean monthly = !"1".equals(c.get("feesType"));
        Set<Object> dueMonths = new HashSet<>(), out = new HashSet<>();
        for (Map<String, Object> m : maps(c.get("dueMonthArray"))) dueMonths.add(m.get("monthId"));
        for (Map<String, Object> n : maps(f.get("nameArray"))) if (num(n.get("markOptional")) == 1) out.add(str(n.get("id")));
        List<Object> months = new ArrayList<>(), items = new ArrayList<>();
        for (Map<String, Object> m : maps(f.get("selectedMonth"))) months.add(str(m.get("monthId")));
        if (monthly && (months.isEmpty() || !dueMonths.containsAll(months))) return fail("Please choose months that are due");
        long amount = 0;
        for (Map<String, Object> n : maps(c.get("nameArray"))) {
            if (out.contains(str(n.get("id"))) && num(n.get("markOptional")) == 1) continue;
            long a = num(n.get("amount")) * (monthly ? months.size() : 1) + num(n.get("previousDue"));
            amount += a;
            items.add(obj("id", n.get("id"), "name", n.get("name"), "amount", str(a)));
        }
        if (amount != num(f.get("amount"))) return fail("The amount does not match the fees due");
        String txnid = "GVS" + System.currentTimeMillis() + Portal.RND.nextInt(1000), amt = str(amount);
        added("transactions").add(obj("txnid", txnid, "sid", sid, "sessionCode", ses, "categoryId", cat, "months", months,
                "items", items, "amount", amt, "gateway", f.get("paymentGateway"), "status", "pending"));
        Map<String, Object> st = find("students", "id", sid);
        String email = "parent" + sid + "@greenvalley.example", phone = str(st.get("std_contact")), product = str(c.get("categoryName"));
        if (gw.contains("billdesk")) {
            Map<String, Object> b = cast(fees().get("billdesk"));
            String msg = b.get("merchantId") + "|" + txnid + "|NA|" + amt + "|NA|NA|NA|INR|NA|R|" + b.get("securityId") + "|NA|NA|F|" + sid + "|" + cat
                    + "|" + ses + "|NA|NA|NA|NA|https://portal.example/api/public/api/billdesk-response";
            return ok(obj("data", obj("pgDetails", obj("msg", msg + "|" + hash("SHA-256", msg + "|" + b.get("checksumKey")).toUpperCase(), "email", email, "phone", phone))));
        }
        Map<String, Object> p = cast(fees().get("payu"));
        String first = str(st.get("std_name")).split(" ")[0];
        String hash = hash("SHA-512", p.get("merchantKey") + "|" + txnid + "|" + amt + "|" + product + "|" + first + "|" + email + "|" + sid + "|" + cat + "|" + ses + "|||||||" + p.get("salt"));
        return ok(obj("data", obj("pgDetails", obj("txnid", txnid, "phone", phone, "productinfo", product, "firstname", first, "email", email,
                "surl", "https://portal.example/api/public/api/payu-success", "furl", "https://portal.example/api/public/api/payu-failure",
                "udf1", sid, "udf2", cat, "udf3", ses, "udf4", "", "udf5", "", "merchantKey", p.get("merchantKey"), "merchantId", p.get("merchantId"), "hash", hash))));
    }

    /** {form_data{status, gatewayResponse{txnid, mode, bank_ref_num}, feesResponse{...}}}: settles the pending transaction into a receipt. */
    static Object payuPayment(Portal.Req r) {
        Map<String, Object> f = cast(r.json.get("form_data")), g = f == null ? null : cast(f.get("gatewayResponse")), t = null;
        for (Map<String, Object> x : maps(fees().get("transactions"))) if (g != null && str(g.get("txnid")).equals(x.get("txnid"))) t = x;
        if (t == null || !mine(r, str(t.get("sid")))) return fail("Unknown transaction");
        if (!"pending".equals(t.get("status"))) return fail("This transaction is already settled");
        if (!"true".equals(str(f.get("status")))) {
            t.put("status", "failed");
            return fail("Payment failed");
        }
        String sid = str(t.get("sid")), ses = str(t.get("sessionCode")), cat = str(t.get("categoryId"));
        Map<String, Object> a = account(sid, ses), amount = new LinkedHashMap<>();
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> m : maps(fees().get("months"))) if (((List<?>) t.get("months")).contains(m.get("monthId"))) names.add(m.get("monthName"));
        paid(a, "paidMonths", cat).addAll(cast(t.get("months")));
        for (Map<String, Object> i : maps(t.get("items"))) {
            if (names.isEmpty()) paid(a, "paidItems", cat).add(i.get("id"));
            map(a.get("previousDue")).remove(i.get("id"));
            amount.put(str(i.get("name")), i.get("amount"));
        }
        amount.put("Total", t.get("amount"));
        long n = 0;
        for (Map<String, Object> rc : maps(fees().get("receipts"))) n = Math.max(n, num(rc.get("receiptId")));
        String no = String.format("GVS/R/%04d", maps(fees().get("receipts")).size() + 1);
        added("receipts").add(obj("receiptId", str(n + 1), "receiptNo", no, "sid", sid, "sessionCode", ses, "categoryId", cat,
                "date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()), "forMonth", String.join(", ", strs(names)),
                "paymentMode", "Online", "paymentRemarks", t.get("gateway") + " " + g.get("mode") + " " + g.get("bank_ref_num"), "amount", amount));
        t.put("status", "paid");
        t.put("receiptNo", no);
        return ok(obj("data", "Payment received. Receipt " + no));
    }

    /** Records host, query schoolCode, sid, sessionCode, token: receipts grouped by category with item totals. */
    static Object history(Portal.Req r) {
        String sid = str(r.query.get("sid")), ses = str(r.query.get("sessionCode"));
        if (!mine(r, sid)) return obj("status", false, "errmsg", "Student not found");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : maps(fees().get("categories"))) {
            List<Object> arr = new ArrayList<>();
            Map<String, Long> grand = new LinkedHashMap<>();
            for (Map<String, Object> rc : receipts(sid, ses, str(c.get("categoryId")))) {
                for (Map.Entry<String, Object> e : map(rc.get("amount")).entrySet()) grand.merge(e.getKey(), num(e.getValue()), Long::sum);
                arr.add(obj("receiptId", rc.get("receiptId"), "receiptNo", rc.get("receiptNo"), "receiptDate", obj("date", rc.get("date")),
                        "forMonth", rc.get("forMonth"), "paymentMode", rc.get("paymentMode"), "paymentRemarks", rc.get("paymentRemarks"), "amount", rc.get("amount")));
            }
            if (arr.isEmpty()) continue;
            Map<String, Object> totals = new LinkedHashMap<>();
            for (Map.Entry<String, Long> e : grand.entrySet()) if (!"Total".equals(e.getKey())) totals.put(e.getKey(), str(e.getValue()));
            totals.put("Total", str(grand.get("Total")));
            out.add(obj("categoryName", c.get("categoryName"), "totalCategoryAmount", str(grand.get("Total")), "categoryGrandTotal", totals, "receiptArray", arr));
        }
        return obj("status", true, "data", obj("feesHistoryArray", out));
    }

    /** {schoolCode, receiptId, sessionCode}: renders the receipt as a PDF and answers its address. */
    static Object receiptPdf(Portal.Req r) throws Exception {
        Map<String, Object> rc = null;
        for (Map<String, Object> x : maps(fees().get("receipts"))) if (r.str("receiptId").equals(x.get("receiptId"))) rc = x;
        if (rc == null || !mine(r, str(rc.get("sid")))) return fail("Receipt not found");
        Map<String, Object> st = find("students", "id", rc.get("sid")), c = category(rc.get("categoryId"));
        List<String> lines = new ArrayList<>();
        lines.add(str(school().get("name")) + " - Fee receipt " + rc.get("receiptNo"));
        lines.add("Student: " + st.get("std_name") + ", class " + st.get("class") + "-" + st.get("section") + ", roll " + st.get("std_roll"));
        lines.add("Date: " + str(rc.get("date")).substring(0, 10) + "   Category: " + c.get("categoryName") + "   For: " + rc.get("forMonth"));
        lines.add("Paid by: " + rc.get("paymentMode") + " " + rc.get("paymentRemarks"));
        for (Map.Entry<String, Object> e : map(rc.get("amount")).entrySet()) lines.add(e.getKey() + ": Rs. " + e.getValue());
        return ok(obj("filePath", Leave.save("uploads/receipts/" + str(rc.get("receiptNo")).replace('/', '_') + ".pdf", pdf(lines))));
    }

    /** A one-page PDF with these lines of text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 16 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[()\\\\]", "")).append(") '");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- helpers ----

    /** The caller is the student (or parent) of this student id. */
    static boolean mine(Portal.Req r, String sid) {
        return "student".equals(r.account.get("type")) && sid.equals(str(r.account.get("ref")));
    }

    /** The student's fee account for the session; a student without one owes everything. */
    static Map<String, Object> account(String sid, String ses) {
        for (Map<String, Object> a : maps(fees().get("accounts"))) if (sid.equals(a.get("sid")) && ses.equals(a.get("sessionCode"))) return a;
        Map<String, Object> a = obj("sid", sid, "sessionCode", ses, "paidMonths", new LinkedHashMap<>(), "paidItems", new LinkedHashMap<>(), "previousDue", new LinkedHashMap<>());
        added("accounts").add(a);
        return a;
    }

    /** The month ids ("paidMonths") or item ids ("paidItems") paid in this category. */
    static List<Object> paid(Map<String, Object> a, String key, String cat) {
        return cast(map(a.get(key)).computeIfAbsent(cat, k -> new ArrayList<>()));
    }

    static List<Map<String, Object>> receipts(String sid, String ses, String cat) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rc : maps(fees().get("receipts"))) if (sid.equals(rc.get("sid")) && ses.equals(rc.get("sessionCode")) && cat.equals(rc.get("categoryId"))) out.add(rc);
        return out;
    }

    static Map<String, Object> category(Object id) {
        for (Map<String, Object> m : maps(fees().get("categories"))) if (str(id).equals(m.get("categoryId"))) return m;
        return null;
    }

    static Map<String, Object> fees() {
        return Portal.map("fees");
    }

    /** A list of the fees store, to add to. */
    static List<Object> added(String key) {
        return cast(fees().get(key));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object list) {
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    static List<String> strs(List<Object> l) {
        List<String> out = new ArrayList<>();
        for (Object o : l) out.add(str(o));
        return out;
    }

    static long num(Object o) {
        String s = str(o).trim();
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    static String hash(String algorithm, String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", b));
        return s.toString();
    }

    private Fees() {
    }
}
