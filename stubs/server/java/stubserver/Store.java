// Stand-in for the app's backend server: the in-memory data (seeded from seed.json) and every endpoint.
// Replies are the positional JSON rows the app's parsers read (see shared notes, protocol.md).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {

    final JsonObject data;
    /** Stored file bytes by stored name (a document's "file"). */
    final Map<String, byte[]> files = new HashMap<>();
    /** Session id to user id. Several sessions per user are allowed; sessions never expire. */
    private final Map<String, Integer> sessions = new HashMap<>();

    Store(File seed) throws IOException {
        try (Reader in = new FileReader(seed, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        long today = midnight(Instant.now().getEpochSecond());
        for (JsonElement e : list("itineraries")) {
            JsonObject it = e.getAsJsonObject();
            long start = it.has("day") ? LocalDate.now().plusDays(i(it, "day")).atStartOfDay(ZoneId.systemDefault())
                    .toEpochSecond() : 0;
            it.addProperty("startTime", start);
            it.remove("day");
            for (JsonElement id : it.getAsJsonArray("contracts")) {
                JsonObject c = contract(id.getAsInt());
                long base = start == 0 ? today : start;
                c.addProperty("timeFrom", base + Math.round(d(c, "fromHour") * 3600));
                c.addProperty("timeTo", base + Math.round(d(c, "toHour") * 3600));
                c.addProperty("plannedTime", c.has("plannedHour") ? base + Math.round(d(c, "plannedHour") * 3600) : 0);
                c.remove("fromHour");
                c.remove("toHour");
                c.remove("plannedHour");
            }
        }
        for (JsonElement e : list("documents")) {
            JsonObject doc = e.getAsJsonObject();
            if (doc.has("content")) {
                files.put("seed_" + i(doc, "id"), s(doc, "content").getBytes(StandardCharsets.UTF_8));
                doc.addProperty("file", "seed_" + i(doc, "id"));
                doc.remove("content");
            }
        }
    }

    /** Routes a request; returns a JsonElement (200 JSON), a String (200 text) or a Reply. */
    Object dispatch(StubServer.Req r) {
        if (r.path.equals("/cbk")) return streetView(r);
        if (!r.path.startsWith("/cnt/")) return new StubServer.Reply(404, null, new byte[0]);
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        for (String sid : r.sids) {
            if (r.user == null && sessions.containsKey(sid)) r.user = byId(list("users"), sessions.get(sid));
        }
        switch (name) {
            case "login":
                return login(r);
            case "logout":
                return logout(r);
            case "pushNotification":
                return pushNotification(r);
            case "androidError":
                return androidError(r);
        }
        if (r.user == null) return new StubServer.Reply(401, null, new byte[0]);
        switch (name) {
            case "agreeConditions": r.user.addProperty("condition", ""); return new JsonArray();
            case "getFormatterConstants": return formatterConstants(r);
            case "itineraryList": return itineraryList(r);
            case "itineraryDetail": return itineraryDetail(r);
            case "editItinerary": itinerary(r.pi("ai")).addProperty("status", r.pi("ak")); return new JsonArray();
            case "changeConstractDate": return changeContractDate(r);
            case "assignContractToRide":
                contract(r.pi("it_c_a")).addProperty("onRide", r.pi("as"));
                return new JsonArray();
            case "editItineraryContract": return editContract(r);
            case "getLastInfo": return array(contract(r.pi("abd")), "history");
            case "getOperationList": return operationList(r);
            case "getSignNote": return signNote(r);
            case "getSparePartList": return sparePartList(r);
            case "getSparePartFlagList": return list("flags");
            case "editContractSparePart": return editContractSparePart(r);
            case "deleteConstractSparePart": return deleteContractSparePart(r);
            case "orderSpareParts": return orderSpareParts(r);
            case "whoHasSparePart": return whoHasSparePart(r);
            case "getUserList": return userList(r);
            case "createTransaction": return createTransaction(r);
            case "setTransferStatus": return setTransferStatus(r);
            case "getFileList": return fileList(r);
            case "saveDocument": return saveDocument(r);
            case "uploadFile": return uploadFile(r);
            case "getListOfUnsynchronizedFiles": return unsynchronizedFiles(r);
            case "setDocStatusAction":
                byId(list("documents"), r.pi("d_a")).addProperty("status", r.pi("ak"));
                return new JsonArray();
            case "download": return download(r);
            default: return new StubServer.Reply(404, null, new byte[0]);
        }
    }

    // ---- login, session, users ----

    private Object login(StubServer.Req r) {
        JsonObject u = null;
        for (JsonElement e : list("users")) {
            JsonObject x = e.getAsJsonObject();
            if (s(x, "nick").equals(r.p("ac")) && s(x, "password").equals(r.p("ad"))) u = x;
        }
        if (u == null) return new StubServer.Reply(401, null, new byte[0]);
        // A presented id is kept.
        String sid = r.sids.isEmpty() ? UUID.randomUUID().toString().replace("-", "").substring(0, 26) : r.sids.get(0);
        sessions.put(sid, i(u, "id"));
        r.setCookie = sid;
        if (r.p("ae") != null && !r.p("ae").isEmpty()) u.addProperty("token", r.p("ae"));

        JsonObject group = byId(list("groups"), i(u, "group"));
        JsonObject it = itinerary(r.pi("ai"));
        int allowed = it != null && i(it, "user") == i(u, "id") && i(it, "status") != 0 ? 1 : 0;
        JsonArray f = list("formats");
        JsonArray other = arr(f.get(0), f.get(1), f.get(2), f.get(3), allowed, 0, s(group, "email"),
                i(u, "permission"), list("statuses"), s(u, "name"));
        return arr(i(data, "protocol"), i(data, "minAppVersion"), "", i(group, "id"), s(group, "name"),
                s(u, "condition"), 0, 0, 0, 0, other);
    }

    private Object logout(StubServer.Req r) {
        for (String sid : r.sids) sessions.remove(sid);
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (r.p("ae") != null && !r.p("ae").isEmpty() && s(u, "token").equals(r.p("ae"))) u.addProperty("token", "");
        }
        return new JsonArray();
    }

    /** Replaces the old token (af) by the new one (ae); without a match, sets it on the session's user. */
    private Object pushNotification(StubServer.Req r) {
        JsonObject target = r.user;
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (r.p("af") != null && !r.p("af").isEmpty() && s(u, "token").equals(r.p("af"))) target = u;
        }
        if (target != null) target.addProperty("token", r.p("ae") == null ? "" : r.p("ae"));
        return new JsonArray();
    }

    private Object androidError(StubServer.Req r) {
        JsonObject report = new JsonObject();
        for (String[] kv : r.params) report.addProperty(kv[0], kv[1]);
        list("errors").add(report);
        return new StubServer.Reply(202, null, new byte[0]);
    }

    private Object userList(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (i(u, "group") == i(r.user, "group") && u != r.user) out.add(arr(i(u, "id"), s(u, "name")));
        }
        return out;
    }

    private Object signNote(StubServer.Req r) {
        JsonObject out = new JsonObject();
        out.addProperty("note", s(byId(list("groups"), i(r.user, "group")), "signNote"));
        return out;
    }

    // ---- itineraries and contracts ----

    private Object formatterConstants(StubServer.Req r) {
        JsonObject it = itinerary(r.pi("ai"));
        boolean valid = it != null && i(it, "user") == i(r.user, "id") && i(it, "status") != 0
                && it.getAsJsonArray("contracts").size() > 0;
        JsonArray f = list("formats");
        return arr(f.get(0), f.get(1), f.get(2), f.get(3), valid ? 1 : 0);
    }

    private Object itineraryList(StubServer.Req r) {
        List<JsonObject> its = new ArrayList<>();
        for (JsonObject it : itinerariesOf(r.user)) {
            if (r.pi("ai") == 0 || i(it, "id") == r.pi("ai")) its.add(it);
        }
        its.sort((a, b) -> Long.compare(l(a, "startTime"), l(b, "startTime")));
        JsonArray out = new JsonArray();
        for (JsonObject it : its) {
            JsonArray rows = new JsonArray();
            for (JsonElement id : it.getAsJsonArray("contracts")) {
                JsonObject c = contract(id.getAsInt());
                int st = i(c, "status");
                if (r.pi("ar") == 1 && (st == 4 || st == 7)) continue;
                if (r.pi("aw") == 1 && (st == 9 || st == 12)) continue;
                rows.add(contractRow(c));
            }
            out.add(arr(i(it, "id"), l(it, "startTime"), i(it, "duration"), i(it, "distance"), rows,
                    d(it, "branchLat"), d(it, "branchLng"), i(it, "status"), s(it, "title")));
        }
        return out;
    }

    /** Straight route segments: [0, whole route], then per contract [id, previous point to the contract]. */
    private Object itineraryDetail(StubServer.Req r) {
        JsonObject it = itinerary(r.pi("ai"));
        JsonArray whole = new JsonArray();
        JsonArray rows = new JsonArray();
        if (it == null) return rows;
        JsonArray prev = arr(d(it, "branchLng"), d(it, "branchLat"));
        whole.add(prev);
        for (JsonElement id : it.getAsJsonArray("contracts")) {
            JsonObject c = contract(id.getAsInt());
            JsonArray point = arr(d(c, "lng"), d(c, "lat"));
            rows.add(arr(i(c, "id"), arr(prev, point).toString()));
            whole.add(point);
            prev = point;
        }
        JsonArray out = arr(arr(0, whole.toString()));
        out.addAll(rows);
        return out;
    }

    /**
     * Sets the planned time and moves the contract: time 0 into the user's unassigned itinerary, else into
     * the user's itinerary of that local day, if there is one; at index ao when given.
     */
    private Object changeContractDate(StubServer.Req r) {
        int id = r.pi("it_c_a");
        long time = r.pl("it_c_ac");
        contract(id).addProperty("plannedTime", time);
        JsonObject from = null;
        JsonObject to = null;
        for (JsonObject it : itinerariesOf(r.user)) {
            if (it.getAsJsonArray("contracts").contains(new JsonPrimitive(id))) from = it;
            long start = l(it, "startTime");
            if (time == 0 ? start == 0 : start != 0 && start == midnight(time)) to = it;
        }
        if (to == null) to = from;
        if (to == null || (to == from && r.p("ao") == null)) return new JsonArray();
        if (from != null) from.getAsJsonArray("contracts").remove(new JsonPrimitive(id));
        JsonArray ids = to.getAsJsonArray("contracts");
        int at = r.p("ao") == null ? ids.size() : Math.max(0, Math.min(r.pi("ao"), ids.size()));
        JsonArray moved = new JsonArray();
        for (int k = 0; k <= ids.size(); k++) {
            if (k == at) moved.add(id);
            if (k < ids.size()) moved.add(ids.get(k));
        }
        to.add("contracts", moved);
        return new JsonArray();
    }

    /** Saves the serving screen: status or raw substatus id, comment, planned time, bar code, location, operations. */
    private Object editContract(StubServer.Req r) {
        JsonObject c = contract(r.pi("it_c_a"));
        if (r.p("it_c_g") != null) {
            int raw = r.pi("it_c_g");
            int parent = -1;
            for (JsonElement e : list("statuses")) {
                JsonArray st = e.getAsJsonArray();
                if (raw < 1000 && st.get(0).getAsInt() == raw) parent = raw;
                if (st.size() > 2) {
                    for (JsonElement sub : st.get(2).getAsJsonArray()) {
                        if (sub.getAsJsonArray().get(0).getAsInt() == raw) parent = st.get(0).getAsInt();
                    }
                }
            }
            if (parent < 0) return arr(arr("Unknown status " + raw));
            c.addProperty("status", parent);
            c.addProperty("subStatus", raw >= 1000 ? raw - 1000 : 0);
        }
        if (r.p("it_c_aj") != null) c.addProperty("techComment", r.p("it_c_aj").trim());
        if (r.p("it_c_ac") != null) c.addProperty("plannedTime", r.pl("it_c_ac"));
        if (r.p("it_c_av") != null) c.addProperty("barCode", r.p("it_c_av").trim());
        if (r.p("it_c_ay") != null) c.add("location", arr(r.pd("it_c_ay"), r.pd("it_c_az")));
        List<String> ids = r.all("it_c_p[]");
        List<String> quantities = r.all("it_c_af[]");
        if (!ids.isEmpty()) {
            JsonObject ops = new JsonObject();
            for (int k = 0; k < ids.size() && k < quantities.size(); k++) {
                double q = Double.parseDouble(quantities.get(k));
                if (!ids.get(k).equals("0") && q > 0) ops.addProperty(ids.get(k), q);
            }
            c.add("ops", ops);
        }
        return arr(new JsonArray());
    }

    /** The whole operation catalogue with this contract's quantities (0 where it has none). */
    private Object operationList(StubServer.Req r) {
        JsonObject ops = object(contract(r.pi("it_c_a")), "ops");
        JsonArray out = new JsonArray();
        for (JsonElement e : list("operations")) {
            JsonObject op = e.getAsJsonObject();
            String id = String.valueOf(i(op, "id"));
            out.add(operationRow(op, ops.has(id) ? ops.get(id).getAsDouble() : 0));
        }
        return out;
    }

    // ---- spare parts ----

    /**
     * Without at: the whole catalogue with the central stock. at=0: the central warehouse. at=1: the user's
     * storage: type 1 in stock, type 2 ordered (on the way), type 3 incoming transfers to confirm; with it_c_a
     * also the parts assigned to that contract that the user no longer holds.
     */
    private Object sparePartList(StubServer.Req r) {
        JsonArray out = new JsonArray();
        JsonObject central = object(data, "centralStock");
        if (r.p("at") == null || r.pi("at") == 0) {
            for (JsonElement e : list("spareParts")) {
                JsonObject sp = e.getAsJsonObject();
                String id = String.valueOf(i(sp, "id"));
                if (r.p("at") != null && !central.has(id)) continue;
                out.add(partRow(sp, central.has(id) ? central.get(id).getAsDouble() : 0, 1, 0));
            }
            return out;
        }
        JsonArray own = ownStorage(r.user);
        if (r.p("it_c_a") != null) {
            Set<String> listed = new HashSet<>(stockOf(i(r.user, "id")).keySet());
            for (JsonElement e : array(contract(r.pi("it_c_a")), "parts")) {
                int part = i(e.getAsJsonObject(), "part");
                if (listed.add(String.valueOf(part))) own.add(partRow(part(part), 0, 1, 0));
            }
        }
        return own;
    }

    private JsonArray ownStorage(JsonObject user) {
        int uid = i(user, "id");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : stockOf(uid).entrySet()) {
            out.add(partRow(part(Integer.parseInt(e.getKey())), e.getValue().getAsDouble(), 1, 0));
        }
        for (JsonElement e : list("orders")) {
            if (i(e.getAsJsonObject(), "user") != uid) continue;
            for (JsonElement item : e.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject x = item.getAsJsonObject();
                out.add(partRow(part(i(x, "part")), d(x, "quantity"), 2, 0));
            }
        }
        for (JsonElement e : list("transfers")) {
            JsonObject t = e.getAsJsonObject();
            if (i(t, "to") != uid || i(t, "status") != 1) continue;
            for (JsonElement item : t.getAsJsonArray("items")) {
                JsonObject x = item.getAsJsonObject();
                out.add(partRow(part(i(x, "part")), d(x, "quantity"), 3, i(t, "id")));
            }
        }
        return out;
    }

    /** Creates (it_c_q=0) or changes an assignment; the stock changes by the quantity difference. */
    private Object editContractSparePart(StubServer.Req r) {
        JsonObject c = contract(r.pi("it_c_a"));
        JsonObject a = r.pi("it_c_q") == 0 ? null : byId(array(c, "parts"), r.pi("it_c_q"));
        double old = 0;
        if (a == null) {
            a = new JsonObject();
            a.addProperty("id", nextId());
            a.addProperty("part", r.pi("it_a"));
            array(c, "parts").add(a);
        } else {
            old = d(a, "quantity");
        }
        double q = r.pd("it_c_ak");
        a.addProperty("quantity", q);
        a.addProperty("description", r.p("an") == null ? "" : r.p("an"));
        a.addProperty("gpsUnitId", r.pi("it_c_an"));
        a.addProperty("flag", r.pi("it_c_bi"));
        addStock(i(r.user, "id"), i(a, "part"), old - q);
        return arr(new JsonArray(), i(a, "id"));
    }

    /** Removes the assignment and gives its quantity back to the user's stock. */
    private Object deleteContractSparePart(StubServer.Req r) {
        for (JsonElement e : list("contracts")) {
            JsonArray parts = array(e.getAsJsonObject(), "parts");
            JsonObject a = byId(parts, r.pi("it_c_q"));
            if (a != null) {
                parts.remove(a);
                addStock(i(r.user, "id"), i(a, "part"), d(a, "quantity"));
            }
        }
        return new JsonArray();
    }

    /** Stores the order (its items then show as type 2 in the user's storage); answers the user's storage. */
    private Object orderSpareParts(StubServer.Req r) {
        List<String> ids = r.all("it_a[]");
        List<String> quantities = r.all("it_c_ak[]");
        List<String> notes = r.all("an[]");
        JsonArray items = new JsonArray();
        for (int k = 0; k < ids.size(); k++) {
            JsonObject item = new JsonObject();
            item.addProperty("part", Integer.parseInt(ids.get(k)));
            item.addProperty("quantity", k < quantities.size() ? Double.parseDouble(quantities.get(k)) : 0);
            item.addProperty("description", k < notes.size() ? notes.get(k) : "");
            items.add(item);
        }
        JsonObject order = new JsonObject();
        order.addProperty("id", nextId());
        order.addProperty("user", i(r.user, "id"));
        order.addProperty("contract", r.pi("it_c_a"));
        order.add("items", items);
        list("orders").add(order);
        return ownStorage(r.user);
    }

    /** Other users holding any of the parts it_a[]: [name, phone, [[partName, quantity]...]]. */
    private Object whoHasSparePart(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u == r.user) continue;
            JsonObject stock = stockOf(i(u, "id"));
            JsonArray held = new JsonArray();
            for (String id : r.all("it_a[]")) {
                if (stock.has(id) && stock.get(id).getAsDouble() > 0) {
                    held.add(arr(s(part(Integer.parseInt(id)), "name"), (int) stock.get(id).getAsDouble()));
                }
            }
            if (held.size() > 0) out.add(arr(s(u, "name"), s(u, "phone"), held));
        }
        return out;
    }

    /** Takes it_a[] = "partId;quantity" from the sender's stock into a pending transfer (status 1) to av. */
    private Object createTransaction(StubServer.Req r) {
        if (byId(list("users"), r.pi("av")) == null) return arr("Unknown user");
        int uid = i(r.user, "id");
        JsonObject stock = stockOf(uid);
        JsonArray items = new JsonArray();
        for (String v : r.all("it_a[]")) {
            String[] x = v.split(";");
            String id = String.valueOf((int) Double.parseDouble(x[0]));
            double q = Double.parseDouble(x[1]);
            if (!stock.has(id) || stock.get(id).getAsDouble() < q) {
                return arr("Not enough " + s(part(Integer.parseInt(id)), "name") + " in stock");
            }
            JsonObject item = new JsonObject();
            item.addProperty("part", Integer.parseInt(id));
            item.addProperty("quantity", q);
            items.add(item);
        }
        for (JsonElement e : items) addStock(uid, i(e.getAsJsonObject(), "part"), -d(e.getAsJsonObject(), "quantity"));
        JsonObject t = new JsonObject();
        t.addProperty("id", nextId());
        t.addProperty("from", uid);
        t.addProperty("to", r.pi("av"));
        t.addProperty("status", 1);
        t.add("items", items);
        list("transfers").add(t);
        return new JsonArray();
    }

    /** ak=2 confirms (the receiver gets the parts), ak=3 declines (they go back to the sender). */
    private Object setTransferStatus(StubServer.Req r) {
        JsonObject t = byId(list("transfers"), r.pi("au"));
        if (t != null && i(t, "status") == 1 && (r.pi("ak") == 2 || r.pi("ak") == 3)) {
            int owner = r.pi("ak") == 2 ? i(t, "to") : i(t, "from");
            for (JsonElement e : t.getAsJsonArray("items")) {
                addStock(owner, i(e.getAsJsonObject(), "part"), d(e.getAsJsonObject(), "quantity"));
            }
            t.addProperty("status", r.pi("ak"));
        }
        return new JsonArray();
    }

    // ---- documents and files ----

    private Object fileList(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("documents")) {
            JsonObject doc = e.getAsJsonObject();
            if (i(doc, "contract") != r.pi("it_c_a")) continue;
            out.add(arr(i(doc, "id"), s(doc, "name"), s(doc, "mime"), l(doc, "time"), i(doc, "status"), s(doc, "ext")));
        }
        return out;
    }

    /** With d_d "storedName;name": a signature on the server (status 0); else a file waiting for upload (status 1). */
    private Object saveDocument(StubServer.Req r) {
        JsonObject c = contract(r.pi("d_c"));
        if (c == null) return arr("Unknown contract");
        JsonObject doc = new JsonObject();
        doc.addProperty("id", nextId());
        doc.addProperty("contract", i(c, "id"));
        doc.addProperty("user", i(r.user, "id"));
        doc.addProperty("time", Instant.now().getEpochSecond());
        doc.addProperty("type", r.pi("d_e"));
        doc.addProperty("description", r.p("d_f") == null ? "" : r.p("d_f"));
        if (r.p("d_d") != null) {
            String[] x = r.p("d_d").split(";", 2);
            doc.addProperty("file", x[0]);
            doc.addProperty("name", x.length > 1 ? x[1] : x[0]);
            doc.addProperty("mime", "image/png");
            doc.addProperty("ext", "png");
            doc.addProperty("status", 0);
            c.addProperty("hasSignature", 1);
        } else {
            doc.addProperty("file", "");
            doc.addProperty("name", r.p("al") == null ? "" : r.p("al"));
            doc.addProperty("mime", r.p("ap") == null ? "" : r.p("ap"));
            doc.addProperty("ext", r.p("aq") == null ? "" : r.p("aq"));
            doc.addProperty("status", 1);
        }
        c.addProperty("hasFiles", 1);
        list("documents").add(doc);
        return new JsonArray();
    }

    /** The user's documents waiting for upload: [id, "_FILE_..." fragment of the name without extension]. */
    private Object unsynchronizedFiles(StubServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("documents")) {
            JsonObject doc = e.getAsJsonObject();
            if (i(doc, "user") != i(r.user, "id") || i(doc, "status") != 1) continue;
            String name = s(doc, "name");
            String fragment = name.contains("_FILE_") ? name.substring(name.lastIndexOf("_FILE_")) : name;
            if (fragment.lastIndexOf('.') > 0) fragment = fragment.substring(0, fragment.lastIndexOf('.'));
            out.add(arr(i(doc, "id"), fragment));
        }
        return out;
    }

    /** With d_a: the bytes of that document, answer "OK". Without: stored under a new name, answer ["name"]. */
    private Object uploadFile(StubServer.Req r) {
        if (r.fileBytes == null) return "ERROR";
        if (r.p("d_a") != null) {
            JsonObject doc = byId(list("documents"), r.pi("d_a"));
            if (doc == null) return "ERROR";
            String stored = "doc" + i(doc, "id") + "_" + r.fileName;
            files.put(stored, r.fileBytes);
            doc.addProperty("file", stored);
            doc.addProperty("status", 0);
            doc.addProperty("time", Instant.now().getEpochSecond());
            return "OK";
        }
        String stored = "up" + nextId() + "_" + r.fileName;
        files.put(stored, r.fileBytes);
        return arr(stored);
    }

    private Object download(StubServer.Req r) {
        JsonObject doc = byId(list("documents"), r.pi("id"));
        byte[] bytes = doc == null ? null : files.get(s(doc, "file"));
        if (bytes == null) return new StubServer.Reply(404, null, new byte[0]);
        return new StubServer.Reply(200, s(doc, "mime").isEmpty() ? "application/octet-stream" : s(doc, "mime"), bytes);
    }

    // ---- Street View lookup (maps.google.com/cbk) ----

    /** The nearest seeded panorama within radius metres of ll, or {}. */
    private Object streetView(StubServer.Req r) {
        JsonObject out = new JsonObject();
        if (r.p("ll") == null) return out;
        String[] ll = r.p("ll").split(",");
        double lat = Double.parseDouble(ll[0]);
        double lng = Double.parseDouble(ll[1]);
        double best = r.p("radius") == null ? 60 : r.pd("radius");
        JsonObject pano = null;
        // Only the seeded "panoramas" entries are searched, unlike the public Street View service,
        // which answers from its own imagery. Each one at or within the current best distance
        // replaces the last, so the nearest within the radius (60 m when none is given) wins.
        // Distance is measured flat, at 111320 m per degree, with longitude scaled by
        // cos(latitude).
        for (JsonElement e : list("panoramas")) {
            JsonObject p = e.getAsJsonObject();
            double dy = (d(p, "lat") - lat) * 111320;
            double dx = (d(p, "lng") - lng) * 111320 * Math.cos(Math.toRadians(lat));
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist <= best) {
                best = dist;
                pano = p;
            }
        }
        if (pano == null) return out;
        JsonObject location = new JsonObject();
        location.addProperty("panoId", s(pano, "panoId"));
        location.addProperty("lat", s(pano, "lat"));
        location.addProperty("lng", s(pano, "lng"));
        location.addProperty("description", s(pano, "description"));
        JsonObject projection = new JsonObject();
        projection.addProperty("projection_type", "spherical");
        projection.addProperty("pano_yaw", s(pano, "yaw"));
        JsonObject link = new JsonObject();
        link.addProperty("yawDeg", s(pano, "yaw"));
        link.addProperty("panoId", s(pano, "panoId"));
        out.add("Location", location);
        out.add("Projection", projection);
        out.add("Links", arr(link));
        return out;
    }

    // ---- rows ----

    /** The 39-element contract row of the itinerary list. */
    private JsonArray contractRow(JsonObject c) {
        JsonArray ops = new JsonArray();
        for (Map.Entry<String, JsonElement> e : object(c, "ops").entrySet()) {
            ops.add(operationRow(byId(list("operations"), Integer.parseInt(e.getKey())), e.getValue().getAsDouble()));
        }
        JsonArray parts = new JsonArray();
        for (JsonElement e : array(c, "parts")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject sp = part(i(a, "part"));
            parts.add(arr(i(a, "part"), s(sp, "name"), d(a, "quantity"), i(a, "id"), s(a, "description"),
                    i(a, "gpsUnitId"), s(sp, "code"), s(sp, "externalId"), i(a, "flag")));
        }
        return arr(i(c, "id"), d(c, "lat"), d(c, "lng"), s(c, "address"), l(c, "timeFrom"), l(c, "timeTo"),
                s(c, "contract"), s(c, "phone"), s(c, "note"), 0, 0, i(c, "status"), i(c, "hasSignature"),
                i(c, "hasFiles"), s(c, "name"), s(c, "placeId"), s(c, "dispatcherNote"), s(c, "materialId"),
                s(c, "serialNumber"), s(c, "nextInfo"), s(c, "comment"), s(c, "responsibleName"),
                s(c, "responsibleContact"), ops, parts, i(c, "gpsUnitId"), l(c, "plannedTime"), s(c, "techComment"),
                s(c, "deviceType"), i(c, "priority"), s(c, "barCode"), s(c, "client"), i(c, "subStatus"),
                i(c, "onRide"), array(c, "customInfo"), i(c, "flag"), s(c, "serviceCase"), array(c, "phones"),
                s(c, "color"));
    }

    private static JsonArray operationRow(JsonObject op, double quantity) {
        return arr(i(op, "id"), s(op, "label"), quantity, s(op, "code"), d(op, "budget"), d(op, "reward"));
    }

    private static JsonArray partRow(JsonObject sp, double quantity, int type, int transferId) {
        return arr(i(sp, "id"), s(sp, "name"), quantity, s(sp, "code"), s(sp, "externalId"), type, transferId,
                s(sp, "comment"), i(sp, "flag"));
    }

    // ---- helpers ----

    private List<JsonObject> itinerariesOf(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("itineraries")) {
            JsonObject it = e.getAsJsonObject();
            if (i(it, "user") == i(user, "id") && i(it, "status") != 0) out.add(it);
        }
        return out;
    }

    private JsonObject stockOf(int uid) {
        return object(object(data, "stock"), String.valueOf(uid));
    }

    private void addStock(int uid, int part, double delta) {
        JsonObject stock = stockOf(uid);
        String id = String.valueOf(part);
        stock.addProperty(id, (stock.has(id) ? stock.get(id).getAsDouble() : 0) + delta);
    }

    private int nextId() {
        int id = i(data, "nextId");
        data.addProperty("nextId", id + 1);
        return id;
    }

    private JsonArray list(String key) {
        return array(data, key);
    }

    private JsonObject contract(int id) {
        return byId(list("contracts"), id);
    }

    private JsonObject itinerary(int id) {
        return byId(list("itineraries"), id);
    }

    private JsonObject part(int id) {
        return byId(list("spareParts"), id);
    }

    private static JsonObject byId(JsonArray a, int id) {
        for (JsonElement e : a) {
            if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The array under key, created empty when missing. */
    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The object under key, created empty when missing. */
    private static JsonObject object(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static long l(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static double d(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof JsonElement) {
                a.add((JsonElement) v);
            } else if (v instanceof Number) {
                a.add((Number) v);
            } else {
                a.add(String.valueOf(v));
            }
        }
        return a;
    }

    private static long midnight(long unixSeconds) {
        ZoneId zone = ZoneId.systemDefault();
        return Instant.ofEpochSecond(unixSeconds).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
    }
}
