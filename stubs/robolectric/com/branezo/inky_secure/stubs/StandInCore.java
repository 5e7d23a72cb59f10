package com.branezo.inky_secure.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State and answers of the core stand-in (ShadowNativeInterface runs it). It holds the users and,
 * per user, what the servers keep: mail accounts with folders, messages (an appointment is a
 * message carrying "appointment"), drafts, contacts, mailboxes and settings, seeded from
 * core-seed.json. Every command is answered from that state and may change it; replies go to the
 * Sink in the order the app expects (notes/core.md section 5). Only the core's thread calls handle().
 */
final class StandInCore {

    interface Sink {
        void reply(String type, JSONObject json);

        void log(String text);
    }

    /** flags_raw bits as msg/Message reads them; FLAG_NAMES[i] is bit 1 << i. */
    private static final int ANSWERED = 1, SEEN = 2, FLAGGED = 4, DRAFT = 8, SPAM = 32, FORWARDED = 256, DELETED = 512;
    private static final String[] FLAG_NAMES = {"answered", "seen", "flagged", "draft", "starred", "spam", "pinned", "important",
            "forwarded", "deleted"};
    private static final String REMEMBERED = "core-standin-user.json";

    /** One user's data on the servers. */
    private static final class Box {
        final Map<String, JSONObject> accounts = new LinkedHashMap<>(), mailboxes = new LinkedHashMap<>(),
                drafts = new LinkedHashMap<>(), outbox = new LinkedHashMap<>(), sent = new HashMap<>();   // outbox: held for sending; sent: uuid -> {mid, copies, time, draft}
        final TreeMap<Integer, JSONObject> messages = new TreeMap<>(), contacts = new TreeMap<>();
        final List<JSONObject> pending = new ArrayList<>();               // arrives at the next CheckMail
        final Map<String, Set<String>> senderTags = new TreeMap<>();
        final Set<Integer> fresh = new LinkedHashSet<>();                 // mail that arrived in this session
        final Set<String> invited = new LinkedHashSet<>();
        JSONObject prefs;                                                 // {general, device}
        JSONArray catalog;
    }

    private final JSONObject seed;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Box> boxes = new HashMap<>();
    private int serial = 1000;
    private final long born = now();

    // one core run
    private Sink out;
    private File filesDir, cacheDir;
    private String user, network = "WIFI", sentSettings;
    private Box box;
    private boolean jniReady;
    private int handled;
    private final Map<String, JSONObject> views = new LinkedHashMap<>(), discovery = new HashMap<>();
    private final Map<String, String> connected = new HashMap<>();   // account + direction -> the last ConnectionStatus and its settings

    StandInCore(JSONObject seed) throws Exception {
        this.seed = seed;
        String u = seed.getJSONObject("user").getString("userid");
        users.put(u, copy(seed.getJSONObject("user")));
        boxes.put(u, newBox(true));
    }

    void start(File files, File cache, Sink sink) throws Exception {
        filesDir = files;
        cacheDir = cache;
        out = sink;
        user = null;
        box = null;
        jniReady = false;
        handled = 0;
        views.clear();
        discovery.clear();
        reply("CoreReady", obj("git_descriptor", "stand-in"));
    }

    void handle(String cmd, String json) {
        handled++;
        try {
            JSONObject j = json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
            Box before = box;
            String settings = box == null ? "" : settingsWire().toString();
            if (!session(cmd, j)) {
                if (box == null) out.log(cmd + " ignored: nobody is logged in");
                else mail(cmd, j);
            }
            String now = box != null && box == before ? settingsWire().toString() : settings;
            if (!now.equals(settings) && !now.equals(sentSettings)) reply("Settings", new JSONObject(now));   // a change shows in a new Settings
            if (box != null) connections();
        } catch (Exception e) {
            out.log(cmd + " failed: " + e);
        }
    }

    /** The commands that need no login; false for the others. */
    private boolean session(String cmd, JSONObject j) throws Exception {
        String id = j.optString("userid");
        JSONObject u = users.get(id);
        switch (cmd) {
            case "UIReady":
                if (jniReady) return true;
                jniReady = true;
                String remembered = remembered(filesDir).optString("current");
                boolean auto = users.containsKey(remembered);
                reply("JNICoreReady", obj("userid", auto ? remembered : ""));
                if (auto) loginOk(remembered);
                return true;
            case "RefreshLicenses":
                license();
                return true;
            case "Login":
                if (u != null && u.getString("password").equals(j.optString("password"))) loginOk(id);
                else reply("Login", obj("result", "DENIED", "userid", id, "remote", false));
                return true;
            case "CreateAccount": {
                String pw = j.optString("password"), result = id.isEmpty() || u != null ? "UNAVAILABLE" : pw.isEmpty() ? "AVAILABLE" : "OK";
                if (result.equals("OK")) {
                    users.put(id, obj("userid", id, "password", pw));
                    boxes.put(id, newBox(false));
                }
                reply("CreateAccount", obj("result", result, "userid", id));
                if (result.equals("OK")) loginOk(id);   // a new user is logged in at once
                return true;
            }
            case "Logout":
                if (user != null && j.optBoolean("mark_account_for_permanent_deletion")) {
                    users.remove(user);
                    boxes.remove(user);
                    remember(filesDir, null, user);
                }
                user = null;
                box = null;
                views.clear();
                reply("Logout", obj("result", "OK"));
                return true;
            case "PasswordReset": {   // userid alone: the user's question; with a password: the reset, if the answer fits
                String answer = u == null ? "" : u.optString("answer").trim();
                boolean ask = j.optString("password").isEmpty(), ok = u != null && (ask || !answer.isEmpty()
                        && answer.equalsIgnoreCase(j.optString("answer").trim()));
                if (ok && !ask) u.put("password", j.getString("password"));
                reply("PasswordReset", obj("result", ok ? "OK" : "DENIED", "userid", id, "question", u == null ? null : u.optString("question", null)));
                return true;
            }
            case "SecurityQuestion":
                if (u == null) return true;
                boolean skipped = j.optString("response").equals("SKIPPED");
                if (!skipped) u.put("question", j.optString("question")).put("answer", j.optString("answer"));
                boxes.get(id).prefs.getJSONObject("device").put(skipped ? "suppress_security_prompt" : "have_security_question", true);
                return true;
            case "UsernameList":
                JSONArray known = remembered(filesDir).optJSONArray("known");
                reply("UsernameList", obj("usernames", known == null ? new JSONArray() : known));
                return true;
            case "UINetworkStatus":
                network = j.optString("status", network);
                return true;
            case "SendLog":
                if (j.optBoolean("report_status"))
                    reply("SendLogStatus", obj("message", "Sent the log of " + handled + " commands.", "complete", true, "success", true));
                return true;
            case "UIBatteryStatus": case "ViewEstablished": case "MailboxOpenedClosed": case "Approval": case "LogHighProcUsage":
            case "Profiler": case "MailchimpSignup":
                return true;
            default:
                return false;
        }
    }

    private void mail(String cmd, JSONObject j) throws Exception {
        switch (cmd) {
            case "View": view(j); break;
            case "Messages": messages(ids(j.optString("GUIDs")), j.optBoolean("parts"), false); break;
            case "Retrieve": {
                JSONObject m = box.messages.get(j.getJSONObject("spec").optInt("GUID"));
                if (m == null) break;
                for (int part : ids(j.getJSONObject("spec").optString("parts")))
                    if (attachment(m, part) != null) attachment(m, part).put("cached", true);
                messages(Collections.singletonList(m.getInt("mid")), true, false);
                break;
            }
            case "PreviewAttachment": preview(j.getInt("mid"), j.getInt("part_number")); break;
            case "InlineRemoteContent":
                for (int mid : target(j)) box.messages.get(mid).put("inlined", true);
                messages(target(j), true, true);
                break;
            case "Archive": case "Trash": case "Spam": case "Move": move(cmd, j); break;
            case "Flag": case "TrainRelevance": case "TrainTagger": mark(cmd, j); break;
            case "CheckMail": checkMail(); break;
            case "ReplyForward": replyForward(j); break;
            case "ResumeDraft": resumeDraft(target(j)); break;
            case "NewDraft": newDraft(j.optJSONObject("message")); break;
            case "SaveDraft": case "DeleteDraft": draft(cmd, j); break;
            case "SendDraft": case "QuickMessage": send(j); break;
            case "UnsendDraft": unsend(j.optString("uuid")); break;
            case "AutoComplete": autoComplete(j); break;
            case "TagAutoComplete": tagAutoComplete(j); break;
            case "SendingSuggestions": sendingSuggestions(j); break;
            case "SenderProfile": {
                String image = "";
                for (JSONObject c : box.contacts.values())
                    if (c.optString("UUID").equals(j.optString("UUID"))) image = c.optString("image_url");
                reply("SenderProfile", obj("UUID", j.optString("UUID"), "email_address", j.optString("email_address"), "image_url", image));
                break;
            }
            case "InviteView": case "SendInvitations": invitations(cmd, j.optJSONArray("suggestions")); break;
            case "ContactView": contactView(j.optString("name", "contacts"), j.optString("filter")); break;
            case "ContactDetails": contactDetails(ids(String.valueOf(j.opt("cids")))); break;
            case "Contact": {
                int cid = j.getInt("cid");
                if (!box.contacts.containsKey(cid))
                    box.contacts.put(cid, obj("cid", cid, "UUID", j.optString("UUID").isEmpty() ? "contact-" + (++serial) : j.getString("UUID")));
                box.contacts.get(cid).put("vcard", j.getJSONObject("vcard"));
                contactDetails(Collections.singletonList(cid));
                break;
            }
            case "ContactDelete":
                box.contacts.keySet().removeAll(ids(j.optString("cids")));
                contactView("contacts", "");
                break;
            case "ImportContacts": importContacts(new File(j.getString("location"))); break;
            case "RespondToMeeting": respond(target(j), j.optString("response")); break;
            case "CreateAppointment": createAppointment(j.getJSONObject("appointment")); break;
            case "SettingsDiscovery": discovery(j); break;
            case "SaveSetting": case "SaveSettingsBatch": case "RemoveSetting": case "SaveReplyOptions": case "DeviceSettings":
            case "AddMailbox": case "RemoveAccount": settings(cmd, j); break;
            case "MailboxCatalog": catalog(); break;
            case "Undefer": {
                JSONObject side = box.accounts.containsKey(j.optString("account_uid")) ? box.accounts.get(j.getString("account_uid")).optJSONObject(j.optString("direction")) : null;
                if (side != null) side.put("deferred", false);
                connected.remove(j.optString("account_uid") + j.optString("direction"));   // reported again
                break;
            }
            case "Bandwidth": bandwidth(j.optString("account_uid"), Math.max(1, j.optInt("seconds", 60))); break;
            case "SaveNewPassphrase": {
                JSONObject u = users.get(user);
                boolean ok = u.getString("password").equals(j.optString("current_passphrase")) && !j.optString("new_passphrase").isEmpty();
                if (ok) u.put("password", j.getString("new_passphrase"));
                reply(ok ? "PasswordChanged" : "PasswordNotChanged", new JSONObject());
                break;
            }
            default:
                out.log("unknown command " + cmd + " ignored");
        }
    }

