// Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine
// (where Utils.base_url points) that takes the app's JSON posts and does the work in memory:
// accounts, login tokens, device tokens, prescriptions, their files, statuses and alerts.
// Start it with: mvn -q compile exec:java
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    public static final int PORT = 8089;
    private static final String BASE = "http://127.0.0.1:" + PORT + "/api/";
    private final Gson gson = new Gson();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> prescriptions = new ArrayList<>();
    private final List<JsonObject> alerts = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in listening at " + BASE);
    }

    /** Starts the server on PORT, serving until the process ends. */
    public static HttpServer start() throws IOException {
        BackendServer backend = new BackendServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/", backend::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        if (name.startsWith("files/")) {
            byte[] file = files.get(name);
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) exchange.getResponseBody().write(file);
            exchange.close();
            return;
        }
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(name, gson.fromJson(body, JsonObject.class));
        } catch (RuntimeException e) {
            answer = failure("Bad request: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    JsonObject answer(String endpoint, JsonObject in) {
        switch (endpoint) {
            case "registerUser":
                return registerUser(in);
            case "loginUser":
                return loginUser(in);
            case "forgetPassword":
                return find(users, "email", str(in, "email")) == null
                        ? failure("No account uses this email.")
                        : success("A reset link would be sent to " + str(in, "email") + "; this server sends no mail.");
            case "getUserDeviceToken": {
                if (find(users, "userId", str(in, "userId")) == null) return failure("No such user.");
                JsonObject out = success("Device tokens.");
                out.add("data", all(devices, "userId", str(in, "userId")));
                return out;
            }
        }
        JsonObject user = find(users, "userId", str(in, "userId"));
        if (user == null || !str(user, "loginToken").equals(str(in, "loginToken"))) {
            return failure("Your session has expired. Please log in again.");
        }
        switch (endpoint) {
            case "getPharmacists": {
                JsonArray list = new JsonArray();
                for (JsonObject u : users) {
                    if (str(u, "userType").equals("Pharmacist")) {
                        JsonObject p = new JsonObject();
                        p.addProperty("pharmacistId", str(u, "userId"));
                        p.addProperty("pharmacistName", str(u, "name"));
                        list.add(p);
                    }
                }
                JsonObject out = success("Pharmacists.");
                out.add("data", list);
                return out;
            }
            case "GetUserPrescriptions":
                return prescriptionList(all(prescriptions, "userId", str(user, "userId")));
            case "GetPharPrescriptions":
                return prescriptionList(all(prescriptions, "pharmacistId", str(user, "userId")));
            case "getPrescriptionsDetail": {
                JsonObject p = find(prescriptions, "prescriptionId", str(in, "prescriptionId"));
                if (p == null) return failure("No such prescription.");
                if (!str(p, "userId").equals(str(user, "userId")) && !str(p, "pharmacistId").equals(str(user, "userId"))) {
                    return failure("This prescription is not yours.");
                }
                JsonObject out = success("Prescription detail.");
                out.add("prescriptionDetail", p);
                return out;
            }
            case "addPrescription":
                return addPrescription(user, in);
            case "updatePrescriptionStatus": {
                JsonObject p = find(prescriptions, "prescriptionId", str(in, "prescriptionId"));
                if (p == null) return failure("No such prescription.");
                if (!str(p, "pharmacistId").equals(str(user, "userId"))) {
                    return failure("Only the prescription's pharmacist may change its status.");
                }
                if (str(in, "status").isEmpty()) return failure("Choose a status.");
                p.addProperty("status", str(in, "status"));
                JsonObject alert = new JsonObject();
                alert.addProperty("userId", str(p, "userId"));
                alert.addProperty("message", "Your prescription " + str(p, "prescriptionId") + " is now " + str(in, "status") + ".");
                alert.addProperty("date", now("yyyy-MM-dd HH:mm:ss"));
                alerts.add(0, alert);
                return success("Status updated to " + str(in, "status") + ".");
            }
            case "getAlerts": {
                JsonObject out = success("Alerts.");
                out.add("data", all(alerts, "userId", str(user, "userId")));
                return out;
            }
        }
        return failure("Unknown endpoint " + endpoint + ".");
    }

    private JsonObject registerUser(JsonObject in) {
        for (String field : new String[]{"name", "email", "password", "userType"}) {
            if (str(in, field).isEmpty()) return failure("The " + field + " is required.");
        }
        if (find(users, "email", str(in, "email")) != null) return failure("This email is already registered.");
        JsonObject user = new JsonObject();
        user.addProperty("userId", String.valueOf(users.size() + 1));
        for (String field : new String[]{"name", "email", "phoneNumber", "password", "dateOfBirth", "address", "userType"}) {
            user.addProperty(field, str(in, field));
        }
        user.addProperty("userImage", "");
        user.addProperty("loginToken", "");
        users.add(user);
        return success("Your account is created. You can log in now.");
    }

    private JsonObject loginUser(JsonObject in) {
        JsonObject user = find(users, "email", str(in, "email"));
        if (user == null || !str(user, "password").equals(str(in, "password"))) {
            return failure("Wrong email or password.");
        }
        user.addProperty("loginToken", UUID.randomUUID().toString());
        JsonObject device = null;
        for (JsonObject d : devices) {
            if (str(d, "userId").equals(str(user, "userId")) && str(d, "deviceToken").equals(str(in, "deviceToken"))) device = d;
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", String.valueOf(devices.size() + 1));
            devices.add(device);
        }
        device.addProperty("userId", str(user, "userId"));
        for (String field : new String[]{"deviceToken", "deviceType", "appversion", "timeZone"}) {
            device.addProperty(field, str(in, field));
        }
        device.addProperty("loginToken", str(user, "loginToken"));
        device.addProperty("tokenStatus", "1");
        device.addProperty("createdDate", now("yyyy-MM-dd HH:mm:ss"));
        JsonObject data = user.deepCopy();
        data.remove("password");
        JsonObject out = success("Welcome " + str(user, "name") + ".");
        out.add("data", data);
        return out;
    }

    private JsonObject addPrescription(JsonObject user, JsonObject in) {
        JsonObject pharmacist = find(users, "userId", str(in, "pharmacistId"));
        if (pharmacist == null || !str(pharmacist, "userType").equals("Pharmacist")) {
            return failure("Choose a pharmacist.");
        }
        if (str(in, "fullName").isEmpty()) return failure("The full name is required.");
        JsonObject p = new JsonObject();
        String id = String.valueOf(prescriptions.size() + 1);
        p.addProperty("prescriptionId", id);
        p.addProperty("userId", str(user, "userId"));
        p.addProperty("userName", str(user, "name"));
        p.addProperty("userImage", str(user, "userImage"));
        p.addProperty("pharmacistId", str(pharmacist, "userId"));
        p.addProperty("pharmacistName", str(pharmacist, "name"));
        p.addProperty("pharmacistImage", str(pharmacist, "userImage"));
        for (String field : new String[]{"fullName", "address", "dob", "phoneNumber", "mrn", "healthCard", "pickupTime", "extraInfo"}) {
            p.addProperty(field, str(in, field));
        }
        p.addProperty("status", "Pending");
        p.addProperty("date", now("yyyy-MM-dd"));
        JsonArray sent = in.has("files") ? in.getAsJsonArray("files") : new JsonArray();
        if (sent.size() > 3) return failure("At most three files may be attached.");
        for (int i = 0; i < 3; i++) {
            String url = "";
            if (i < sent.size()) {
                JsonObject f = sent.get(i).getAsJsonObject();
                String path = "files/" + id + "_" + (i + 1) + "_" + str(f, "name").replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(path, Base64.getDecoder().decode(str(f, "data")));
                url = BASE + path;
            }
            p.addProperty("file" + (i + 1), url);
        }
        prescriptions.add(p);
        return success("Your prescription is sent.");
    }

    private JsonObject prescriptionList(JsonArray found) {
        JsonArray list = new JsonArray();
        for (JsonElement e : found) {
            JsonObject row = new JsonObject();
            for (String field : new String[]{"prescriptionId", "userName", "userImage", "date", "status"}) {
                row.add(field, e.getAsJsonObject().get(field));
            }
            list.add(row);
        }
        JsonObject out = success("Prescriptions.");
        out.add("prescriptionList", list);
        return out;
    }

    private static JsonObject find(List<JsonObject> rows, String field, String value) {
        for (JsonObject row : rows) {
            if (str(row, field).equals(value)) return row;
        }
        return null;
    }

    private static JsonArray all(List<JsonObject> rows, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            if (str(row, field).equals(value)) out.add(row);
        }
        return out;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failure");
        o.addProperty("message", message);
        return o;
    }
}
