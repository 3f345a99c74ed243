/*
 * Wraps a geoloc XmlElement and appends name/value child elements to it. putDate formats a Date in
 * UTC as YYYY-MM-DDThh:mm:ssZ before adding it as a child.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A user location (XEP-0080), kept as its &lt;geoloc/&gt; element.
 */
public final class GeoLocation {
    public XmlElement xml;

    public GeoLocation() {
        this(new XmlElement("geoloc"));
    }

    public GeoLocation(XmlElement xml) {
        this.xml = xml;
    }

    public final void put(String name, String value) {
        // A null value adds no child, and a repeated name adds a further child instead of
        // replacing the earlier one.
        if (value != null) {
            this.xml.addChild(new XmlElement(name, value));
        }
    }

    // XEP-0082 DateTime in UTC, the form MiscUtil.parseDate reads
    public final void putDate(String name, Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        StringBuffer sb = new StringBuffer(Integer.toString(cal.get(Calendar.YEAR)));
        // Calendar months count from 0, hence the +1; each field after the year is zero-padded to
        // two digits.
        sb.append('-').append(MiscUtil.padNumber(cal.get(Calendar.MONTH) + 1, 2));
        sb.append('-').append(MiscUtil.padNumber(cal.get(Calendar.DAY_OF_MONTH), 2));
        sb.append('T').append(MiscUtil.padNumber(cal.get(Calendar.HOUR_OF_DAY), 2));
        sb.append(':').append(MiscUtil.padNumber(cal.get(Calendar.MINUTE), 2));
        sb.append(':').append(MiscUtil.padNumber(cal.get(Calendar.SECOND), 2));
        put(name, sb.append('Z').toString());
    }
}
