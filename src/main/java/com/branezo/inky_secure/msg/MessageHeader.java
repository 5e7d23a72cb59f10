package com.branezo.inky_secure.msg;

import java.util.ArrayList;

public class MessageHeader {
    public String from;
    public ArrayList<String> to;
    public String date;
    public String subject;

    /**
     * Only the subject is unescaped, turning &amp; into &. A null subject stays null, and the
     * other fields are stored as given.
     */
    public MessageHeader(String subject, ArrayList<String> to, String from, String date){
        if (subject != null) {
            this.subject = subject.replace("&amp;", "&");
        }
        this.to = to;
        this.from = from;
        this.date = date;
    }
}
