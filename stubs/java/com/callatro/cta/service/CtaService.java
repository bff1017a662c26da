/*
 * Stand-in for the CTA app's REST service, which cannot be had here. A small HTTP server on this
 * machine that keeps accounts, lines, agents, attendance and notifications in memory and answers the
 * calls the app makes from that data. It cannot send mail: where a call mails someone, the mail
 * (to, subject, body) is printed instead.
 */
package com.callatro.cta.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CtaService {
    /** Dates as the app sends them (CalendarLeader): month/day/year without padding. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy");

    enum State { PENDING, APPROVED, DEACTIVATED }

    static class User {
        int id;
        String name;
        String password;
        String email;
        int hitsId;
        int lineId;
        boolean admin;
        boolean temp;
        State state;
    }

    static class Agent {
        int id;
        String name;
        int hitsId;
        int lineId;
        boolean active;
    }

    /** An account request (isUser) or an agent added to a line, for the admins. */
    static class Notice {
        String userName;
        String lineName;
        int hitsId;
        boolean isUser;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, String> lines = new LinkedHashMap<>();
    final Map<Integer, Agent> agents = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    /** date -> (agent id -> attended) */
    final TreeMap<LocalDate, Map<Integer, Boolean>> attendance = new TreeMap<>();
    final SecureRandom random = new SecureRandom();
    final PrintStream mail;
    final HttpServer server;
    int nextId = 1;

    public CtaService(int port, String adminName, String adminPassword, String adminEmail, PrintStream mail)
            throws IOException {
        this.mail = mail;
        User admin = addUser(adminName, adminPassword, adminEmail, 0, 0);
        admin.admin = true;
        admin.state = State.APPROVED;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the stand-in at the port of the app's service_url setting.
     * Arguments: the admin's user name, password and email.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: CtaService ADMIN_NAME ADMIN_PASSWORD ADMIN_EMAIL");
            System.exit(2);
        }
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("name=\"service_url\">([^<]*)<").matcher(strings);
        if (!url.find()) {
            throw new IllegalStateException("no service_url in src/main/res/values/strings.xml");
        }
        int port = URI.create(url.group(1)).getPort();
        new CtaService(port, args[0], args[1], args[2], System.out);
        System.out.println("CTA service stand-in listening at " + url.group(1));
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            // Paths may come as "Name" or "Name?"; GET parameters as "?&a=1&b=2", POST bodies as JSON.
            String call = exchange.getRequestURI().getPath().substring(1);
            JSONObject in = query(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                in = body.trim().isEmpty() ? in : new JSONObject(body);
            }
            Object result;
            synchronized (this) {
                result = answer(call, in);
            }
            if (result == null) {
                status = 404;
                answer = result("Error").put("Error", "No such call: " + call).toString();
            } else {
                answer = result.toString();
            }
        } catch (JSONException e) {
            status = 400;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject query(String raw) throws JSONException {
        JSONObject in = new JSONObject();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    in.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return in;
    }

    Object answer(String call, JSONObject in) throws JSONException {
        switch (call) {
            case "Transportation/GetUser":
                return getUser(in.optString("userName"), in.optString("password"));
            case "Transportation/ChangePassword":
                return changePassword(in.optString("username"), in.optString("newPassword"), in.optString("newConfirmedPassword"));
            case "Transportation/ChangePasswordFromSettings":
                return changePasswordFromSettings(in.optInt("userId"), in.optString("oldPassword"), in.optString("newPassword"));
            case "Transportation/ForgotPassword":
                return forgotPassword(in.optString("userName"));
            case "Transportation/CreateAccount":
                return createAccount(in.optString("userName"), in.optString("password"), in.optString("email"),
                        in.optInt("hitsId"), in.optInt("lineId"));
            case "Notifications/GetNotifications":
                return notifications();
            case "Transportation/Approve":
                return approve(in.optInt("hitsId"), in.optBoolean("isApproved"));
            case "Line/GetAllLines":
                return allLines();
            case "Transportation/AddLine":
                return addLine(in.optString("lineName").trim());
            case "Agent/AssignUserToLine":
                return assignUserToLine(in.optString("AgentName").trim(), in.optInt("HitsId"), in.optInt("LineId"));
            case "Attendance/GetPercentage": {
                LocalDate date = date(in.optString("selectedDate"));
                return result(date == null ? "Error" : String.valueOf(percentage(in.optInt("lineId"), date)));
            }
            case "Attendance/GetAgents":
                return attendanceAgents(in.optInt("lineId"), date(in.optString("date")));
            case "Attendance/SaveAttendance":
                return saveAttendance(in.optInt("attendedAgentId"), in.optString("allSelectedUsersString"),
                        in.optInt("userId"), date(in.optString("date")), in.optBoolean("isAttended"));
            case "Attendance/GetChart":
                return chart(in.optInt("lineId"));
            case "Attendance/SendReport":
                return sendReport(in.optInt("lineId"), in.optInt("userId"));
            case "Activation/GetUserActivations":
                return activations(in.optString("UserNameSearch"), in.optInt("lineId"));
            case "Activation/SaveNewActivation":
                return saveNewActivation(in.optBoolean("isActive"), in.optBoolean("IsSelectAll"),
                        in.optInt("lineAgentId"), in.optInt("loginUserId"));
            case "Activation/SaveActivation":
                return saveActivation(in.optBoolean("isActive"), in.optString("allSelectedUsersString"));
            default:
                return null;
        }
    }

    static JSONObject result(Object value) throws JSONException {
        return new JSONObject().put("result", value);
    }

    static LocalDate date(String text) {
        try {
            return LocalDate.parse(text, DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    void send(String to, String subject, String body) {
        mail.println("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n");
        mail.flush();
    }

    User addUser(String name, String password, String email, int hitsId, int lineId) {
        User user = new User();
        user.id = nextId++;
        user.name = name;
        user.password = password;
        user.email = email;
        user.hitsId = hitsId;
        user.lineId = lineId;
        user.state = State.PENDING;
        users.put(user.id, user);
        return user;
    }

    User userNamed(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    /** A leader's account with that HITS id, or null. */
    User accountWithHitsId(int hitsId) {
        for (User user : users.values()) {
            if (!user.admin && user.hitsId == hitsId) {
                return user;
            }
        }
        return null;
    }

    List<Integer> ids(String commaJoined) {
        List<Integer> ids = new ArrayList<>();
        for (String id : commaJoined.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        return ids;
    }

    JSONObject getUser(String name, String password) throws JSONException {
        User user = userNamed(name);
        if (user == null) {
            return result("No User");
        }
        if (!user.password.equals(password)) {
            return result("Notuser");
        }
        JSONObject answer = new JSONObject().put("userId", user.id);
        if (user.admin) {
            return answer.put("result", user.temp ? "IsAdminTemp" : "IsAdmin");
        }
        answer.put("lineId", user.lineId).put("lineName", lines.get(user.lineId));
        if (user.state == State.PENDING) {
            return answer.put("result", "TeamLeaderIsNotApproved");
        }
        if (user.state == State.DEACTIVATED) {
            return answer.put("result", "IsDeactivated");
        }
        return answer.put("result", user.temp ? "TeamLeaderIsTemp" : "TeamLeaderIsNotTemp");
    }

    JSONObject changePassword(String name, String newPassword, String confirmed) throws JSONException {
        User user = userNamed(name);
        if (user == null || newPassword.isEmpty() || !newPassword.equals(confirmed)) {
            return result("Error");
        }
        user.password = newPassword;
        user.temp = false;
        return result(user.admin ? "IsAdmin" : "IsNotAdmin");
    }

    JSONObject changePasswordFromSettings(int userId, String oldPassword, String newPassword) throws JSONException {
        User user = users.get(userId);
        if (user == null) {
            return result("Error");
        }
        if (!user.password.equals(oldPassword)) {
            return result("NotMatched");
        }
        if (newPassword.equals(oldPassword)) {
            return result("OLdPassNewPass");
        }
        user.password = newPassword;
        user.temp = false;
        return result("Changed");
    }

    JSONObject forgotPassword(String name) throws JSONException {
        User user = userNamed(name);
        if (user == null) {
            return result("No User");
        }
        StringBuilder password = new StringBuilder();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 10; i++) {
            password.append(letters.charAt(random.nextInt(letters.length())));
        }
        user.password = password.toString();
        user.temp = true;
        send(user.email, "CTA temporary password",
                "Your temporary password is: " + password + "\nSign in with it and choose a new password.");
        return result("Sent");
    }

    JSONObject createAccount(String name, String password, String email, int hitsId, int lineId) throws JSONException {
        if (userNamed(name) != null) {
            return result("UserExists");
        }
        if (accountWithHitsId(hitsId) != null) {
            return result("uniqeInUser");
        }
        if (!lines.containsKey(lineId)) {
            return result("Error");
        }
        addUser(name, password, email, hitsId, lineId);
        notices.add(notice(name, lineId, hitsId, true));
        return result("Created");
    }

    Notice notice(String userName, int lineId, int hitsId, boolean isUser) {
        Notice notice = new Notice();
        notice.userName = userName;
        notice.lineName = lines.get(lineId);
        notice.hitsId = hitsId;
        notice.isUser = isUser;
        return notice;
    }

    JSONArray notifications() throws JSONException {
        JSONArray answer = new JSONArray();
        for (Notice notice : notices) {
            answer.put(new JSONObject().put("UserName", notice.userName).put("LineName", notice.lineName)
                    .put("HitsId", notice.hitsId).put("IsUser", notice.isUser));
        }
        return answer;
    }

    JSONObject approve(int hitsId, boolean approved) throws JSONException {
        User user = accountWithHitsId(hitsId);
        if (user == null) {
            return result("Error").put("Error", "No account has the HITS id " + hitsId);
        }
        if (approved) {
            if (!validEmail(user.email)) {
                return result("InvalidEmail");
            }
            user.state = State.APPROVED;
            send(user.email, "Your CTA account is approved",
                    "Hello " + user.name + ",\nyour account for the line " + lines.get(user.lineId) + " is approved.");
        } else {
            user.state = State.DEACTIVATED;
        }
        notices.removeIf(notice -> notice.isUser && notice.hitsId == hitsId);
        return result("Approved");
    }

    JSONArray allLines() throws JSONException {
        JSONArray answer = new JSONArray();
        for (Map.Entry<Integer, String> line : lines.entrySet()) {
            answer.put(new JSONObject().put("LineId", line.getKey()).put("LineName", line.getValue()));
        }
        return answer;
    }

    JSONObject addLine(String name) throws JSONException {
        if (name.isEmpty()) {
            return result(false);
        }
        for (String line : lines.values()) {
            if (line.equalsIgnoreCase(name)) {
                return result(false);
            }
        }
        lines.put(nextId++, name);
        return result(true);
    }

    JSONObject assignUserToLine(String name, int hitsId, int lineId) throws JSONException {
        if (accountWithHitsId(hitsId) != null) {
            return result("uniqeInUser");
        }
        for (Agent agent : agents.values()) {
            if (agent.hitsId == hitsId) {
                return result("uniqeInLineAgent");
            }
        }
        if (name.isEmpty() || !lines.containsKey(lineId)) {
            return result("Error");
        }
        Agent agent = new Agent();
        agent.id = nextId++;
        agent.name = name;
        agent.hitsId = hitsId;
        agent.lineId = lineId;
        agent.active = true;
        agents.put(agent.id, agent);
        notices.add(notice(name, lineId, hitsId, false));
        return result("Changed");
    }

    List<Agent> activeAgents(int lineId) {
        List<Agent> active = new ArrayList<>();
        for (Agent agent : agents.values()) {
            if (agent.lineId == lineId && agent.active) {
                active.add(agent);
            }
        }
        return active;
    }

    /** The day's records (agent id -> attended); none for a date that could not be read. */
    Map<Integer, Boolean> day(LocalDate date) {
        return date == null ? new HashMap<>() : attendance.getOrDefault(date, new HashMap<>());
    }

    /** Whole percent of the line's active agents marked attended that day; 0 when none. */
    int percentage(int lineId, LocalDate date) {
        List<Agent> active = activeAgents(lineId);
        Map<Integer, Boolean> day = day(date);
        int attended = 0;
        for (Agent agent : active) {
            if (day.getOrDefault(agent.id, false)) {
                attended++;
            }
        }
        return active.isEmpty() ? 0 : attended * 100 / active.size();
    }

    JSONArray attendanceAgents(int lineId, LocalDate date) throws JSONException {
        Map<Integer, Boolean> day = day(date);
        JSONArray answer = new JSONArray();
        for (Agent agent : activeAgents(lineId)) {
            answer.put(new JSONObject().put("AgentId", agent.id).put("AgentName", agent.name)
                    .put("LineName", lines.get(agent.lineId)).put("IsAttended", day.getOrDefault(agent.id, false)));
        }
        return answer;
    }

    JSONObject saveAttendance(int agentId, String selected, int userId, LocalDate date, boolean attended)
            throws JSONException {
        if (userId == 0) {
            return result("Please login first");
        }
        List<Integer> ids;
        try {
            ids = agentId != 0 ? List.of(agentId) : ids(selected);
        } catch (NumberFormatException e) {
            return result("Error");
        }
        if (ids.isEmpty()) {
            return result("Please choose vaild data to save");
        }
        if (date == null || !agents.keySet().containsAll(ids)) {
            return result("Error");
        }
        Map<Integer, Boolean> day = attendance.computeIfAbsent(date, d -> new HashMap<>());
        boolean created = true;
        for (int id : ids) {
            if (day.put(id, attended) != null) {
                created = false;
            }
        }
        return result(created ? "Created Successfully" : "Saved Successfully");
    }

    /** One {Date, Percentage} per date that has records for the line's agents, oldest first. */
    JSONArray chart(int lineId) throws JSONException {
        JSONArray answer = new JSONArray();
        for (Map.Entry<LocalDate, Map<Integer, Boolean>> day : attendance.entrySet()) {
            for (int id : day.getValue().keySet()) {
                if (agents.get(id).lineId == lineId) {
                    answer.put(new JSONObject().put("Date", day.getKey().format(DATE))
                            .put("Percentage", percentage(lineId, day.getKey())));
                    break;
                }
            }
        }
        return answer;
    }

    JSONObject sendReport(int lineId, int userId) throws JSONException {
        User user = users.get(userId);
        if (user == null || !lines.containsKey(lineId)) {
            return result("Error");
        }
        if (!validEmail(user.email)) {
            return result("InvalidEmail");
        }
        StringBuilder body = new StringBuilder("Attendance of " + lines.get(lineId) + ":\n");
        JSONArray chart = chart(lineId);
        for (int i = 0; i < chart.length(); i++) {
            JSONObject point = chart.getJSONObject(i);
            body.append(point.getString("Date")).append(": ").append(point.getInt("Percentage")).append("%\n");
        }
        send(user.email, "CTA attendance report of " + lines.get(lineId), body.toString());
        return result("Sent");
    }

    JSONArray activations(String search, int lineId) throws JSONException {
        JSONArray answer = new JSONArray();
        for (Agent agent : agents.values()) {
            if (agent.lineId == lineId && agent.name.toLowerCase().contains(search.toLowerCase())) {
                answer.put(new JSONObject().put("LineAgentId", agent.id).put("AgentName", agent.name)
                        .put("LineName", lines.get(agent.lineId)).put("IsActive", agent.active));
            }
        }
        return answer;
    }

    JSONObject saveNewActivation(boolean active, boolean selectAll, int agentId, int userId) throws JSONException {
        if (selectAll) {
            User user = users.get(userId);
            if (user == null) {
                return result("Error");
            }
            for (Agent agent : agents.values()) {
                if (agent.lineId == user.lineId) {
                    agent.active = active;
                }
            }
        } else {
            Agent agent = agents.get(agentId);
            if (agent == null) {
                return result("Error");
            }
            agent.active = active;
        }
        return result("Saved Successfully");
    }

    JSONObject saveActivation(boolean active, String selected) throws JSONException {
        List<Integer> ids;
        try {
            ids = ids(selected);
        } catch (NumberFormatException e) {
            return result("Error");
        }
        if (!agents.keySet().containsAll(ids)) {
            return result("Error");
        }
        for (int id : ids) {
            agents.get(id).active = active;
        }
        return result("Saved Successfully");
    }
}
