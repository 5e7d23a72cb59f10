/*
 * Holds one discovered server's address, certificate details, probed settings and the state of the
 * trust questions asked about it. The discovery pages keep these objects in
 * DiscoveryManager.accountStateList and read and set their flags. submitAnswers answers every
 * still-open question id with the single positiveChoice value. It sends those answers to
 * InkyInterfaceService using the shared DiscoveryManager context and uuid. getQualityMessageId
 * turns the server and client probe results into a text resource.
 */
package com.branezo.inky_secure.discovery;

import android.content.Intent;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.settings.CertificateErrorFlags;
import com.branezo.inky_secure.settings.CertificateInfo;

import java.util.ArrayList;
import java.util.HashSet;

////////////////////////////////////////////////////////////////////////

// A class to hold various discovery details about a specific server, including security level,
// questions to ask, and discovered settings
public class DiscoveredServer {
    public String serverId;
    public String host;
    public String port;
    public String serverLabel;

    public CertificateInfo security;
    public CertificateErrorFlags protocol;
    public boolean verified;
    public boolean selected;

    public DiscoveryManager.ServerSettings serverSettings;
    public DiscoveryManager.ServerSettings clientSettings;
    public boolean settingsChecked;

    public boolean answersPending;
    public boolean answersSubmitted;
    public boolean skipped;
    public boolean positiveChoice;
    public TrustLevel trust;

    public HashSet<String> questionSet;
    public HashSet<String> questionIds;
    public HashSet<String> answeredIds;

    /**
     * The three id sets and both settings objects are created here, so the loops and result
     * comparisons below never meet null.
     */
    public DiscoveredServer() {
        questionSet = new HashSet<>();
        questionIds = new HashSet<>();
        answeredIds = new HashSet<>();
        serverSettings = new DiscoveryManager.ServerSettings();
        clientSettings = new DiscoveryManager.ServerSettings();
    }

    /**
     * Only ids not yet in answeredIds are sent, so repeated calls never resend an answer. For
     * example, with questionIds {q1,q2} and answeredIds {q1}, only q2 is sent, with the current
     * positiveChoice. Once every id is answered, the request still goes out with an empty list.
     */
    public void submitAnswers(boolean finalAnswers) {
        ArrayList<DiscoveryAnswer> answers = new ArrayList<>();
        for (String id: questionIds) {
            if (!answeredIds.contains(id)) {
                answeredIds.add(id);
                answers.add(new DiscoveryAnswer(id, positiveChoice));
            }
        }
        // The final flag decides which state flag is set; promptTrustCert skips a server only once
        // answersSubmitted is true.
        if (finalAnswers)
            answersSubmitted = true;
        else
            answersPending = true;
        Intent servicePayload = new Intent(DiscoveryManager.context, InkyInterfaceService.class);
        servicePayload.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_DISCOVERY_ANSWERS);
        servicePayload.putExtra("UUID", DiscoveryManager.uuid);
        servicePayload.putExtra("Answers", answers);
        DiscoveryManager.context.startService(servicePayload);
    }

    public boolean hasUnansweredQuestions() {
        for (String id: questionIds) {
            if (!answeredIds.contains(id))
                return true;
        }
        return false;
    }

    public int getQualityMessageId() {
        // A null or unrecognised result counts as not GOOD. For example, server "POOR" with client
        // "GOOD" gives poorGood, and server null with client null gives unknownIntermediate.
        boolean bestCleared = ("GOOD".equals(clientSettings.result));
        if ("GOOD".equals(serverSettings.result)) {
            return bestCleared ? R.string.good : R.string.intermediate;
        } else if ("POOR".equals(serverSettings.result)) {
            return bestCleared ? R.string.poorGood : R.string.poorIntermediate;
        } else {
            return bestCleared ? R.string.unknownGood : R.string.unknownIntermediate;
        }
    }
}