    // ------------------------------------------------------------------ start-up replies

    private void loginOk(String u) throws Exception {
        user = u;
        box = boxes.get(u);
        connected.clear();
        reply("Login", obj("result", "OK", "userid", u, "remote", false));
        reply("Settings", settingsWire());
        reply("Origins", obj("origins", origins(box.accounts.values())));
        reply("Interns", obj("strings", new JSONArray(), "origins", new JSONArray()));
        catalog();
        uiMailboxes();
        license();
    }

    /** The licence server always refuses: nothing here makes a licence valid. */
    private void license() throws Exception {
        reply("LicenseStatus", obj("trial", false, "trial_days_remaining", 0, "license_required", true, "unlicensed", true,
                "license_description", "Unlicensed", "license_long_description", "The licence server refused this copy: no valid licence was found.",
                "freemium_description", "", "license_customer", "", "license_seat_holder", ""));
    }

    private JSONObject settingsWire() throws Exception {
        JSONArray accounts = new JSONArray(), addresses = new JSONArray(), local = new JSONArray();
        for (JSONObject a : box.accounts.values()) {
            JSONObject w = copy(a);
            int sent = 0;   // the account's name with the count of mail sent under it
            for (JSONObject m : box.messages.values()) sent += m.getString("account").equals(a.getString("UUID")) && kind(m).equals("sent") ? 1 : 0;
            w.put("sent_processing", obj("friendly_name_stats", new JSONArray().put(obj("text", a.getJSONObject("outgoing").optString("name"), "count", sent))));
            w.remove("folders");
            w.getJSONObject("incoming").remove("password");
            w.getJSONObject("outgoing").remove("password");
            accounts.put(w);
        }
        for (Map.Entry<String, Set<String>> e : box.senderTags.entrySet())
            addresses.put(obj("uid", e.getKey(), "email_address", e.getKey(), "tags", tagList(e.getValue())));
        JSONObject device = copy(box.prefs.getJSONObject("device")), stored = device.optJSONObject("local_storage");
        for (String key : keys(stored)) local.put(obj("key", key, "value", stored.get(key)));
        return obj("accounts", accounts, "mailboxes", new JSONArray(box.mailboxes.values()), "drafts", new JSONArray(box.drafts.values()),
                "outbox", new JSONArray(box.outbox.values()), "annotations", obj("email_addresses", addresses, "messages", new JSONArray()),
                "general", box.prefs.getJSONObject("general"), "device", device.put("local_storage", local));
    }

