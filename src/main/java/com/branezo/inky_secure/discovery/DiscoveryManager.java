/*
 * Drives account discovery through static state that every caller shares. Request methods send
 * intents to InkyInterfaceService carrying a CoreRequestType, the current uuid and request data,
 * then record the step in requestState. The service's JSON replies come back through
 * handleResponse, which drops replies for any other uuid. It folds each state's data into the
 * static settings, per-server entries and OAuth fields, and announces the outcome as a local
 * DISCOVERY_RESULT broadcast. setContext must run before any request or reply, and setEmailAddress
 * or startOAuth must create a uuid before the requests that check for one.
 */
package com.branezo.inky_secure.discovery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.branezo.inky_secure.HelpMessage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.settings.CertificateErrorFlags;
import com.branezo.inky_secure.settings.CertificateInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryManager {
    /**
     * Address under discovery. reset leaves it alone, so it survives session changes until
     * clearEmail or setEmailAddress replaces it; an OAUTH_PRE_CLASSIFY reply may also overwrite
     * it.
     */
    private static String emailAddress;
    /**
     * Session id sent with every request and checked against each reply's UUID. It is null when no
     * session is open: after closeSession, or when no provider could be derived.
     */
    public static String uuid;
    /**
     * Cleared when a QUESTIONS reply carries no questions, and updateStatus only declares failure
     * after that; reset sets it back to true.
     */
    public static boolean moreQuestionsExpected = true;

    public static ArrayList<DiscoveryQuestion> questions =
            new ArrayList<DiscoveryQuestion>();
    /**
     * Server entries keyed by the host name that questions resolve to; accountStateList holds the
     * same objects in the order they were first seen.
     */
    public static HashMap<String, DiscoveredServer> accountStates =
            new HashMap<String, DiscoveredServer>();
    public static ArrayList<DiscoveredServer> accountStateList =
            new ArrayList<DiscoveredServer>();
    public static ArrayList<DiscoveryAnswer> answers =
            new ArrayList<DiscoveryAnswer>();
    /**
     * Set through setContext and used to start the service, send broadcasts and load strings, so
     * it must be set before those calls.
     */
    static Context context;
    public static boolean trusted;
    public static boolean secureRequired;

    public static ArrayList<HelpMessage> helpMessages;

    public static String clientHint;
    /**
     * Outcome flags written by updateStatus and read by handleResponse. They are cleared before
     * each QUESTIONS or REPROBE reply is parsed, so they are set only by that reply's processing.
     */
    private static boolean discoverySucceeded;
    private static boolean discoveryFailed;
    public static String iconName;
    public static String colorName;
    /**
     * Filled from an account's oauth section and forwarded by requestDiscovery, which derives
     * hasRefreshToken from whether this is null.
     */
    private static String refreshToken;
    public static boolean useOAuthProvider;
    public static String oauthClientId;
    public static String oauthClientSecret;
    public static String oauthScope;
    public static String oauthTokenUrl;
    public static String failureMessage;
    /**
     * Authorization code last sent by sendAuthCode; an OAUTH_PRE_CLASSIFY reply is applied only
     * when it echoes this exact code.
     */
    private static String authCode;
    /**
     * Provider name stored by startOAuth and sent with the auth code and the discovery request;
     * getProviderName returns it only when useOAuthProvider is set.
     */
    private static String provider;
    public static boolean newsletterSignup;
    public static boolean isEws;
    public static boolean hasFreemiumWarning;
    public static String freemiumWarning;

    public static DiscoveryEvent status = DiscoveryEvent.UNKNOWN;
    public static DiscoveryPhase requestState = DiscoveryPhase.UNKNOWN;
    /**
     * Combined best-known incoming and outgoing results. reset replaces these objects rather than
     * clearing them, and updateStatus judges success or failure from their result strings.
     */
    public static ServerSettings incomingSettings = new ServerSettings();
    public static ServerSettings outgoingSettings = new ServerSettings();
    /**
     * Settings entered by the user, passed unchanged in each DiscoverRequest; reset does not touch
     * them.
     */
    public static UserServerSettings userIncomingSettings = new UserServerSettings();
    public static UserServerSettings userOutgoingSettings = new UserServerSettings();

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static void setContext(Context context) {
        DiscoveryManager.context = context;
    }

    /**
     * Copies every field except password and summaryMessage, so the target keeps its own message
     * text.
     */
    private static void copySettings(ServerSettings current, ServerSettings newSettings) {
        current.user = newSettings.user;
        current.port = newSettings.port;
        current.protocol = newSettings.protocol;
        current.server = newSettings.server;
        current.authProblem = newSettings.authProblem;
        current.authFailure = newSettings.authFailure;
        current.result = newSettings.result;
    }

    /**
     * Orders result strings for comparison: null or empty 0, FAIL 1, POOR 2, GOOD 3. Any other
     * string also ranks 0, because rank starts at 0 and no branch matches.
     */
    private static int getResultRank(String result) {
        int rank = 0;
        if (result == null || result.isEmpty()) {
            rank = 0;
        } else if ("FAIL".equals(result)) {
            rank = 1;
        } else if ("POOR".equals(result)) {
            rank = 2;
        } else if ("GOOD".equals(result)) {
            rank = 3;
        }
        return rank;
    }

    /**
     * Overwrites current with newSettings only when the new result ranks higher, or ranks equal or
     * higher and reports an auth problem or failure. Example: current POOR (2) and new POOR with
     * authFailure copies; new FAIL (1) with authFailure against current POOR keeps current; two
     * plain GOOD results keep current.
     */
    private static void keepBetterSettings(ServerSettings current, ServerSettings newSettings) {
        int newResult = getResultRank(newSettings.result);
        int curResult = getResultRank(current.result);
        if (newResult > curResult ||
                (newSettings.authProblem || newSettings.authFailure) && newResult >= curResult) {
            copySettings(current, newSettings);
        }
    }

    /**
     * Files one parsed question under a server entry, creating the entry on first sight. The
     * lookup key is the question's issuer, or else the first name in question.warnings that
     * already has an entry. Related questions therefore share one entry and its accumulated
     * question ids.
     */
    private static void processQuestion(DiscoveryQuestion question) {
        String lookupHost = question.issuer;

        // If the question host is not known yet, use the first name
        // from the question's list that is.
        if (!accountStates.containsKey(lookupHost)) {
            // Names are tried in list order. If none has an entry, the issuer stays the key and a
            // new entry is made for it.
            for (String san : question.warnings) {
                if (accountStates.containsKey(san)) {
                    lookupHost = san;
                    break;
                }
            }
        }

        // Create a server entry for a host we haven't seen before.
        DiscoveredServer accountState;
        if (!accountStates.containsKey(lookupHost)) {
            // A new entry records the session uuid as serverId, the question's subject as host and
            // the lookup key as port, and goes into both the map and the ordered list.
            accountState = new DiscoveredServer();
            accountState.serverId = uuid;
            accountState.host = question.subject;
            accountState.port = lookupHost;
            accountStates.put(lookupHost, accountState);
            accountStateList.add(accountState);
        } else {
            accountState = accountStates.get(lookupHost);
        }

        // trust takes the type of the most recent question, replacing any earlier value on a
        // shared entry.
        accountState.trust = question.trustType;

        // For certificate trust questions, keep the certificate details
        // with the server entry.
        if (question.trustType == TrustLevel.TRUST_CERT) {
            accountState.security = question.certSetting;
            accountState.serverLabel = question.hostLabel;
            accountState.protocol = question.hostSetting;
        }

        // Remember questions whose server matches the certificate.
        if (question.accepted) {
            accountState.questionSet.add(question.issuer);
        }

        // Record the question id for this server.
        accountState.questionIds.add(question.host);

        // Resubmit answers that are pending or were already submitted.
        if (accountState.answersPending) {
            // Both calls run for the same entry when both flags are set.
            accountState.submitAnswers(false);
        }
        if (accountState.answersSubmitted) {
            accountState.submitAnswers(true);
        }
    }

    /**
     * A non-null address starts a fresh session: reset closes the old uuid, then a new one is
     * built from the part after the @. When no domain can be derived, uuid stays null and
     * requestClassify returns without sending. A null address is stored without a reset.
     */
    public static void setEmailAddress(String emailAddress) {
        DiscoveryManager.emailAddress = emailAddress;
        if (emailAddress != null) {
            reset();
            createUuid(getProviderName());
        }
    }

    /**
     * Replaces helpMessages with one HelpMessage per entry of the required help array, using an
     * empty string for a missing or null message or url.
     */
    private static void parseHelp(JSONObject json, Intent intentToOutbox)
            throws JSONException {
        JSONArray helpList = json.getJSONArray("help");
        if (helpList != null) {
            helpMessages = new ArrayList<HelpMessage>();
            for (int i = 0; i < helpList.length(); i++) {
                JSONObject helpItem = helpList.getJSONObject(i);
                String message = "";
                String url = "";
                if (!helpItem.isNull("message")) {
                    message = helpItem.getString("message");
                }
                if (!helpItem.isNull("url")) {
                    url = helpItem.getString("url");
                }
                helpMessages.add(new HelpMessage(message, url));
            }
        }
    }

    /**
     * Turns each entry of the questions array into a DiscoveryQuestion and files it through
     * processQuestion. Returns true when the array has at least one entry. A missing, null or
     * empty array instead marks that no more questions are expected and reevaluates status, which
     * may set discoveryFailed or discoverySucceeded for handleResponse to report.
     */
    private static boolean parseQuestions(JSONObject json) throws JSONException {

        boolean hasQuestions = false;
        if (!json.isNull("questions")) {
            JSONArray questions = json.getJSONArray("questions");
            int count = questions.length();
            if (count > 0) {
                for (int qi = 0; qi < questions.length(); qi++) {
                    JSONObject questionObj = questions.getJSONObject(qi);
                    ArrayList<String> aliases = new ArrayList<String>();
                    if (!questionObj.isNull("aliases")) {
                        JSONArray aliasArray = questionObj.getJSONArray("aliases");
                        if (aliasArray != null) {
                            for (int i = 0; i < aliasArray.length(); i++) {
                                aliases.add(aliasArray.getString(i));
                            }
                        }
                    }
                    ServerQuality quality = ServerQuality.UNKNOWN;

                    // key, question_type, provider, server, protocol and port are required. A
                    // missing one throws JSONException out through handleResponse and leaves the
                    // questions filed before it in place.
                    DiscoveryQuestion question = new DiscoveryQuestion(
                            questionObj.getString("key"),
                            questionObj.getString("question_type"),
                            questionObj.getString("provider"),
                            questionObj.getString("server"),
                            questionObj.getString("protocol"),
                            questionObj.getInt("port"),
                            aliases);

                    // server_matches_cert is required too; when it is true, processQuestion adds
                    // the issuer to the entry's questionSet.
                    question.accepted = questionObj.getBoolean("server_matches_cert");

                    // Certificate questions must also carry validation_error, certificate and
                    // validation_flags, which processQuestion copies onto the server entry.
                    if (question.trustType == TrustLevel.TRUST_CERT) {
                        question.hostLabel = questionObj.getString("validation_error");
                        question.certSetting = new CertificateInfo(
                                questionObj.getJSONObject("certificate"));
                        question.hostSetting = new CertificateErrorFlags(
                                questionObj.getJSONObject("validation_flags"));
                    }

                    processQuestion(question);
                }
                hasQuestions = true;
            }
        }
        if (!hasQuestions) {
            moreQuestionsExpected = false;
            updateStatus();
        }
        return hasQuestions;
    }

    /**
     * Stores one side's result and summary into settings and refreshes the freemium warning. It
     * returns false, and copies the summary into failureMessage, when settings.result is FAIL.
     * With no result in the reply, settings.result keeps its earlier value and that value decides.
     * summary_message is required.
     */
    private static boolean parseResult(JSONObject json, ServerSettings settings)
            throws JSONException {
        boolean success = true;
        String resultStatus = "";
        if (!json.isNull("result")) {
            resultStatus = json.getString("result");
            settings.result = resultStatus;
        }

        settings.summaryMessage = json.getString("summary_message");
        parseFreemiumWarning(json);

        if ("FAIL".equals(settings.result)) {
            failureMessage = settings.summaryMessage;
            success = false;
        }

        return success;
    }

    /**
     * Clears only the address and hint; uuid and the rest of the session state stay until reset or
     * closeSession.
     */
    public static void clearEmail() {
        emailAddress = null;
        clientHint = "";
    }

    /**
     * Parses one JSON reply from the service. A reply whose UUID differs from the current uuid is
     * ignored, so late replies from a closed session change nothing. The state string selects how
     * the reply updates static state and which DiscoveryEvent is broadcast; a state not handled
     * here leaves resultType UNKNOWN and sends nothing. state and UUID are required, and any
     * JSONException reaches the caller after partial updates.
     */
    public static void handleResponse(String jsonString) throws JSONException {

        // Create our intent to send to clients
        Intent intentToOutbox = new Intent("com.branezo.inky_secure.DISCOVERY_RESULT");

        // Convert the JSON string back into a JSONObject
        JSONObject json = new JSONObject(jsonString);

        DiscoveryEvent resultType = DiscoveryEvent.UNKNOWN;

        String responseState = json.getString("state");
        String responseUuid = json.getString("UUID");

        if (responseUuid == null || !responseUuid.equals(DiscoveryManager.uuid)) {
            return;
        }

        Log.d("handleSettingsDiscovery", "state: " + responseState);

        // When present, mode decides trusted for every state, including states that broadcast
        // nothing.
        if (!json.isNull("mode")) {
            trusted = "TRUSTED".equals(json.getString("mode"));
        }

        if (responseState.equals("DUPLICATE")) {
            resultType = DiscoveryEvent.DUPLICATE;
        } else if (responseState.equals("HELP")) {
            resultType = DiscoveryEvent.HELP;
            parseHelp(json, intentToOutbox);
        } else if (responseState.equals("CLASSIFY")) {
            resultType = DiscoveryEvent.CLASSIFY_RESULT;

            parseClassify(json);
        } else if (responseState.equals("RESULT")) {
            resultType = DiscoveryEvent.DISCOVERY_RESULT;
            // A FAIL on either side turns the event into DISCOVERY_FAILURE, and that failure skips
            // the account section below.
            if (!json.isNull("outgoing_result")) {
                boolean success = parseResult(json.getJSONObject("outgoing_result"), outgoingSettings);
                if (!success) {
                    resultType = DiscoveryEvent.DISCOVERY_FAILURE;
                }
            }
            if (!json.isNull("incoming_result")) {
                boolean success = parseResult(json.getJSONObject("incoming_result"), incomingSettings);
                if (!success) {
                    resultType = DiscoveryEvent.DISCOVERY_FAILURE;
                }
            }
            if (!json.isNull("account") && resultType != DiscoveryEvent.DISCOVERY_FAILURE) {
                JSONObject accountSettings = json.getJSONObject("account");
                parseServerSettings(accountSettings, incomingSettings, outgoingSettings);

                // Parse icon id
                if (!accountSettings.isNull("icon_id")) {
                    iconName = accountSettings.getString("icon_id");
                }

            }
            // Success is judged from the combined settings, not only from this reply: outgoing
            // GOOD with incoming GOOD or POOR. Example: outgoing GOOD with incoming POOR gives
            // DISCOVERY_SUCCESS, while outgoing POOR leaves DISCOVERY_RESULT.
            if ("GOOD".equals(outgoingSettings.result)
                    && ("GOOD".equals(incomingSettings.result)
                    || "POOR".equals(incomingSettings.result))) {
                resultType = DiscoveryEvent.DISCOVERY_SUCCESS;
            }
        } else if (responseState.equals("QUESTIONS")) {
            // The flags are cleared first, so only the updateStatus calls made while parsing this
            // reply can turn an empty question list into success or failure. When questions are
            // present, the event stays QUESTIONS.
            resultType = DiscoveryEvent.QUESTIONS;
            discoverySucceeded = false;
            discoveryFailed = false;
            if (!parseQuestions(json)) {
                resultType = DiscoveryEvent.NO_MORE_QUESTIONS;
                if (discoveryFailed) {
                    resultType = DiscoveryEvent.DISCOVERY_FAILURE;
                } else if (discoverySucceeded) {
                    resultType = DiscoveryEvent.DISCOVERY_SUCCESS;
                }
            }
        } else if (responseState.equals("REPROBE")) {
            // parseReprobe merges the re-probe results, and the flags it sets meanwhile pick
            // failure, success or a plain REPROBE.
            resultType = DiscoveryEvent.REPROBE;
            discoverySucceeded = false;
            discoveryFailed = false;
            parseReprobe(json);
            if (discoveryFailed) {
                resultType = DiscoveryEvent.DISCOVERY_FAILURE;
            } else if (discoverySucceeded) {
                resultType = DiscoveryEvent.DISCOVERY_SUCCESS;
            }
        } else if (responseState.equals("OAUTH_START")) {
            // Stores the OAuth client data sent by the service; requestDiscovery later forwards
            // the client id, secret and token url.
            resultType = DiscoveryEvent.OAUTH_DATA;

            JSONObject oauthInfo = json.getJSONObject("oauth_info");
            oauthClientId = oauthInfo.getString("client_id");
            oauthClientSecret = oauthInfo.getString("client_secret");
            oauthScope = oauthInfo.getString("scope");
            oauthTokenUrl = oauthInfo.getString("token_url");
        } else if (responseState.equals("OAUTH_PRE_CLASSIFY")) {
            resultType = DiscoveryEvent.OAUTH_TOKENS;
            JSONObject oauthInfo = json.getJSONObject("oauth_info");

            // Account data is applied only when the reply echoes the code last sent by
            // sendAuthCode. Otherwise only an error is logged, though OAUTH_TOKENS is still
            // broadcast.
            if (authCode != null && authCode.equals(oauthInfo.getString("authorization_code"))) {
                if (!json.isNull("account")) {
                    JSONObject accountSettings = json.getJSONObject("account");
                    parseServerSettings(accountSettings, incomingSettings, outgoingSettings);

                    // Parse icon id
                    if (!accountSettings.isNull("icon_id")) {
                        iconName = accountSettings.getString("icon_id");
                    }
                    if (!accountSettings.isNull("email_address")) {
                        emailAddress = accountSettings.getString("email_address");
                    }
                } else {
                    Log.e("OAUTH_PRE_CLASSIFY", "Did not get a valid account JSON Object");
                }

            } else {
                Log.e("OAUTH_PRE_CLASSIFY", "Received an invalid auth code");
            }
        }

        // Broadcast extras carry the event, the trust mode and the uuid; status is updated only
        // when something is broadcast.
        if (resultType != DiscoveryEvent.UNKNOWN) {
            intentToOutbox.putExtra("Result", resultType);
            intentToOutbox.putExtra("Trusted", trusted);
            intentToOutbox.putExtra("UUID", responseUuid);

            // Send the local broadcast
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentToOutbox);
            status = resultType;
        }
    }

    public static String getProviderName() {
        String provider = null;
        if (useOAuthProvider) {
            provider = DiscoveryManager.provider;
        } else {
            if (emailAddress != null &&
                    (emailAddress.length() > 0 && emailAddress.contains("@"))) {
                try {
                    String[] emailParts = emailAddress.split("@");
                    if (emailParts.length > 1) {
                        provider = emailParts[1];
                    }
                } catch (Exception e) {
                    // ignored, no provider can be derived
                }
            }
        }

        return provider;
    }

    /**
     * Leaves uuid unchanged for a null or empty provider. Otherwise it joins the stored address,
     * the provider, UserProfile.idPrefix and the current time in milliseconds with colons, so each
     * new session gets a new id.
     */
    private static void createUuid(String provider) {
        if (provider == null || provider.isEmpty()) {
            return;
        }
        uuid = emailAddress + ":" + provider + ":" + UserProfile.idPrefix + ":" + System.currentTimeMillis();
    }

    /**
     * Sends the OAuth authorization code for the current session and remembers it, to be checked
     * against the OAUTH_PRE_CLASSIFY reply; a null or empty code sends nothing.
     */
    public static void sendAuthCode(String code) {
        if (code == null || code.isEmpty()) {
            return;
        }
        // Create our intent for the service
        Intent intentToOutbox = new Intent(context, InkyInterfaceService.class);

        intentToOutbox.putExtra("CoreRequestType",
                ServiceRequest.ACCOUNT_DISCOVERY_OAUTH_AUTH_CODE);
        intentToOutbox.putExtra("UUID", uuid);
        intentToOutbox.putExtra("Provider", provider);
        intentToOutbox.putExtra("AuthCode", code);

        context.startService(intentToOutbox);
        requestState = DiscoveryPhase.OAUTH_AUTH_CODE_SENT;
        authCode = code;
    }

    /**
     * The argument is used as the provider name. reset closes any open session, the uuid is built
     * from the stored address plus this argument, and the argument becomes provider. A null or
     * empty argument does nothing.
     */
    public static void startOAuth(String emailAddress) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            return;
        }
        reset();
        createUuid(emailAddress);

        Intent intentToOutbox = new Intent(context, InkyInterfaceService.class);

        intentToOutbox.putExtra("CoreRequestType",
                ServiceRequest.ACCOUNT_DISCOVERY_OAUTH_DATA);
        intentToOutbox.putExtra("UUID", uuid);
        intentToOutbox.putExtra("Provider", emailAddress);
        provider = emailAddress;
        context.startService(intentToOutbox);
        requestState = DiscoveryPhase.OAUTH_DATA_REQ_SENT;
    }

    /**
     * Overwrites only the fields that are present and non-null in the JSON, so earlier values
     * survive partial replies. The two auth flags are the exception: they fall back to false when
     * absent, so each reply fully decides them.
     */
    private static void parseUserSettings(JSONObject incomingJson,
                                          ServerSettings outSettings)
            throws JSONException {
        if (!incomingJson.isNull("user")) {
            outSettings.user = incomingJson.getString("user");
        }
        if (!incomingJson.isNull("port")) {
            outSettings.port = incomingJson.getInt("port");
        }
        if (!incomingJson.isNull("protocol")) {
            outSettings.protocol = incomingJson.getString("protocol");
        }
        if (!incomingJson.isNull("server")) {
            outSettings.server = incomingJson.getString("server");
        }
        if (!incomingJson.isNull("auth_problem")) {
            outSettings.authProblem = incomingJson.getBoolean("auth_problem");
        } else {
            outSettings.authProblem = false;
        }
        if (!incomingJson.isNull("auth_failure")) {
            outSettings.authFailure = incomingJson.getBoolean("auth_failure");
        } else {
            outSettings.authFailure = false;
        }

    }

    /**
     * Merges the results of one re-probed question into every server entry whose question ids
     * include the reply's key, then into the combined settings. A side counts as usable when its
     * result is present and not FAIL, or when it reports an auth failure or problem. If neither
     * side is usable, both are merged anyway so that a FAIL can still be recorded.
     */
    private static void parseReprobe(JSONObject json) throws JSONException {

        // Parse for question ID (key in JSON)
        String qid = json.getString("key");

        parseFreemiumWarning(json);

        // Iterate over server states to find the one with a question id that
        // matches this REPROBE result
        for (Map.Entry<String, DiscoveredServer> entry : accountStates.entrySet()) {
            DiscoveredServer serverState = entry.getValue();
            if (serverState.questionIds.contains(qid)) {
                serverState.verified = true;
                // Parse the reprobe results
                ServerSettings sss = new ServerSettings();
                ServerSettings css = new ServerSettings();

                JSONObject incoming = json.isNull("incoming_result") ? null : json.getJSONObject("incoming_result");
                JSONObject outgoing = json.isNull("outgoing_result") ? null : json.getJSONObject("outgoing_result");
                boolean returnIncoming = false;
                boolean returnOutgoing = false;

                if (incoming != null) {
                    sss.result = incoming.isNull("result") ? null : incoming.getString("result");
                    returnIncoming = (sss.result != null) && !"FAIL".equals(sss.result);
                    // Authentication failures and problems count as a usable result too.
                    returnIncoming = returnIncoming ||
                            (!incoming.isNull("auth_failure") && incoming.getBoolean("auth_failure"));
                    returnIncoming = returnIncoming ||
                            (!incoming.isNull("auth_problem") && incoming.getBoolean("auth_problem"));
                }
                if (outgoing != null) {
                    css.result = outgoing.isNull("result") ? null : outgoing.getString("result");
                    returnOutgoing = (css.result != null) && !"FAIL".equals(css.result);
                    // Authentication failures and problems count as a usable result too.
                    returnOutgoing = returnOutgoing ||
                            (!outgoing.isNull("auth_failure") && outgoing.getBoolean("auth_failure"));
                    returnOutgoing = returnOutgoing ||
                            (!outgoing.isNull("auth_problem") && outgoing.getBoolean("auth_problem"));
                }

                // Example: incoming FAIL without auth flags and outgoing GOOD merges only the
                // outgoing side. Both sides FAIL makes this true and merges both, and FAIL then
                // outranks an empty result.
                boolean outOfNinth = !returnIncoming && !returnOutgoing;
                JSONObject accountResults = json.isNull("account") ? null : json.getJSONObject("account");
                if (accountResults != null) {
                    parseServerSettings(accountResults, sss, css);
                }

                // Each side merges first into the entry's own best settings, then the entry's best
                // merges into the combined settings, and updateStatus reevaluates after each side.
                if (returnIncoming || outOfNinth) {
                    keepBetterSettings(serverState.serverSettings, sss);
                    keepBetterSettings(incomingSettings, serverState.serverSettings);
                    updateStatus();
                }
                if (returnOutgoing || outOfNinth) {
                    keepBetterSettings(serverState.clientSettings, css);
                    keepBetterSettings(outgoingSettings, serverState.clientSettings);
                    updateStatus();
                }
                // The message comes from the failing side's summary, checking incoming first, or
                // from the server_unknown string when that summary is missing.
                if (discoveryFailed) {
                    if ("FAIL".equals(incomingSettings.result) && incoming != null) {
                        failureMessage = incoming.isNull("summary_message") ?
                                context.getString(R.string.server_unknown) :
                                incoming.getString("summary_message");
                    } else if ("FAIL".equals(outgoingSettings.result) && outgoing != null) {
                        failureMessage = outgoing.isNull("summary_message") ?
                                context.getString(R.string.server_unknown) :
                                outgoing.getString("summary_message");
                    }
                }
            }
        }
    }

    /**
     * Fills the given settings objects from the optional incoming and outgoing sections. An oauth
     * section must carry refresh_token, which replaces the stored token that requestDiscovery
     * sends.
     */
    private static void parseServerSettings(JSONObject accountJson,
                                            ServerSettings incomingSettings,
                                            ServerSettings outgoingSettings)
            throws JSONException {
        JSONObject incoming;
        JSONObject outgoing;
        JSONObject oauth;

        if (!accountJson.isNull("incoming")) {
            incoming = accountJson.getJSONObject("incoming");
            parseUserSettings(incoming, incomingSettings);
        }
        if (!accountJson.isNull("outgoing")) {
            outgoing = accountJson.getJSONObject("outgoing");
            parseUserSettings(outgoing, outgoingSettings);
        }
        if (!accountJson.isNull("oauth")) {
            oauth = accountJson.getJSONObject("oauth");
            String refreshToken = oauth.getString("refresh_token");
            DiscoveryManager.refreshToken = refreshToken;
        }
    }

    /**
     * Ends any session and returns discovery state to its start values, with requestState
     * READY_TO_START. The address, client hint, user-entered settings, isEws, newsletterSignup and
     * failureMessage are kept.
     */
    public static void reset() {
        // closeSession runs first because it needs the old uuid to tell the service which session
        // to close.
        closeSession();
        trusted = false;
        secureRequired = false;
        helpMessages = null;
        discoverySucceeded = false;
        discoveryFailed = false;
        iconName = "misc-all-messages";
        colorName = "default";
        moreQuestionsExpected = true;
        useOAuthProvider = false;
        oauthClientSecret = null;
        oauthScope = null;
        oauthClientId = null;
        oauthTokenUrl = null;
        refreshToken = null;
        authCode = null;
        provider = null;
        hasFreemiumWarning = false;
        freemiumWarning = null;

        // These are new objects rather than cleared fields, so code still holding the previous
        // objects keeps the old values.
        incomingSettings = new ServerSettings();
        outgoingSettings = new ServerSettings();
        status = DiscoveryEvent.UNKNOWN;
        requestState = DiscoveryPhase.READY_TO_START;
        questions.clear();
        accountStates.clear();
        accountStateList.clear();
        answers.clear();
    }

    /**
     * Asks the service to classify the address; returns without sending when the address or the
     * uuid is null or empty.
     */
    public static void requestClassify() {
        // first check to see if the email is empty.
        if (emailAddress == null || emailAddress.length() <= 0) {
            return;
        }
        if (uuid == null || uuid.length() <= 0) {
            return;
        }

        Intent classify = new Intent(context, InkyInterfaceService.class);
        classify.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_DISCOVERY_CLASSIFY);
        classify.putExtra("UUID", uuid);
        classify.putExtra("EmailAddress", emailAddress);
        classify.putExtra("IsEWS", isEws);

        context.startService(classify);
        requestState = DiscoveryPhase.CLASSIFY_SENT;
    }

    /**
     * Requests OAuth data for the address under the same guards as requestClassify, and also
     * records CLASSIFY_SENT.
     */
    public static void requestOAuthDataForEmail() {
        // first check to see if the email is empty.
        if (emailAddress == null || emailAddress.length() <= 0) {
            return;
        }
        if (uuid == null || uuid.length() <= 0) {
            return;
        }

        Intent oauth = new Intent(context, InkyInterfaceService.class);
        oauth.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_DISCOVERY_OAUTH_DATA);
        oauth.putExtra("UUID", uuid);
        oauth.putExtra("EmailAddress", emailAddress);
        context.startService(oauth);
        requestState = DiscoveryPhase.CLASSIFY_SENT;
    }

    /**
     * Sends a full discovery request built from the current static fields and carried as a
     * DiscoverRequest parcelable. Nothing is checked here, so a null uuid or address is sent as
     * is.
     */
    public static void requestDiscovery() {

        // Create our intent for the service
        Intent intentToOutbox = new Intent(context, InkyInterfaceService.class);

        intentToOutbox.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_DISCOVERY_REQUEST);

        DiscoverRequest request = new DiscoverRequest();
        request.uuid = uuid;
        request.emailAddress = emailAddress;
        request.clientHint = clientHint;
        request.trusted = trusted;
        request.secureRequired = secureRequired;
        request.userIncomingSettings = userIncomingSettings;
        request.userOutgoingSettings = userOutgoingSettings;
        // hasRefreshToken is derived from refreshToken being non-null rather than stored
        // separately.
        request.hasRefreshToken = refreshToken != null;
        request.oauthClientId = oauthClientId;
        request.oauthClientSecret = oauthClientSecret;
        request.oauthTokenUrl = oauthTokenUrl;
        request.refreshToken = refreshToken;
        request.provider = provider;

        intentToOutbox.putExtra("DiscoverRequest", request);

        context.startService(intentToOutbox);
        requestState = DiscoveryPhase.DISCOVER_REQUEST_SENT;
    }

    /**
     * Asks the service to add the discovered account under the current uuid. iconName holds either
     * reset's default or an icon_id taken from a reply.
     */
    public static void addAccount() {

        // Create our intent for the service
        Intent intentToOutbox = new Intent(context, InkyInterfaceService.class);

        intentToOutbox.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_DISCOVERY_ADD);
        intentToOutbox.putExtra("UUID", uuid);
        intentToOutbox.putExtra("ColorName", colorName);
        intentToOutbox.putExtra("IconName", iconName);
        intentToOutbox.putExtra("NewsletterSignup", newsletterSignup);
        intentToOutbox.putExtra("EmailAddress", emailAddress);

        context.startService(intentToOutbox);
        requestState = DiscoveryPhase.ACCOUNT_ADDED;
    }

    /**
     * Tells the service to close the current session only when a uuid exists. uuid is null
     * afterwards in every case, so replies for the old session are then ignored.
     */
    public static void closeSession() {
        if (uuid != null && !uuid.isEmpty()) {
            // Clear the current session
            Intent intentToOutbox = new Intent(context, InkyInterfaceService.class);
            intentToOutbox.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_DISCOVERY_CLOSE);
            intentToOutbox.putExtra("UUID", uuid);
            context.startService(intentToOutbox);
        }
        uuid = null;
    }

    /**
     * Applies a CLASSIFY reply: optional mode and account sections update trust and the combined
     * settings, and the freemium warning is refreshed.
     */
    private static void parseClassify(JSONObject json) throws JSONException {
        if (!json.isNull("mode")) {
            trusted = "TRUSTED".equals(json.getString("mode"));
        }
        if (!json.isNull("account")) {
            parseServerSettings(
                    json.getJSONObject("account"), incomingSettings, outgoingSettings);
        }

        parseFreemiumWarning(json);
    }

    /**
     * A missing or null freemium_warning yields an empty text and clears hasFreemiumWarning.
     */
    private static void parseFreemiumWarning(JSONObject json) throws JSONException {
        freemiumWarning = json.isNull("freemium_warning") ?
                "" : json.getString("freemium_warning");
        hasFreemiumWarning = !freemiumWarning.isEmpty();
    }

    /**
     * Judges the combined settings only once both sides have a non-empty result. When either side
     * is FAIL, failure also needs moreQuestionsExpected to be false and at least one entry; an
     * empty map never fails. Both GOOD sets success. Other mixes, such as GOOD with POOR, set
     * neither flag, and this method never clears either flag.
     */
    private static void updateStatus() {
        // wait until we have responses for incoming and outgoing before making this test.
        if (incomingSettings.result == null || incomingSettings.result.length() <= 0) {
            return;
        }
        if (outgoingSettings.result == null || outgoingSettings.result.length() <= 0) {
            return;
        }

        if ("FAIL".equals(incomingSettings.result) ||
                "FAIL".equals(outgoingSettings.result)) {
            // Once no more questions are expected, discovery fails as soon as
            // one server has no unanswered questions left.
            if (!moreQuestionsExpected) {
                Collection<DiscoveredServer> serverStateList = accountStates.values();
                for (DiscoveredServer oss : serverStateList) {
                    if (!oss.hasUnansweredQuestions()) {
                        discoveryFailed = true;
                        break;
                    }
                }
            }
        } else if ("GOOD".equals(incomingSettings.result) &&
                "GOOD".equals(outgoingSettings.result)) {
            discoverySucceeded = true;
        }
    }

    /**
     * Settings of one server side as the core reports them. result is "GOOD", "POOR" or "FAIL";
     * summaryMessage is the core's text for it. password is not part of a reply.
     */
    public static class ServerSettings {
        public String user;
        public String password;
        public int port;
        public String protocol;
        public String server;
        public boolean authProblem;
        public boolean authFailure;
        /**
         * Compared by getResultRank and updateStatus; null or empty means no result has arrived
         * yet.
         */
        public String result;
        public String summaryMessage;

        public ServerSettings() {
        }
    }
}
