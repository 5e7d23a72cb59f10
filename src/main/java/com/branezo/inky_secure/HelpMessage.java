package com.branezo.inky_secure;

/**
 * One help entry of a discovery HELP reply: a message and a link. DiscoveryManager turns absent
 * values into empty strings, so neither is null.
 */
public class HelpMessage {
    private String text;
    private String url;

    public HelpMessage(String message, String url) {
        this.text = message;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