    private JSONArray origins(Collection<JSONObject> accounts) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject a : accounts) {
            JSONArray info = new JSONArray(), folders = a.getJSONArray("folders");
            for (int i = 0; i < folders.length(); i++) {
                String kind = folders.getJSONArray(i).getString(2);
                JSONObject flags = obj("selectable", 1, "allmail", 0);
                for (String f : new String[]{"drafts", "archive", "sent", "calendar"}) flags.put(f, kind.equals(f) ? 1 : 0);
                info.put(obj("folder", folders.getJSONArray(i).getString(0), "label", folders.getJSONArray(i).getString(1), "delimiter", "/",
                        "sort_index", i, "flags", flags, "special_name", kind.isEmpty() ? null : kind));
            }
            list.put(obj("account_uid", a.getString("UUID"), "info", info));
        }
        return list;
    }

    private void catalog() throws Exception {
        Set<String> seen = new LinkedHashSet<>(), twice = new LinkedHashSet<>();
        for (JSONObject m : box.mailboxes.values())
            if (!seen.add(m.optString("source_UUID"))) twice.add(m.optString("source_UUID"));
        reply("MailboxCatalog", obj("mailboxes", box.catalog, "duplicate_source_uuids", new JSONArray(twice)));
    }

    /** New mail per mailbox: the unread mail of this session that matches the mailbox's search tokens. */
    private void uiMailboxes() throws Exception {
        JSONArray statuses = new JSONArray();
        for (JSONObject mb : box.mailboxes.values()) {
            Query q = new Query(mb.optJSONArray("search_tokens"));
            JSONArray mids = new JSONArray();
            for (int mid : box.fresh) {
                JSONObject m = box.messages.get(mid);
                if (m != null && (m.getInt("flags") & SEEN) == 0 && q.matches(m, false)) mids.put(mid);
            }
            statuses.put(obj("UUID", mb.getString("UUID"), "newmail", mids.length() > 0, "newmail_mids", mids));
        }
        reply("UIMailboxes", obj("statuses", statuses));
    }

    // ------------------------------------------------------------------ views

    /** The messages a view's tokens select, sorted by its criterion and grouped by its basis (calendar: by start). */
    private void view(JSONObject r) throws Exception {
        String ns = r.getString("namespace"), basis = r.optString("basis", "$conversation");
        boolean calendar = "calendar".equals(r.optString("presentation"));
        int limit = r.optInt("limit") > 0 ? r.optInt("limit") : Integer.MAX_VALUE;
        views.put(ns, r);
        Query q = new Query(r.optJSONArray("search_tokens"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject m : box.messages.values())
            if (q.matches(m, calendar)) hits.add(m);
        hits.sort(calendar ? Comparator.comparingLong(m -> m.optJSONObject("appointment").optLong("start_utc_seconds"))
                : order(r.optString("criterion", "time"), r.optBoolean("ascending")));
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject m : hits)
            groups.computeIfAbsent(calendar ? "" + m.getInt("mid") : key(m, basis), k -> new ArrayList<>()).add(m);
        JSONArray guids = new JSONArray(), counts = new JSONArray(), appointments = new JSONArray();
        for (List<JSONObject> g : groups.values()) {
            if (guids.length() >= limit) break;
            guids.put(g.get(0).getInt("mid"));
            counts.put(g.size());
            appointments.put(obj("appointment_name", g.get(0).optString("subject"),
                    "appointment_list", new JSONArray().put(calendar ? appointmentWire(g.get(0)).toString() : "")));
        }
        reply("ViewInfo", obj("namespace", ns, "name", r.getString("name"), "stale", false, "basis", basis, "previous", r.optString("previous"),
                "fetching", false, "presentation", r.optString("presentation"), "delta", false, "GUID", guids, "basis_counts", counts,
                "buckets", new JSONArray(), "appointments", calendar ? appointments : null));
    }

    /** Tells each view the app holds that its content changed; the app asks for it again. */
    private void stale() throws Exception {
        for (Map.Entry<String, JSONObject> v : views.entrySet())
            reply("ViewInfo", obj("namespace", v.getKey(), "name", v.getValue().getString("name"), "stale", true));
    }

    private Comparator<JSONObject> order(String criterion, boolean ascending) {
        Comparator<JSONObject> c, byTime = Comparator.comparingLong(m -> m.optLong("time"));
        switch (criterion) {
            case "relevance": c = Comparator.comparingDouble(m -> m.optDouble("relevance", 0)); break;
            case "subject": c = Comparator.comparing(m -> thread(m.optString("subject"))); break;
            case "author": c = Comparator.comparing(m -> name(m.optJSONObject("from")).toLowerCase(Locale.ROOT)); break;
            case "size": c = Comparator.comparingLong(this::size); break;
            default: c = byTime;
        }
        return (ascending ? c : c.reversed()).thenComparing(byTime.reversed());
    }

    /** The group a message falls in under a view basis. */
    private String key(JSONObject m, String basis) {
        String from = address(m.optJSONObject("from"));
        JSONArray to = m.optJSONArray("to");
        switch (basis) {
            case "$conversation": case "$subject": return thread(m.optString("subject"));
            case "$sender": return from;
            case "$user": return own().contains(from) && to.length() > 0 ? address(to.optJSONObject(0)) : from;
            case "$day": case "$month":
                return new SimpleDateFormat(basis.equals("$day") ? "yyyy-MM-dd" : "yyyy-MM", Locale.US).format(new Date(m.optLong("time") * 1000));
            default: return "" + m.optInt("mid");
        }
    }

    /**
     * Search tokens. Folder tokens (in:account:folder, unified:kind) may match any; each other term
     * (is:, has:, from:, to:, subject:, size:, before:, after:, #tag, words; "-" or "not" negates)
     * must hold; occursafter:/occursbefore: (MM/dd/yyyy) select appointments. Without a folder
     * token, the trash, drafts and calendar folders are left out.
     */
    private final class Query {
        final List<String[]> folders = new ArrayList<>(), terms = new ArrayList<>();   // terms: {"-" or "", key, value}
        long after = Long.MIN_VALUE, before = Long.MAX_VALUE;

        Query(JSONArray tokens) {
            for (JSONObject t : list(tokens)) {
                String e = t.optString("expression").trim().replaceAll(":\\s+", ":");
                String[] parts = e.split("\\s+");
                boolean keyed = parts.length > 1, not = false;
                for (String p : parts) keyed &= p.contains(":") || p.startsWith("#") || p.startsWith("-") || p.equalsIgnoreCase("not");
                for (String p : keyed ? parts : new String[]{e}) {
                    if (keyed && p.equalsIgnoreCase("not")) {
                        not = true;
                        continue;
                    }
                    term(not ^ (p.startsWith("-") && p.length() > 1), p.startsWith("-") && p.length() > 1 ? p.substring(1) : p);
                    not = false;
                }
            }
        }

        private void term(boolean not, String t) {
            int c = t.indexOf(':');
            String k = c > 0 && !t.startsWith("#") ? t.substring(0, c).toLowerCase(Locale.ROOT) : "", v = k.isEmpty() ? t : t.substring(c + 1);
            if (t.isEmpty()) return;
            if (!not && k.matches("in|unified")) folders.add(new String[]{k, v});
            else if (k.equals("occursafter")) after = day(v);
            else if (k.equals("occursbefore")) before = day(v) + 86400;
            else terms.add(new String[]{not ? "-" : "", k, v});
        }

        boolean matches(JSONObject m, boolean calendar) {
            String kind = kind(m);
            JSONObject appt = m.optJSONObject("appointment");
            if ((m.optInt("flags") & DELETED) != 0) return false;
            if ((calendar || after != Long.MIN_VALUE || before != Long.MAX_VALUE) && (appt == null || kind.equals("trash")
                    || appt.optLong("end_utc_seconds") < after || appt.optLong("start_utc_seconds") >= before))
                return false;
            boolean any = folders.isEmpty() && (calendar || !kind.matches("trash|drafts|calendar"));
            JSONArray entry = folderEntry(m.optString("account"), m.optString("folder"));
            for (String[] f : folders) {
                int c = f[1].lastIndexOf(':');
                String name = f[1].substring(c + 1);
                any |= f[0].equals("unified") ? name.equalsIgnoreCase(kind) || name.equalsIgnoreCase("calendar") && appt != null && !kind.equals("trash")
                        : entry != null && (name.equalsIgnoreCase(entry.optString(0)) || name.equalsIgnoreCase(entry.optString(1)))
                        && (c < 0 || accountIs(m.optString("account"), f[1].substring(0, c)));
            }
            if (!any) return false;
            for (String[] t : terms)
                if (test(m, t[1], t[2]) != t[0].isEmpty()) return false;
            return true;
        }

        private boolean test(JSONObject m, String k, String v) {
            int flags = m.optInt("flags");
            String lv = v.toLowerCase(Locale.ROOT);
            switch (k) {
                case "is":
                    int bit = lv.matches("unread|unseen|read|seen") ? SEEN : lv.matches("(un)?answered|replied") ? ANSWERED
                            : lv.matches("(un)?flagged") ? FLAGGED : lv.equals("forwarded") ? FORWARDED : lv.equals("draft") ? DRAFT
                            : lv.equals("spam") ? SPAM : 0;
                    return bit != 0 && ((flags & bit) != 0) != lv.matches("unread|unseen|unanswered|unflagged");
                case "has": return lv.startsWith("attachment") ? m.optJSONArray("attachments").length() > 0 : lv.matches("appointment|invite") && m.has("appointment");
                case "from": return text(m.optJSONObject("from")).contains(lv);
                case "to": return text(m.optJSONArray("to")).contains(lv) || text(m.optJSONArray("cc")).contains(lv);
                case "cc": return text(m.optJSONArray("cc")).contains(lv);
                case "subject": return m.optString("subject").toLowerCase(Locale.ROOT).contains(lv);
                case "tag": return tagged(m, lv.replace("#", ""));
                case "account": return accountIs(m.optString("account"), v);
                case "after": return m.optLong("time") >= day(v);
                case "before": return m.optLong("time") < day(v);
                case "size": {
                    Matcher s = Pattern.compile("([<>]?)=?([0-9.]+)([kmg]?)b?").matcher(lv);
                    double n = s.matches() ? Double.parseDouble(s.group(2)) * Math.pow(1024, "bkmg".indexOf(s.group(3).isEmpty() ? "b" : s.group(3))) : -1;
                    return n >= 0 && (s.group(1).equals("<") ? size(m) < n : size(m) > n);
                }
                case "": return v.startsWith("#") ? tagged(m, lv.substring(1)) : everything(m).contains(lv);
                default: return everything(m).contains(k + ":" + lv);
            }
        }
    }

    // ------------------------------------------------------------------ messages

    private void messages(Collection<Integer> mids, boolean parts, boolean updateOnly) throws Exception {
        JSONArray list = new JSONArray();
        for (int mid : mids)
            if (box.messages.containsKey(mid)) list.put(wire(box.messages.get(mid), parts));
        if (list.length() > 0 || !updateOnly)
            reply("Messages", obj("message", list, "parts", parts, "snippets", false, "update_only", updateOnly));
    }

    /** A stored message as msg/Message.updateFrom reads it; with parts also the address headers, html and attachments. */
    private JSONObject wire(JSONObject m, boolean parts) throws Exception {
        JSONObject from = m.getJSONObject("from"), headers = obj("subject", m.optString("subject"));
        JSONArray to = m.getJSONArray("to"), cc = m.getJSONArray("cc"), tags = new JSONArray(), atts = new JSONArray();
        for (String t : strings(m.getJSONArray("tags"))) tags.put(obj("name", t));
        Set<String> senderTags = box.senderTags.get(address(from));
        int remote = remoteStatus(m);
        JSONObject w = obj("mid", m.getInt("mid"), "sender", name(from), "show_reply_all", to.length() + cc.length() > 1, "headers", headers,
                "recipient", to.length() > 0 ? name(to.getJSONObject(0)) : "", "has_attachment", m.getJSONArray("attachments").length() > 0,
                "flags_raw", m.getInt("flags"), "tags", tags, "relevance", m.optDouble("relevance", 0.5),
                "origin", obj("protocol", "IMAP", "account_uid", m.getString("account"), "folder", m.getString("folder")),
                "internaldate_utc_seconds", m.getLong("time"), "remote_content_status", remote,
                "appointment", m.has("appointment") ? appointmentWire(m) : null, "sender_tag_annotations", senderTags == null ? null : tagList(senderTags));
        if (!parts) return w;
        JSONArray self = new JSONArray().put(from);
        headers.put("from", self).put("sender", self).put("replyto", self).put("to", to).put("cc", cc)
                .put("bcc", m.optJSONArray("bcc") == null ? new JSONArray() : m.getJSONArray("bcc"));
        for (JSONObject a : list(m.getJSONArray("attachments")))
            atts.put(obj("filename", a.getString("filename"), "part_number", a.getInt("part_number"), "size", bytes(a).length,
                    "mime_type", a.optString("mime_type", "application"), "mime_subtype", a.optString("mime_subtype", "octet-stream"),
                    "cached", a.optBoolean("cached")));
        String html = m.optString("html");
        return w.put("semantics", m.optJSONObject("semantics")).put("html", remote == 1 ? html.replaceAll("src=\"(https?:[^\"]*)\"", "data-remote-src=\"$1\"") : html).put("attachments", atts);
    }

    /** 1: remote images held back, 2: none in the message, 3: shown (inlined, allowed, or from an approved sender). */
    private int remoteStatus(JSONObject m) throws Exception {
        if (!m.optString("html").matches("(?s).*src=\"https?:.*")) return 2;
        JSONObject display = box.prefs.getJSONObject("general").optJSONObject("message_display");
        return m.optBoolean("inlined") || display == null || !display.optBoolean("ask_before_displaying_remote_images", true)
                || text(display.optJSONArray("approved_remote_content_senders")).contains("\"" + address(m.optJSONObject("from")) + "\"") ? 3 : 1;
    }

    private JSONObject appointmentWire(JSONObject m) throws Exception {
        JSONObject a = copy(m.getJSONObject("appointment"));
        long minutes = (a.getLong("end_utc_seconds") - a.getLong("start_utc_seconds")) / 60;
        boolean invite = a.optBoolean("invite");
        a.remove("invite");
        return a.put("mid", m.getInt("mid")).put("meeting_type", "single").put("account_uid", m.getString("account"))
                .put("folder", m.getString("folder")).put("freebusy", "busy").put("duration", "PT" + minutes / 60 + "H" + minutes % 60 + "M")
                .put("msgevt_class", invite ? "mtg_request" : "event")
                .put("valid_responses", invite ? new JSONArray(Arrays.asList("accept", "tentatively_accept", "decline")) : new JSONArray());
    }

    /** Writes the part to the cache and answers its path. */
    private void preview(int mid, int part) throws Exception {
        JSONObject m = box.messages.get(mid), a = m == null ? null : attachment(m, part);
        if (a == null) {
            reply("Alert", obj("caption", "Attachment unavailable", "html", "<p>That attachment is no longer on the server.</p>", "dialog_style", "warning"));
            return;
        }
        File f = write(new File(cacheDir, "attachments/" + mid + "/" + part + "/" + a.getString("filename")), bytes(a));
        a.put("cached", true);
        reply("PreviewAttachment", obj("mid", mid, "part_number", part, "pathname", f.getAbsolutePath()));
    }

    /** Archive, Trash (deletes what is already in the trash), Spam (marks, then trash) and Move. */
    private void move(String cmd, JSONObject j) throws Exception {
        List<Integer> changed = new ArrayList<>();
        for (int mid : target(j)) {
            JSONObject m = box.messages.get(mid);
            JSONArray dest = folderEntry(j.optString("destination_account_uid"), j.optString("destination_folder"));
            if (cmd.equals("Move") && dest == null) {
                out.log("Move: no folder " + j.optString("destination_folder"));
            } else if (cmd.equals("Trash") && kind(m).equals("trash")) {
                box.messages.remove(mid);
            } else {
                if (cmd.equals("Move")) m.put("account", j.getString("destination_account_uid"));
                if (cmd.equals("Spam")) m.put("flags", m.getInt("flags") | SPAM).put("relevance", 0.0);
                m.put("folder", cmd.equals("Move") ? dest.getString(0) : folderName(m.getString("account"), cmd.equals("Archive") ? "archive" : "trash"));
                changed.add(mid);
            }
        }
        messages(changed, false, true);
        stale();
    }

    /** Flag (a flag on or off), TrainRelevance (ham raises, spam lowers) and TrainTagger (tags of messages, or of a sender). */
    private void mark(String cmd, JSONObject j) throws Exception {
        List<Integer> mids = target(j);
        String who = j.optString("email_address").toLowerCase(Locale.ROOT);
        int bit = 0;
        for (int i = 0; i < FLAG_NAMES.length; i++) bit |= j.optBoolean(FLAG_NAMES[i]) ? 1 << i : 0;
        if (j.optBoolean("tag_sender")) {
            Set<String> tags = box.senderTags.computeIfAbsent(who, k -> new TreeSet<>());
            retag(tags, j);
            if (tags.isEmpty()) box.senderTags.remove(who);
            for (JSONObject m : box.messages.values())
                if (address(m.optJSONObject("from")).equals(who) && !mids.contains(m.getInt("mid"))) mids.add(m.getInt("mid"));
        }
        for (int mid : mids) {
            JSONObject m = box.messages.get(mid);
            Set<String> tags = new LinkedHashSet<>();   // a message's tags: the always_tags sent (all it keeps), less never_tags
            if (cmd.equals("Flag"))
                m.put("flags", "on".equals(j.optString("value")) ? m.getInt("flags") | bit : m.getInt("flags") & ~bit);
            else if (cmd.equals("TrainRelevance"))
                m.put("relevance", Math.max(0, Math.min(1, m.optDouble("relevance", 0.5) + ("spam".equals(j.optString("label")) ? -0.25 : 0.25))));
            else if (!j.optBoolean("tag_sender")) {
                retag(tags, j);
                m.put("tags", new JSONArray(tags));
            }
        }
        messages(mids, false, true);
        stale();
        if ((bit & SEEN) != 0) uiMailboxes();
    }

    /** Mail waiting on the server arrives (unless the network is down); then the new-mail state per mailbox. */
    private void checkMail() throws Exception {
        JSONArray arrived = new JSONArray();
        if ("NOT_REACHABLE".equals(network)) out.log("CheckMail: no network");
        else for (JSONObject m : box.pending) {
            box.messages.put(m.getInt("mid"), m.put("time", now()).put("flags", m.getInt("flags") & ~SEEN));
            box.fresh.add(m.getInt("mid"));
            arrived.put(obj("mid", m.getInt("mid")));
        }
        if (arrived.length() > 0) {
            box.pending.clear();
            reply("NewMail", obj("messages", arrived));
            stale();
        }
        uiMailboxes();
    }

    // ------------------------------------------------------------------ drafts and sending

    private void replyForward(JSONObject j) throws Exception {
        List<Integer> ids = target(j);
        if (ids.isEmpty()) return;
        JSONObject m = box.messages.get(ids.get(0)), acc = account(m.optString("account")), from = m.getJSONObject("from");
        boolean forward = j.optBoolean("forward"), all = j.optBoolean("all_recipients");
        JSONArray to = new JSONArray(), others = new JSONArray(), aliases = acc.getJSONObject("outgoing").getJSONArray("aliases");
        if (!forward) {
            to = own().contains(address(from)) ? m.getJSONArray("to") : to.put(from);
            for (JSONObject a : list(m.getJSONArray("to"), m.getJSONArray("cc")))
                if (!own().contains(address(a)) && !text(to).contains(address(a))) others.put(a);
        }
        int alias = 0;
        for (int i = 0; i < aliases.length(); i++)
            if (text(list(m.getJSONArray("to"), m.getJSONArray("cc"))).contains(address(aliases.getJSONObject(i)))) alias = i + 1;
        String subject = m.optString("subject"), prefix = forward ? "Fwd: " : "Re: ";
        String when = new SimpleDateFormat("EEE d MMM yyyy 'at' HH:mm", Locale.US).format(new Date(m.getLong("time") * 1000));
        String quote = forward ? "<p>---------- Forwarded message ----------<br>From: " + name(from) + " &lt;" + address(from) + "&gt;<br>Date: "
                + when + "<br>Subject: " + subject + "</p>" + m.optString("html")
                : "<p>On " + when + ", " + name(from) + " wrote:</p><blockquote>" + m.optString("html") + "</blockquote>";
        reply("NewDraft", obj("message", obj("uuid", (forward ? "forward-" : "reply-") + m.getInt("mid") + "-" + (++serial),
                "account_uid", acc.getString("UUID"), "alias", alias, "msgtype", forward ? "forward" : all ? "replyall" : "reply",
                "to_infos", to, "cc_infos", all ? others : new JSONArray(), "bcc_infos", new JSONArray(), "reply_all_cc_infos", others,
                "other_headers", new JSONArray(), "subject", subject.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)) ? subject : prefix + subject,
                "body_html", "<div>" + j.optString("oneclick_reply", "<br>") + "</div><div id=\"signature\">" + signature(acc) + "</div>" + quote,
                "signature_div_id", "signature", "attachments", forward ? files(m) : new JSONArray())));
    }

    /** A draft in the Drafts folder opens in the composer; saving or sending it replaces the folder copy. */
    private void resumeDraft(List<Integer> ids) throws Exception {
        if (ids.isEmpty()) return;
        JSONObject m = box.messages.get(ids.get(0));
        reply("NewDraft", obj("message", obj("uuid", "folder-draft-" + m.getInt("mid"), "account_uid", m.getString("account"), "alias", 0,
                "msgtype", "draft", "to_infos", m.getJSONArray("to"), "cc_infos", m.getJSONArray("cc"), "bcc_infos", new JSONArray(),
                "reply_all_cc_infos", new JSONArray(), "other_headers", new JSONArray(), "subject", m.optString("subject"),
                "body_html", m.optString("html"), "attachments", files(m))));
    }

    private void newDraft(JSONObject message) throws Exception {
        JSONObject d = message == null ? new JSONObject() : copy(message), acc = account(d.optString("account_uid"));
        d.put("uuid", d.optString("uuid").isEmpty() ? "draft-" + (++serial) : d.getString("uuid"));
        if (!d.has("other_headers")) d.put("other_headers", new JSONArray());
        if (!d.has("msgtype")) d.put("msgtype", "new");
        d.put("subject", d.optString("subject"));   // none sent: an empty one, not the app's "(no subject)"
        if (acc != null && d.optString("body_html").isEmpty())
            d.put("body_html", d.optString("initial_body") + "<div><br></div><div id=\"signature\">" + signature(acc) + "</div>").put("signature_div_id", "signature");
        reply("NewDraft", obj("message", acc == null ? d : d.put("account_uid", acc.getString("UUID"))));
    }

    /** SaveDraft keeps the draft (the next Settings carries it); DeleteDraft drops it. */
    private void draft(String cmd, JSONObject j) throws Exception {
        JSONObject d = j.optJSONObject("message") == null ? new JSONObject() : copy(j.getJSONObject("message"));
        String uuid = j.optString("uuid", d.optString("uuid"));
        if (cmd.equals("DeleteDraft")) {
            box.drafts.remove(uuid);
            box.outbox.remove(uuid);
        } else {
            uuid = uuid.isEmpty() ? "draft-" + (++serial) : uuid;
            JSONObject old = box.drafts.get(uuid), acc = account(d.optString("account_uid"));
            d.put("uuid", uuid).put("account_uid", acc == null ? "" : acc.getString("UUID")).put("modified_utc_seconds", now())
                    .put("created_utc_seconds", old == null ? now() : old.optLong("created_utc_seconds"));
            if (!d.has("other_headers")) d.put("other_headers", new JSONArray());
            box.drafts.put(uuid, d);
        }
        dropFolderDraft(uuid);
    }

    private void dropFolderDraft(String uuid) throws Exception {
        if (uuid.startsWith("folder-draft-") && box.messages.remove(Integer.parseInt(uuid.substring(13))) != null) stale();
    }

    /**
     * SendDraft and QuickMessage: the message lands in the account's Sent folder, and a copy in the
     * inbox of each own address it goes to (NewMail). A reply or forward marks its original.
     */
    private void send(JSONObject j) throws Exception {
        JSONObject d = j.optJSONObject("message") == null ? new JSONObject() : j.getJSONObject("message"), acc = account(d.optString("account_uid"));
        String uuid = j.optString("uuid", d.optString("uuid"));
        d.put("uuid", uuid = uuid.isEmpty() ? "draft-" + (++serial) : uuid);
        JSONArray to = addresses(d.optJSONArray("to_infos")), cc = addresses(d.optJSONArray("cc_infos")), bcc = addresses(d.optJSONArray("bcc_infos"));
        String problem = acc == null ? "There is no account to send from." : to.length() + cc.length() + bcc.length() == 0 ? "Add at least one recipient." : null;
        if (problem != null) {
            reply("DraftSendingStatus", obj("uuid", uuid, "success", false, "message", problem));
            reply("DraftDeliveryStatus", obj("uuid", uuid, "success", false));
            return;
        }
        String uid = acc.getString("UUID");
        reply("DraftActionStatus", obj("uuid", uuid, "queued", false, "running", true, "attempts", 1));
        JSONArray aliases = acc.getJSONObject("outgoing").getJSONArray("aliases");
        int alias = d.optInt("alias");
        JSONObject from = obj("friendlyName", acc.getJSONObject("outgoing").optString("name"), "address",
                alias > 0 && alias <= aliases.length() ? aliases.getJSONObject(alias - 1).optString("address") : acc.getString("email_address"));
        String html = d.optString("body_html").isEmpty() ? d.optString("initial_body") : d.optString("body_html");
        JSONObject m = message(uid, folderName(uid, "sent"), from, to, cc, d.optString("subject"), html, SEEN);
        m.put("bcc", bcc).put("attachments", attachmentsFromFiles(d.optJSONArray("attachments")));
        Matcher original = Pattern.compile("(reply|forward)-(\\d+)-.*").matcher(uuid);
        if (original.matches() && box.messages.containsKey(Integer.parseInt(original.group(2)))) {
            JSONObject o = box.messages.get(Integer.parseInt(original.group(2)));
            o.put("flags", o.getInt("flags") | (original.group(1).equals("reply") ? ANSWERED : FORWARDED));
        }
        box.drafts.remove(uuid);
        box.outbox.remove(uuid);
        dropFolderDraft(uuid);
        reply("DraftSendingStatus", obj("uuid", uuid, "success", true, "message", "Message sent"));
        reply("DraftDeliveryStatus", obj("uuid", uuid, "success", true));
        box.sent.put(uuid, obj("mid", m.getInt("mid"), "copies", deliver(m, list(to, cc, bcc), "", "attachments", m.getJSONArray("attachments")),
                "time", now(), "draft", d));
        stale();
    }

    /** A copy of m (with key: value) in the inbox of each own address among the recipients but skip; NewMail tells of them. */
    private JSONArray deliver(JSONObject m, List<JSONObject> recipients, String skip, String key, Object value) throws Exception {
        JSONArray copies = new JSONArray(), arrived = new JSONArray();
        Set<String> done = new LinkedHashSet<>(Collections.singleton(skip));
        for (JSONObject r : recipients) {
            JSONObject owner = accountFor(address(r));
            if (owner == null || !done.add(address(r))) continue;
            JSONObject c = message(owner.getString("UUID"), folderName(owner.getString("UUID"), "inbox"), m.getJSONObject("from"), m.getJSONArray("to"),
                    m.getJSONArray("cc"), m.optString("subject"), m.optString("html"), 0).put(key, new JSONObject(obj("v", value).toString()).get("v"));
            box.fresh.add(c.getInt("mid"));
            copies.put(c.getInt("mid"));
            arrived.put(obj("mid", c.getInt("mid")));
        }
        if (arrived.length() > 0) {
            reply("NewMail", obj("messages", arrived));
            uiMailboxes();
        }
        return copies;
    }

    /** A sent message can be called back for a minute, while no delivered copy has been read, and a held one always; it goes back to the drafts. */
    private void unsend(String uuid) throws Exception {
        JSONObject s = box.sent.get(uuid), held = box.outbox.remove(uuid);
        JSONArray copies = s == null ? new JSONArray() : s.getJSONArray("copies");
        String why = held != null ? null : s == null ? "This message was not sent from here." : now() - s.getLong("time") > 60 ? "More than a minute has passed since it was sent." : null;
        for (int mid : ids(copies.toString()))
            if (why == null && box.messages.containsKey(mid) && (box.messages.get(mid).getInt("flags") & SEEN) != 0) why = "A recipient has already read it.";
        if (why != null) {
            reply("UnsendDraft", obj("uuid", uuid, "success", false, "unsend_title", "Too late to unsend", "unsend_description", why));
            return;
        }
        if (held != null) {   // held in the outbox, never sent: back to the drafts
            box.drafts.put(uuid, held.put("modified_utc_seconds", now()));
        } else {
            box.messages.remove(s.getInt("mid"));
            box.messages.keySet().removeAll(ids(copies.toString()));
            box.fresh.removeAll(ids(copies.toString()));
            box.sent.remove(uuid);
            box.drafts.put(uuid, s.getJSONObject("draft").put("created_utc_seconds", now()).put("modified_utc_seconds", now()));
        }
        reply("UnsendDraft", obj("uuid", uuid, "success", true, "unsend_title", "Message unsent", "unsend_description", "It is back in your drafts."));
        uiMailboxes();
        stale();
    }

    // ------------------------------------------------------------------ people, tags, contacts

    private void autoComplete(JSONObject j) throws Exception {
        String p = j.optString("prefix").trim().toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (JSONObject a : people().values()) {
            String n = name(a).toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && list.length() < 10 && (address(a).startsWith(p) || n.startsWith(p) || n.contains(" " + p)))
                list.put(obj("address", address(a), "full_name", a.optString("friendlyName")));
        }
        reply("AutoCompleteSuggestions", obj("id", j.optString("id"), "suggestions", list));
    }

    private void tagAutoComplete(JSONObject j) throws Exception {
        String p = j.optString("prefix").replace("#", "").toLowerCase(Locale.ROOT);
        Set<String> tags = new TreeSet<>();
        for (JSONObject m : box.messages.values()) tags.addAll(strings(m.getJSONArray("tags")));
        for (Set<String> s : box.senderTags.values()) tags.addAll(s);
        JSONArray list = new JSONArray();
        for (String t : tags)
            if (t.toLowerCase(Locale.ROOT).startsWith(p) && (j.optInt("limit") <= 0 || list.length() < j.optInt("limit"))) list.put(t);
        reply("TagAutoCompleteSuggestions", obj("id", j.optString("id"), "suggestions", list));
    }

    /** The own address that wrote most with these people, others they write with, and addresses never seen. */
    private void sendingSuggestions(JSONObject j) throws Exception {
        Set<String> given = new LinkedHashSet<>();
        for (JSONObject a : list(addresses(j.optJSONArray("to_infos")), addresses(j.optJSONArray("cc_infos")), addresses(j.optJSONArray("bcc_infos"))))
            given.add(address(a));
        Map<String, Integer> senders = new HashMap<>(), others = new HashMap<>();
        Map<String, JSONObject> people = people();
        for (JSONObject m : box.messages.values()) {
            Set<String> here = new LinkedHashSet<>();
            for (JSONObject a : list(new JSONArray().put(m.getJSONObject("from")), m.getJSONArray("to"), m.getJSONArray("cc"))) here.add(address(a));
            for (String a : Collections.disjoint(here, given) ? Collections.<String>emptySet() : here)
                if (accountFor(a) != null) senders.merge(a, 1, Integer::sum);
                else if (!given.contains(a)) others.merge(a, 1, Integer::sum);
        }
        String sender = account("") == null ? "" : account("").getString("email_address");
        for (Map.Entry<String, Integer> e : senders.entrySet())
            if (e.getValue() > senders.getOrDefault(sender, 0)) sender = e.getKey();
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(others.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JSONArray add = new JSONArray(), first = new JSONArray();
        for (Map.Entry<String, Integer> e : ranked.subList(0, Math.min(ranked.size(), j.optInt("limit", 5))))
            add.put(obj("full_name", people.get(e.getKey()).optString("friendlyName"), "address", e.getKey()));
        for (String a : given)
            if (!people.containsKey(a)) first.put(a);
        reply("SendingSuggestionResults", obj("id", j.optString("id"), "sender_suggestion", sender, "add_suggestions", add,
                "first_time_recipient_emails", first));
    }

    /**
     * InviteView: everyone the user knows, with whether they already use this server (can_encrypt)
     * and were invited; SendInvitations: invites the given addresses.
     */
    private void invitations(String cmd, JSONArray suggestions) throws Exception {
        Set<String> asked = new LinkedHashSet<>(), users = new LinkedHashSet<>();
        for (JSONObject s : list(suggestions)) asked.add(address(s.optJSONObject("address_info")));
        for (Box b : boxes.values())
            for (JSONObject a : b.accounts.values()) users.add(a.optString("email_address").toLowerCase(Locale.ROOT));
        if (cmd.equals("SendInvitations")) box.invited.addAll(asked);
        for (String a : cmd.equals("InviteView") ? people().keySet() : asked)
            if (!own().contains(a))
                reply("EmailAddressEncryptionResults", obj("email_address", a, "can_encrypt", users.contains(a), "invited", box.invited.contains(a),
                        "success", a.contains("@")));
    }

    private void contactView(String name, String filter) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : box.contacts.values())
            if (text(c).contains(filter.toLowerCase(Locale.ROOT)))
                list.put(obj("cid", c.getInt("cid"), "name", c.getJSONObject("vcard").optString("full_name")));
        reply("ContactViewInfo", obj("name", name, "contacts", list));
    }

    private void contactDetails(List<Integer> cids) throws Exception {
        JSONArray list = new JSONArray();
        for (int cid : cids)
            if (box.contacts.containsKey(cid)) list.put(box.contacts.get(cid));
        reply("ContactDetails", obj("contacts", list));
    }

    /** vCard 3.0 cards as the app writes them; a card without an address, or with a known one, is skipped. */
    private void importContacts(File file) throws Exception {
        for (String card : new String(read(file), StandardCharsets.UTF_8).replaceAll("\r?\n[ \t]", "").split("(?i)BEGIN:VCARD")) {
            JSONObject v = obj("full_name", "", "street", new JSONArray(), "city", "", "region", "", "zip", "", "country", "",
                    "online", new JSONArray(), "phone", new JSONArray());
            String n = ";";
            for (String line : card.split("\r?\n")) {
                String head = line.replaceAll(":.*", "").toUpperCase(Locale.ROOT), field = head.replaceAll(";.*", "");
                String value = line.substring(line.indexOf(':') + 1).trim().replace("\\,", ",").replace("\\;", ";").replace("\\n", "\n");
                Matcher t = Pattern.compile("TYPE=([A-Z]+)").matcher(head);
                String type = t.find() ? t.group(1).charAt(0) + t.group(1).substring(1).toLowerCase(Locale.ROOT) : "Other";
                String[] a = (value + ";;;;;;;").split(";", -1);
                if (field.equals("FN")) v.put("full_name", value);
                else if (field.equals("N")) n = value;
                else if (field.equals("EMAIL")) v.getJSONArray("online").put(obj("type", type.matches("Pref|Work|Home") ? type : "Other", "address", value));
                else if (field.equals("TEL")) v.getJSONArray("phone").put(obj("type", type.equals("Fax") ? "FAX" : type.equals("Cell") ? "Mobile"
                        : type.matches("Work|Home|Pager|Mobile") ? type : "Other", "number", value));
                else if (field.equals("ADR")) v.put("street", new JSONArray(a[2].isEmpty() ? Collections.emptyList() : Collections.singletonList(a[2])))
                        .put("city", a[3]).put("region", a[4]).put("zip", a[5]).put("country", a[6]);
            }
            String[] p = (n + ";;").split(";", -1);
            if (v.getString("full_name").isEmpty()) v.put("full_name", (p[1] + " " + p[2] + " " + p[0]).trim().replaceAll("\\s+", " "));
            JSONObject first = v.getJSONArray("online").optJSONObject(0);
            if (first == null || people().containsKey(address(first))) continue;
            int cid = box.contacts.isEmpty() ? 1 : box.contacts.lastKey() + 1;
            box.contacts.put(cid, obj("cid", cid, "UUID", "contact-" + (++serial), "vcard", v));
        }
        contactView("import", "");
    }

    // ------------------------------------------------------------------ calendar

    /** accept / tentative / decline answer the organizer (the answer goes to Sent); cancel / remove drop the appointment. */
    private void respond(List<Integer> mids, String response) throws Exception {
        String verb = response.equals("accept") ? "Accepted" : response.equals("decline") ? "Declined" : response.startsWith("tentative") ? "Tentative" : null;
        for (int mid : mids) {
            JSONObject m = box.messages.get(mid), a = m.optJSONObject("appointment"), acc = account(m.optString("account"));
            if (a == null) continue;
            if (response.matches("cancel|remove")) {
                if (kind(m).equals("calendar")) box.messages.remove(mid);
                else m.remove("appointment");
            } else if (verb != null) {
                a.put("my_response", verb.equals("Tentative") ? "tentative" : response).put("is_response_required", false).put("invite", false);
                JSONObject me = obj("friendlyName", acc.getJSONObject("outgoing").optString("name"), "address", acc.getString("email_address"));
                message(acc.getString("UUID"), folderName(acc.getString("UUID"), "sent"), me, new JSONArray().put(a.optJSONObject("organizer")),
                        new JSONArray(), verb + ": " + m.optString("subject"), "<p>" + name(me) + ": " + verb.toLowerCase(Locale.ROOT) + ".</p>", SEEN);
            } else {
                out.log("RespondToMeeting: " + response + " is left to the app");
            }
        }
        messages(mids, false, true);
        stale();
    }

    /** The appointment lands in the chosen calendar folder; attendees at own addresses get an invitation (NewMail). */
    private void createAppointment(JSONObject a) throws Exception {
        String uid = account(a.optString("account_uid")).getString("UUID");
        JSONArray f = folderEntry(uid, a.optString("folder")), attendees = addresses(a.optJSONArray("required_attendees_infos"));
        JSONObject organizer = addressOf(a.optJSONObject("organizer") == null ? new JSONObject() : a.getJSONObject("organizer"));
        if (organizer.optString("address").isEmpty()) organizer.put("address", account(uid).getString("email_address"));
        long start = a.optLong("start_utc_seconds");
        JSONObject appt = obj("start_utc_seconds", start, "end_utc_seconds", Math.max(a.optLong("end_utc_seconds"), start + 1800),
                "is_all_day", a.optBoolean("is_all_day"), "subject", a.optString("subject"), "location", a.optString("location"), "organizer", organizer,
                "required_attendees_infos", attendees, "optional_attendees_infos", addresses(a.optJSONArray("optional_attendees_infos")),
                "my_response", "organizer", "body_html", a.optString("body_html"));
        JSONObject m = message(uid, f == null ? folderName(uid, "calendar") : f.getString(0), organizer, attendees, new JSONArray(),
                a.optString("subject"), a.optString("body_html"), SEEN);
        m.put("appointment", appt.put("calendar_uid", "cal-" + m.getInt("mid")));
        deliver(m, list(attendees), address(organizer), "appointment",
                copy(appt).put("my_response", "noresponsereceived").put("is_response_required", true).put("invite", true));
        stale();
    }

    // ------------------------------------------------------------------ settings

    private void settings(String cmd, JSONObject j) throws Exception {
        String uid = j.optString("UUID");
        JSONObject device = box.prefs.getJSONObject("device");
        switch (cmd) {
            case "SaveSetting": set(j.getString("path"), value(j)); break;
            case "RemoveSetting": set(j.getString("path"), null); break;
            case "SaveSettingsBatch":
                for (JSONObject s : list(j.getJSONArray("save_settings"))) set(s.getString("path"), value(s));
                break;
            case "SaveReplyOptions": box.prefs.getJSONObject("general").put("reply", j.getJSONObject("reply")); break;
            case "DeviceSettings":
                for (String key : keys(j))
                    if (!key.matches("uuid|name")) device.put(key, j.get(key));
                break;
            case "AddMailbox":
                for (JSONObject t : list(box.catalog))
                    if (t.optString("UUID").equals(j.optString("mailbox_source_uuid"))) {
                        String uuid = "mb-" + (++serial);
                        box.mailboxes.put(uuid, copy(t).put("UUID", uuid).put("source_UUID", t.getString("UUID")).put("sort_index", box.mailboxes.size())
                                .put("limit", 0).put("notify", false));
                    }
                break;
            case "RemoveAccount":
                box.accounts.remove(uid);
                box.messages.values().removeIf(m -> m.optString("account").equals(uid));
                box.drafts.values().removeIf(d -> d.optString("account_uid").equals(uid));
                for (String key : keys(device.optJSONObject("local_storage")))
                    if (key.startsWith(uid)) device.getJSONObject("local_storage").remove(key);
                break;
        }
        if (cmd.equals("AddMailbox")) catalog();
        if (cmd.equals("RemoveAccount")) stale();
    }

    private static Object value(JSONObject s) {
        return s.opt("value") == JSONObject.NULL ? null : s.opt("value");
    }

    /** Writes (or, for null, removes) the setting at a dotted path. Account and mailbox UUIDs and local_storage keys may hold dots. */
    private void set(String path, Object value) throws Exception {
        JSONObject node = box.prefs;
        String rest = path;
        if (path.matches("(accounts|mailboxes)\\..*")) {
            Map<String, JSONObject> map = path.startsWith("accounts.") ? box.accounts : box.mailboxes;
            String tail = path.substring(path.indexOf('.') + 1), key = tail.replaceAll("\\..*", "");
            for (String k : map.keySet())
                if ((tail.equals(k) || tail.startsWith(k + ".")) && k.length() > key.length()) key = k;
            rest = tail.substring(Math.min(tail.length(), key.length() + 1));
            if (rest.isEmpty() && value == null) map.remove(key);
            if (rest.isEmpty() || map.get(key) == null && (map == box.accounts || value == null)) return;
            if (map.get(key) == null)
                map.put(key, obj("UUID", key, "label", "Mailbox", "icon_id", "misc-all-messages", "color_name", "", "search_tokens", new JSONArray(),
                        "basis", "$conversation", "criterion", "time", "presentation", "list", "enabled", true, "sort_index", map.size()));
            node = map.get(key);
        } else if (path.startsWith("device.local_storage.")) {
            rest = "local_storage." + path.substring(21).replace(".", "\u0000");
            node = box.prefs.getJSONObject("device");
        }
        String[] parts = rest.split("\\.");
        for (int i = 0; i < parts.length - 1 && node != null; i++) {
            if (node.optJSONObject(parts[i]) == null && value != null) node.put(parts[i], new JSONObject());
            node = node.optJSONObject(parts[i]);
        }
        if (node != null) node.put(parts[parts.length - 1].replace("\u0000", "."), value);
    }

    /** Bits per second over the last seconds: mail received and sent for the account, and for all accounts. */
    private void bandwidth(String account, int seconds) throws Exception {
        long[] bytes = new long[4];   // in, out, account in, account out
        for (JSONObject m : box.messages.values())
            if (m.optLong("time") >= now() - seconds) {
                int sent = kind(m).equals("sent") ? 1 : 0;
                bytes[sent] += size(m);
                bytes[2 + sent] += m.optString("account").equals(account) ? size(m) : 0;
            }
        reply("Bandwidth", obj("estimates", new JSONArray().put(obj("account_uid", account, "incoming_bps", bytes[2] * 8 / seconds,
                "outgoing_bps", bytes[3] * 8 / seconds)), "fetchers", 1, "global", obj("incoming_bps", bytes[0] * 8 / seconds, "outgoing_bps", bytes[1] * 8 / seconds)));
    }

    /** A ConnectionStatus for each account and direction whose answer or server settings changed since the last one. */
    private void connections() throws Exception {
        for (JSONObject a : box.accounts.values())
            for (String side : new String[]{"incoming", "outgoing"}) {
                JSONObject d = a.getJSONObject(side), cert = certificate(d.optString("server"));
                String server = d.optString("server"), fp = cert == null ? "" : cert.getString("fingerprint");
                JSONObject trusted = path(box.prefs, "general.security.trusted_certificates." + fp);
                String problem = d.optBoolean("disabled") ? "disabled" : cert != null && (trusted == null || !fp.equals(trusted.optString("fingerprint")))
                        ? "cert_validation_failure" : d.optBoolean("deferred") ? "deferred" : null;
                JSONObject st = obj("account_uid", a.getString("UUID"), "protocol", d.optString("protocol", side.equals("incoming") ? "IMAP" : "SMTP"),
                        "success", problem == null, "server", server, "port", d.optInt("port"), "problems", problem == null ? new JSONObject() : obj(problem, true),
                        "best_attempt", "cert_validation_failure".equals(problem) ? obj("validation_error", "The server's certificate is self-signed.",
                                "transport", server + ":" + d.optInt("port"), "certificate", cert) : new JSONObject());
                String key = a.getString("UUID") + side, state = st + d.optString("user") + "\u0000" + d.optString("password");
                if (!state.equals(connected.put(key, state))) reply("ConnectionStatus", st);
            }
    }

    /** The object at a dotted path, or null. */
    private static JSONObject path(JSONObject o, String path) {
        for (String p : path.split("\\.")) o = o == null ? null : o.optJSONObject(p);
        return o;
    }

    /** The self-signed certificate shown by the servers of one of the seed's self_signed_domains (host: the domain or a server in it), else null. */
    private JSONObject certificate(String host) throws Exception {
        for (String d : strings(seed.optJSONArray("self_signed_domains")))
            if (host.equalsIgnoreCase(d) || host.toLowerCase(Locale.ROOT).endsWith("." + d))
                return obj("fingerprint", Integer.toHexString(d.hashCode()), "version", 3, "common_name", "*." + d, "issuer_text", "CN=*." + d,
                        "subject_text", "CN=*." + d, "not_before", born - 86400 * 30, "not_after", born + 86400 * 335);
        return null;
    }

    // ------------------------------------------------------------------ account discovery

    /**
     * A provider stand-in: a well-formed address classifies; discovery signs in whoever gives a
     * password (the account's, or the servers' on manual entry) or an OAuth token, as a plain sign-in
     * would; ADD makes the account with the standard folders. OAuth runs through OAUTH_START (client
     * data) and OAUTH_PRE_CLASSIFY (the code echoed). Servers of the seed's self_signed_domains show a
     * self-signed certificate: CLASSIFY says UNTRUSTED, DISCOVER asks whether to trust it, ANSWERS decide.
     */
    private void discovery(JSONObject j) throws Exception {
        String uuid = j.optString("UUID"), state = j.optString("state");
        JSONObject s = discovery.computeIfAbsent(uuid, k -> new JSONObject()), account = j.optJSONObject("account"), oauth = j.optJSONObject("oauth_info"),
                r = obj("UUID", uuid, "mode", "TRUSTED", "state", state);
        if (account != null && !account.optString("email_address").isEmpty()) s.put("email", account.getString("email_address").trim());
        if (account != null && account.has("email_address")) s.put("servers", servers(account.getString("email_address").trim(), account));
        if (state.equals("OAUTH_PRE_CLASSIFY") && !s.optString("email").contains("@")) {
            String provider = oauth.optString("provider", s.optString("provider", "mail"));
            s.put("email", uuid.matches("[^:@]+@[^:]+:.*") ? uuid.substring(0, uuid.indexOf(':'))
                    : user.replaceAll("[^A-Za-z0-9._-]", "") + "@" + (provider.contains(".") ? provider : provider + ".example"));
        }
        String email = s.optString("email"), pw = account == null ? "" : account.optString("password");
        for (String side : new String[]{"incoming", "outgoing"})
            if (pw.isEmpty() && account != null && account.optJSONObject(side) != null) pw = account.getJSONObject(side).optString("password");
        boolean valid = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), signedIn = !pw.isEmpty() ? login(email) == null || login(email).equals(pw)
                : s.optBoolean("signed_in") || account != null && account.has("oauth");
        JSONObject cert = valid ? certificate(domain(email)) : null;
        JSONObject servers = s.has("servers") ? s.getJSONObject("servers") : servers(email, null);
        s.put("signed_in", signedIn);
        if (cert != null) r.put("mode", "UNTRUSTED");
        if (state.matches("CLASSIFY|DISCOVER|ADD") && valid && accountFor(email) != null) {
            reply("SettingsDiscovery", r.put("state", "DUPLICATE"));
        } else if (state.matches("CLASSIFY|DISCOVER") && !valid) {
            reply("SettingsDiscovery", r.put("state", "HELP").put("help", new JSONArray().put(obj("message",
                    "Enter your full e-mail address, such as name@example.org.", "url", ""))));
        } else if (state.equals("CLASSIFY")) {
            reply("SettingsDiscovery", r.put("account", servers));
        } else if (state.equals("DISCOVER") && cert != null && signedIn && !s.optBoolean("cert_trusted")) {
            JSONObject in = servers.getJSONObject("incoming");
            s.put("ready", false).put("question", "cert-" + in.optString("server"));
            reply("SettingsDiscovery", r.put("state", "QUESTIONS").put("questions", new JSONArray().put(obj("key", s.getString("question"),
                    "question_type", "ALLOWCERTIFICATE", "provider", domain(email), "server", in.optString("server"), "protocol", in.optString("protocol", "IMAP"),
                    "port", in.optInt("port", 993), "aliases", new JSONArray(), "server_matches_cert", true,
                    "validation_error", "The server's certificate is self-signed.", "certificate", cert, "validation_flags", obj("self_signed", true)))));
        } else if (state.equals("DISCOVER") || state.equals("ANSWERS") && s.has("question")) {
            for (JSONObject a : state.equals("ANSWERS") ? list(j.optJSONArray("answers")) : Collections.<JSONObject>emptyList())
                if (a.optString("key").equals(s.optString("question"))) s.put("cert_trusted", a.optBoolean("answer"));
            boolean trusted = !s.has("question") || s.optBoolean("cert_trusted"), ok = signedIn && trusted;
            JSONObject result = obj("result", ok ? "GOOD" : "FAIL", "auth_failure", !signedIn, "summary_message", ok ? "Signed in to " + domain(email) + "."
                    : signedIn ? "The certificate of " + domain(email) + " was not trusted." : "The server at " + domain(email) + " refused the password.");
            s.put("ready", ok);
            reply("SettingsDiscovery", r.put("state", "RESULT").put("incoming_result", result).put("outgoing_result", copy(result))
                    .put("account", ok ? copy(servers).put("icon_id", "misc-all-messages") : null));
        } else if (state.equals("ANSWERS")) {
            reply("SettingsDiscovery", r.put("state", "QUESTIONS").put("questions", new JSONArray()));
        } else if (state.equals("OAUTH_START")) {
            s.put("provider", oauth.optString("provider"));
            reply("SettingsDiscovery", r.put("oauth_info", obj("client_id", "stand-in-client", "client_secret", "stand-in-secret",
                    "scope", "email profile mail", "token_url", "https://accounts.example/token")));
        } else if (state.equals("OAUTH_PRE_CLASSIFY")) {
            s.put("signed_in", true).put("ready", true);
            reply("SettingsDiscovery", r.put("oauth_info", obj("authorization_code", oauth.optString("authorization_code"))).put("account",
                    servers(email, null).put("icon_id", "misc-all-messages").put("email_address", email).put("oauth", obj("refresh_token", "refresh-" + (++serial)))));
        } else if (state.equals("ADD") && s.optBoolean("ready") && valid) {
            String uid = "acct-" + (++serial);
            JSONObject acc = newAccount(uid, email, account("") == null ? "" : account("").getJSONObject("outgoing").optString("name"),
                    seed.getJSONArray("accounts").getJSONObject(0).getJSONArray("folders"), j.optString("icon_id", "misc-all-messages"), j.optString("color_name"));
            box.accounts.put(uid, acc);
            if (cert != null && s.optBoolean("cert_trusted")) set("general.security.trusted_certificates." + cert.getString("fingerprint"), cert);
            discovery.remove(uuid);
            reply("Settings", settingsWire());   // the account first, then its folders
            reply("Origins", obj("origins", origins(Collections.singletonList(acc))));
            stale();
        } else {
            if (state.equals("CLOSE")) discovery.remove(uuid);
            else out.log("SettingsDiscovery " + state + " ignored for " + uuid);
        }
    }

    /** The password the mail servers hold for an address (seed's server_logins), or null: then they take any. */
    private String login(String email) {
        for (JSONObject l : list(seed.optJSONArray("server_logins")))
            if (l.optString("email_address").equalsIgnoreCase(email)) return l.optString("password");
        return null;
    }

    /** The incoming and outgoing servers: as given (manual entry, password left out), else the provider's usual ones. */
    private static JSONObject servers(String email, JSONObject given) throws Exception {
        JSONObject in = given == null || given.optJSONObject("incoming") == null ? null : copy(given.getJSONObject("incoming")),
                o = given == null || given.optJSONObject("outgoing") == null ? null : copy(given.getJSONObject("outgoing"));
        if (in != null) in.remove("password");
        if (o != null) o.remove("password");
        return obj("incoming", in != null ? in : obj("user", email, "port", 993, "protocol", "IMAP", "server", "imap." + domain(email)),
                "outgoing", o != null ? o : obj("user", email, "port", 465, "protocol", "SMTP", "server", "smtp." + domain(email)));
    }

    // ------------------------------------------------------------------ the remembered user (UI commands SaveToFile, Logout)

    static synchronized JSONObject remembered(File dir) {
        try {
            return new JSONObject(new String(read(new File(dir, REMEMBERED)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** SaveToFile: this user logs in by itself at the next start. Logout (user null) or a removed user: nobody does. */
    static synchronized void remember(File dir, String user, String removed) throws Exception {
        JSONObject r = remembered(dir);
        Set<String> known = new LinkedHashSet<>(strings(r.optJSONArray("known")));
        known.remove(removed);
        if (user != null) known.add(user);
        r.put("current", user).put("known", new JSONArray(known));
        write(new File(dir, REMEMBERED), r.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ model

    /** A user's data: the seeded mail for the seeded user; for a new user only the default mailboxes and settings, on a device not yet trusted. */
    private Box newBox(boolean seeded) throws Exception {
        Box b = new Box(), current = box;
        JSONObject seed = copy(this.seed);
        for (JSONObject mb : list(seed.getJSONArray("mailboxes"))) b.mailboxes.put(mb.getString("UUID"), mb);
        b.catalog = seed.getJSONArray("catalog");
        b.prefs = obj("general", seed.getJSONObject("general"), "device", seed.getJSONObject("device"));
        if (!seeded) {
            b.prefs.getJSONObject("general").getJSONObject("signature").put("predefined", new JSONArray());
            b.prefs.getJSONObject("device").put("have_security_question", false).put("trusted", false);
            return b;
        }
        box = b;
        for (JSONObject a : list(seed.getJSONArray("accounts"))) {
            JSONObject acc = newAccount(a.getString("UUID"), a.getString("email_address"), a.optString("name"), a.getJSONArray("folders"), "misc-all-messages", "blue");
            acc.getJSONObject("outgoing").put("aliases", a.optJSONArray("aliases") == null ? new JSONArray() : a.getJSONArray("aliases"));
            b.accounts.put(acc.getString("UUID"), acc);
        }
        long now = now();
        for (JSONObject s : list(seed.getJSONArray("messages"))) {
            JSONObject m = obj("mid", s.getInt("mid"), "account", s.optString("account", account("").getString("UUID")), "folder", s.getString("folder"),
                    "from", addressOf(s.getString("from")), "to", addresses(s.optJSONArray("to")), "cc", addresses(s.optJSONArray("cc")),
                    "subject", s.optString("subject"), "html", s.optString("html"), "time", now - s.optLong("hours_ago") * 3600,
                    "flags", (s.optBoolean("unread") ? 0 : SEEN) | (s.optBoolean("flagged") ? FLAGGED : 0) | (s.optBoolean("draft") ? DRAFT : 0),
                    "relevance", s.optDouble("relevance", 0.5), "tags", s.optJSONArray("tags") == null ? new JSONArray() : s.getJSONArray("tags"),
                    "attachments", s.optJSONArray("attachments") == null ? new JSONArray() : s.getJSONArray("attachments"), "semantics", s.optJSONObject("semantics"));
            for (int i = 0; i < m.getJSONArray("attachments").length(); i++) m.getJSONArray("attachments").getJSONObject(i).put("part_number", i + 2);
            JSONObject a = s.optJSONObject("appointment");
            if (a != null) {
                long start = (now / 3600 + a.optLong("starts_in_hours")) * 3600;
                boolean invite = a.optBoolean("invite");
                JSONArray people = new JSONArray();
                for (JSONObject p : list(m.getJSONArray("to"), m.getJSONArray("cc"))) people.put(copy(p).put("response_type", "noresponsereceived"));
                m.put("appointment", obj("start_utc_seconds", start, "end_utc_seconds", start + a.optLong("minutes", 60) * 60, "is_all_day", false,
                        "subject", m.getString("subject"), "location", a.optString("location"), "required_attendees_infos", people,
                        "organizer", copy(m.getJSONObject("from")).put("response_type", "organizer"), "invite", invite,
                        "my_response", invite ? "noresponsereceived" : "organizer", "is_response_required", invite,
                        "calendar_uid", "cal-" + m.getInt("mid"), "body_html", m.getString("html")));
            }
            if (s.optBoolean("pending")) b.pending.add(m);
            else b.messages.put(m.getInt("mid"), m);
        }
        for (JSONObject c : list(seed.getJSONArray("contacts"))) b.contacts.put(c.getInt("cid"), c);
        for (String k : new String[]{"drafts", "outbox"})   // saved drafts; mail held for sending (its last attempt failed)
            for (JSONObject d : list(seed.optJSONArray(k)))
                (k.equals("drafts") ? b.drafts : b.outbox).put(d.getString("uuid"), d.put("created_utc_seconds", now - d.optLong("hours_ago") * 3600)
                        .put("modified_utc_seconds", now - d.optLong("hours_ago") * 3600).put("other_headers", new JSONArray()));
        box = current;
        return b;
    }

    private JSONObject newAccount(String uuid, String email, String name, JSONArray folders, String icon, String color) throws Exception {
        String archive = "";
        for (int i = 0; i < folders.length(); i++)
            if (folders.getJSONArray(i).getString(2).equals("archive")) archive = folders.getJSONArray(i).getString(0);
        return obj("UUID", uuid, "email_address", email, "sort_index", box == null ? 0 : box.accounts.size(),
                "incoming", obj("user", email, "server", "imap." + domain(email), "port", 993, "disabled", false, "deferred", false,
                        "capabilities", obj("folders", 1), "archive_folder", archive),
                "outgoing", obj("user", email, "server", "smtp." + domain(email), "port", 465, "disabled", false, "deferred", false, "name", name,
                        "aliases", new JSONArray(), "signature", obj("predefined", new JSONArray()),
                        "smime", obj("enabled", false, "sign_by_default", false, "encrypt_by_default", false, "sign_by_default_initialized", true)),
                "icon_id", icon, "color_name", color, "online", true, "disabled", false, "include_in_unified", true, "folders", new JSONArray(folders.toString()));
    }

    /** Stores a new message under the next free mid. */
    private JSONObject message(String account, String folder, JSONObject from, JSONArray to, JSONArray cc, String subject, String html, int flags)
            throws Exception {
        serial = Math.max(serial + 1, box.messages.isEmpty() ? 0 : box.messages.lastKey() + 1);
        JSONObject m = obj("mid", serial, "account", account, "folder", folder, "from", copy(from), "to", to, "cc", cc, "subject", subject, "html", html,
                "time", now(), "flags", flags, "tags", new JSONArray(), "relevance", 0.5, "attachments", new JSONArray());
        box.messages.put(serial, m);
        return m;
    }

    /** The account with that UUID, else the first one (null when there is none). */
    private JSONObject account(String uuid) {
        return box.accounts.containsKey(uuid) ? box.accounts.get(uuid) : box.accounts.isEmpty() ? null : box.accounts.values().iterator().next();
    }

    /** The own account an address belongs to (as its address or an alias), or null. */
    private JSONObject accountFor(String address) {
        for (JSONObject a : box.accounts.values())
            if (own(a).contains(address.toLowerCase(Locale.ROOT))) return a;
        return null;
    }

    private Set<String> own(JSONObject... accounts) {
        Set<String> own = new LinkedHashSet<>();
        for (JSONObject a : accounts.length > 0 ? Arrays.asList(accounts) : box.accounts.values()) {
            own.add(a.optString("email_address").toLowerCase(Locale.ROOT));
            for (JSONObject alias : list(a.optJSONObject("outgoing").optJSONArray("aliases"))) own.add(address(alias));
        }
        return own;
    }

    /** Whether "who" (a UUID, address or name) names the account; a name that fits no account fits all. */
    private boolean accountIs(String uuid, String who) {
        boolean known = false;
        for (JSONObject a : box.accounts.values()) known |= names(a).contains(who.toLowerCase(Locale.ROOT));
        return !known || box.accounts.containsKey(uuid) && names(box.accounts.get(uuid)).contains(who.toLowerCase(Locale.ROOT));
    }

    private static List<String> names(JSONObject a) {
        return Arrays.asList(a.optString("UUID").toLowerCase(Locale.ROOT), a.optString("email_address").toLowerCase(Locale.ROOT),
                a.optJSONObject("outgoing").optString("name").toLowerCase(Locale.ROOT));
    }

    /** An account's folder entry [name, label, kind], found by name or label. */
    private JSONArray folderEntry(String account, String folder) {
        return folder(account, folder, 0, 1);
    }

    /** The account's folder of that kind, by name. */
    private String folderName(String account, String kind) {
        JSONArray f = folder(account, kind, 2, 2);
        return f != null ? f.optString(0) : kind.equals("inbox") ? "INBOX" : kind.substring(0, 1).toUpperCase(Locale.ROOT) + kind.substring(1);
    }

    private JSONArray folder(String account, String value, int i, int j) {
        JSONArray folders = box.accounts.containsKey(account) ? box.accounts.get(account).optJSONArray("folders") : new JSONArray();
        for (int k = 0; k < folders.length(); k++)
            if (folders.optJSONArray(k).optString(i).equalsIgnoreCase(value) || folders.optJSONArray(k).optString(j).equalsIgnoreCase(value))
                return folders.optJSONArray(k);
        return null;
    }

    private String kind(JSONObject m) {
        JSONArray f = folderEntry(m.optString("account"), m.optString("folder"));
        return f == null ? "" : f.optString(2);
    }

    private String signature(JSONObject acc) throws Exception {
        JSONArray own = acc.getJSONObject("outgoing").getJSONObject("signature").optJSONArray("predefined");
        JSONObject general = box.prefs.getJSONObject("general").optJSONObject("signature");
        JSONArray use = own != null && own.length() > 0 ? own : general == null ? null : general.optJSONArray("predefined");
        return use != null && use.length() > 0 ? use.getJSONObject(0).optString("html") : "";
    }

    /** Everyone the user knows, by address: contacts first, then anyone in the mail. */
    private Map<String, JSONObject> people() throws Exception {
        Map<String, JSONObject> p = new LinkedHashMap<>();
        for (JSONObject c : box.contacts.values())
            for (JSONObject o : list(c.getJSONObject("vcard").optJSONArray("online")))
                p.putIfAbsent(address(o), obj("friendlyName", c.getJSONObject("vcard").optString("full_name"), "address", o.optString("address")));
        for (JSONObject m : box.messages.descendingMap().values())
            for (JSONObject a : list(new JSONArray().put(m.getJSONObject("from")), m.getJSONArray("to"), m.getJSONArray("cc"))) p.putIfAbsent(address(a), a);
        return p;
    }

    private JSONObject attachment(JSONObject m, int part) {
        for (JSONObject a : list(m.optJSONArray("attachments")))
            if (a.optInt("part_number") == part) return a;
        return null;
    }

    /** A message's attachments written to the cache, as draft attachments (the app reads "filename" as a path). */
    private JSONArray files(JSONObject m) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject a : list(m.getJSONArray("attachments"))) {
            File f = write(new File(cacheDir, "outgoing/" + m.getInt("mid") + "/" + a.getString("filename")), bytes(a));
            list.put(obj("filename", f.getAbsolutePath(), "mime_type", a.optString("mime_type"), "mime_subtype", a.optString("mime_subtype"), "sort_index", list.length()));
        }
        return list;
    }

    /** A draft's attachments (local paths) read into the parts of a stored message. */
    private static JSONArray attachmentsFromFiles(JSONArray given) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject g : list(given)) {
            File f = new File(g.optString("filename"));
            boolean typed = !g.optString("mime_type").isEmpty();
            list.put(obj("filename", f.getName(), "mime_type", typed ? g.optString("mime_type") : "application", "mime_subtype",
                    typed ? g.optString("mime_subtype") : "octet-stream", "part_number", list.length() + 2,
                    "data", Base64.getEncoder().encodeToString(f.isFile() ? read(f) : new byte[0])));
        }
        return list;
    }

    private static byte[] bytes(JSONObject a) {
        return a.has("data") ? Base64.getDecoder().decode(a.optString("data")) : a.optString("text").getBytes(StandardCharsets.UTF_8);
    }

    private long size(JSONObject m) {
        long n = m.optString("html").length();
        for (JSONObject a : list(m.optJSONArray("attachments"))) n += bytes(a).length;
        return n;
    }

    private String everything(JSONObject m) {
        return text(m.optString("subject") + " " + m.optJSONObject("from") + " " + m.optJSONArray("to") + " " + m.optJSONArray("cc") + " "
                + m.optString("html").replaceAll("<[^>]*>", " ") + " " + m.optJSONArray("tags") + " " + m.optJSONArray("attachments"));
    }

    private boolean tagged(JSONObject m, String tag) {
        Set<String> s = box.senderTags.get(address(m.optJSONObject("from")));
        return strings(m.optJSONArray("tags")).contains(tag) || s != null && s.contains(tag);
    }

    private static void retag(Set<String> tags, JSONObject j) {
        tags.addAll(strings(j.optJSONArray("always_tags")));
        tags.removeAll(strings(j.optJSONArray("never_tags")));
    }

    private static JSONArray tagList(Set<String> tags) throws Exception {
        JSONArray list = new JSONArray();
        for (String t : tags) list.put(obj("uid", t, "text", t, "count", 1));
        return list;
    }

    /** The message ids a "spec" names; a basis operator widens each to its group in the same folder. */
    private List<Integer> target(JSONObject j) {
        JSONObject spec = j.optJSONObject("spec"), loc = spec == null ? null : spec.optJSONObject("locator");
        String op = loc == null ? "" : loc.optString("operator");
        List<Integer> result = new ArrayList<>();
        for (int id : ids(loc == null ? "" : loc.optString("ids"))) {
            JSONObject m = box.messages.get(id);
            for (JSONObject x : m == null ? Collections.<JSONObject>emptyList() : box.messages.values())
                if ((x == m || op.startsWith("$") && x.optString("folder").equals(m.optString("folder"))
                        && x.optString("account").equals(m.optString("account")) && key(x, op).equals(key(m, op))) && !result.contains(x.optInt("mid")))
                    result.add(x.optInt("mid"));
        }
        return result;
    }

    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\d+").matcher(text == null ? "" : text); m.find(); ) ids.add(Integer.parseInt(m.group()));
        return ids;
    }

    /** An address from "Name <a@b>", a bare address, {addrSpec} or {friendlyName (full_name, displayName), address}. */
    private static JSONObject addressOf(Object o) throws Exception {
        JSONObject a = o instanceof JSONObject ? (JSONObject) o : new JSONObject().put("addrSpec", o);
        Matcher m = Pattern.compile("\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*").matcher(a.optString("addrSpec"));
        if (m.matches()) return obj("friendlyName", m.group(1).trim(), "address", m.group(2).trim());
        if (!a.optString("addrSpec").trim().isEmpty()) return obj("friendlyName", "", "address", a.optString("addrSpec").trim());
        return obj("friendlyName", a.optString("friendlyName", a.optString("full_name", a.optString("displayName"))), "address", a.optString("address").trim());
    }

    private static JSONArray addresses(JSONArray given) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; given != null && i < given.length(); i++)
            if (!addressOf(given.get(i)).getString("address").isEmpty()) list.put(addressOf(given.get(i)));
        return list;
    }

    private static List<JSONObject> list(JSONArray... arrays) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONArray a : arrays)
            for (int i = 0; a != null && i < a.length(); i++)
                if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i).replace("#", ""));
        return l;
    }

    private static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        for (Iterator<String> k = o == null ? Collections.<String>emptyIterator() : o.keys(); k.hasNext(); ) l.add(k.next());
        return l;
    }

    private static String address(JSONObject a) {
        return a == null ? "" : a.optString("address").toLowerCase(Locale.ROOT);
    }

    private static String name(JSONObject a) {
        return a == null ? "" : a.optString("friendlyName").isEmpty() ? a.optString("address") : a.optString("friendlyName");
    }

    private static String text(Object json) {
        return json == null ? "" : json.toString().toLowerCase(Locale.ROOT);
    }

    /** A subject without its Re:/Fwd: prefixes: the thread a message belongs to. */
    private static String thread(String subject) {
        return subject.replaceAll("(?i)^((re|fw|fwd|aw)\\s*:\\s*)+", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String domain(String email) {
        return email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
    }

    /** MM/dd/yyyy (as the calendar sends it) to the start of that day, in seconds. */
    private static long day(String date) {
        try {
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(date).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    /** A JSON object from key, value pairs; a null value leaves the key out. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private void reply(String type, JSONObject json) {
        if (type.equals("Settings")) sentSettings = json.toString();
        out.reply(type, json);
    }

    static byte[] read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }
}
