/*
 * Builds the signatures XML of one PDF. Each add call appends one preformatted signature element,
 * and toXml joins them in call order inside a signatures root. Values are escaped and dates are
 * formatted at add time, so toXml only concatenates.
 */
package com.cz.cgm.tsman.erepository.timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The signatures of one PDF, written for MEDICUS as
 * &lt;signatures&gt;&lt;signature name="" subject="" signDate="" timestamp="" expiration=""/&gt;&lt;/signatures&gt;.
 */
public class MedicusSignatureList {

    private final List<String> signatures = new ArrayList<>();

    public void add(String name, String subject, Date signDate, boolean timestamp, Date expiration) {
        signatures.add(String.format("<signature name=\"%s\" subject=\"%s\" signDate=\"%s\" timestamp=\"%s\" expiration=\"%s\"/>",
                escape(name), escape(subject), format(signDate), timestamp, format(expiration)));
    }

    public int size() {
        return signatures.size();
    }

    public String toXml() {
        return "<signatures>" + String.join("", signatures) + "</signatures>";
    }

    private static String format(Date date) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. Dates
        // print in the JVM's default zone, to the second and with no offset, and null prints as an
        // empty attribute.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    private static String escape(String value) {
        // The & is escaped first so the & of the later entities is not escaped again: a"b gives
        // a&quot;b, not a&amp;quot;b.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
