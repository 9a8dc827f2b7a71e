/*
 * Records one page visit (its name, start and end times, the events raised on it and traffic
 * counter snapshots at both ends) and turns it into JSON for reporting. Callers fill it through
 * the setters, setting the start time before the end time because setEndTime derives the duration
 * from startTime. toJson reports times in seconds, lists each event and adds a traffic object
 * built from the difference between the two counter snapshots. Equality and hashing use only the
 * page name, so two visits to the same page compare equal whatever their times.
 */
package cn.jiguang.analytics.android.session;

import cn.jiguang.api.JCoreInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.analytics.android.core.util.MathUtils;
import cn.jiguang.analytics.android.core.util.ObjectUtils;

public final class PageSession implements Reportable {
    /**
     * Key and label table filled by the static initializer; entries 9 to 15 are the traffic keys
     * and 16 to 24 the session keys.
     */
    private static final String[] STRINGS;
    /**
     * Set only by setEndTime and read only by toString.
     */
    private long duration;
    private TrafficCounter endCounter;
    private long endTime;
    private List<PageEvent> events = new ArrayList();
    private long elapsed;
    private String pageName = null;
    private TrafficCounter startCounter;
    private long startTime;
    private long total;

    /**
     * Each traffic value is end minus start, clamped to 0 so a counter reset between snapshots
     * can't report a negative amount; e.g. start 1000 and end 1500 gives 500, while start 1000 and
     * end 200 gives 0.
     */
    private JSONObject buildTrafficJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            String timestampKey = STRINGS[9];
            long uidRxBytes = 0;
            long bytes = 0;
            // bytes is still 0 here, so a missing end counter writes a timestamp of 0.
            jSONObject.put(timestampKey, this.endCounter == null ? bytes : this.endCounter.getTimestamp());
            String key = STRINGS[12];
            // If either snapshot is missing, bytes keeps its 0 and every delta written below is 0.
            if (!(this.endCounter == null || this.startCounter == null)) {
                bytes = this.endCounter.getTotalRxBytes() - this.startCounter.getTotalRxBytes();
                if (bytes < 0) {
                    bytes = 0;
                }
            }
            jSONObject.put(key, bytes);
            key = STRINGS[10];
            if (!(this.endCounter == null || this.startCounter == null)) {
                bytes = this.endCounter.getTotalTxBytes() - this.startCounter.getTotalTxBytes();
                if (bytes < 0) {
                    bytes = 0;
                }
            }
            jSONObject.put(key, bytes);
            key = STRINGS[11];
            if (!(this.endCounter == null || this.startCounter == null)) {
                bytes = this.endCounter.getMobileRxBytes() - this.startCounter.getMobileRxBytes();
                if (bytes < 0) {
                    bytes = 0;
                }
            }
            jSONObject.put(key, bytes);
            key = STRINGS[14];
            if (!(this.endCounter == null || this.startCounter == null)) {
                bytes = this.endCounter.getMobileTxBytes() - this.startCounter.getMobileTxBytes();
                if (bytes < 0) {
                    bytes = 0;
                }
            }
            jSONObject.put(key, bytes);
            String uidTxKey = STRINGS[15];
            long uidTxBytes;
            // A missing end counter reuses uidRxBytes, which is still 0 at this point, so this
            // branch also writes 0.
            if (this.endCounter == null) {
                uidTxBytes = uidRxBytes;
            } else if (this.startCounter == null) {
                uidTxBytes = 0;
            } else {
                uidTxBytes = this.endCounter.getUidTxBytes() - this.startCounter.getUidTxBytes();
                if (uidTxBytes < 0) {
                    uidTxBytes = 0;
                }
            }
            jSONObject.put(uidTxKey, uidTxBytes);
            key = STRINGS[13];
            if (!(this.endCounter == null || this.startCounter == null)) {
                uidRxBytes = this.endCounter.getUidRxBytes() - this.startCounter.getUidRxBytes();
                if (uidRxBytes < 0) {
                    uidRxBytes = 0;
                }
            }
            jSONObject.put(key, uidRxBytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    /**
     * Returns the live list, so changes made by the caller alter what toJson reports.
     */
    public final List<PageEvent> getEvents() {
        return this.events;
    }

    public final void setElapsed(long j) {
        this.elapsed = j;
    }

    public final void setEndCounter(TrafficCounter trafficCounter) {
        this.endCounter = trafficCounter;
    }

    public final void addEvent(PageEvent pageEvent) {
        this.events.add(pageEvent);
    }

    public final void setPageName(String str) {
        this.pageName = str;
    }

    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(STRINGS[21], this.pageName);
            // Integer division drops the milliseconds: 1500 ms becomes 1.
            jSONObject.put(STRINGS[16], this.startTime / 1000);
            jSONObject.put(STRINGS[22], this.endTime / 1000);
            // The duration is computed from the times rather than the duration field; e.g. 65432
            // ms gives 65.432f seconds, handed to MathUtils.round with 2.
            jSONObject.put(STRINGS[20], MathUtils.round((this.endTime - this.startTime) / 1000.0f, 2));
            jSONObject.put(STRINGS[18], STRINGS[24]);
            jSONObject.put(STRINGS[23], JCoreInterface.getReportTime());
            if (this.events != null) {
                JSONArray jSONArray = new JSONArray();
                for (PageEvent pageEvent : this.events) {
                    jSONArray.put(pageEvent.toJsonObject());
                }
                String eventsKey = STRINGS[17];
                // When ObjectUtils.isEmpty reports the array empty, an empty string is written in
                // place of the array.
                jSONObject.put(eventsKey, ObjectUtils.isEmpty(jSONArray) ? "" : jSONArray);
            }
            JSONObject traffic = buildTrafficJson();
            // The traffic object is left out entirely if ObjectUtils.isEmpty reports it empty.
            if (!ObjectUtils.isEmpty(traffic)) {
                jSONObject.put(STRINGS[19], traffic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    public final void setTotal(long j) {
        this.total = j;
    }

    public final void setStartCounter(TrafficCounter trafficCounter) {
        this.startCounter = trafficCounter;
    }

    public final void setStartTime(long j) {
        this.startTime = j;
    }

    /**
     * Uses the startTime current at this call, so setting the start time afterwards leaves
     * duration stale.
     */
    public final void setEndTime(long j) {
        this.endTime = j;
        this.duration = this.endTime - this.startTime;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PageSession pageSession = (PageSession) obj;
        // Two sessions with null names are equal; otherwise names must match exactly.
        return this.pageName != null ? this.pageName.equals(pageSession.pageName) : pageSession.pageName == null ? true : false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: built from pageName alone, 0 when it is null.
        return this.pageName != null ? this.pageName.hashCode() : 0;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Labels come from the string table; only pageName is quoted, and the closing brace is
        // appended at the end.
        stringBuilder.append(STRINGS[1]).append(this.pageName).append('\'');
        stringBuilder.append(STRINGS[7]).append(this.startTime);
        stringBuilder.append(STRINGS[2]).append(this.endTime);
        stringBuilder.append(STRINGS[6]).append(this.duration);
        stringBuilder.append(STRINGS[8]).append(this.events);
        stringBuilder.append(STRINGS[4]).append(this.elapsed);
        stringBuilder.append(STRINGS[3]).append(this.total);
        stringBuilder.append(STRINGS[5]).append(this.startCounter);
        stringBuilder.append(STRINGS[0]).append(this.endCounter);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    static {
        // Table size 25 must match the encoded entries and the highest index (24) used above.
        String[] strArr = new String[25];
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // decode the string table with a repeating five-value xor key
        for (int i = 0; i < strArr.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            strArr[i] = new String(chars).intern();
        }
        STRINGS = strArr;
    }
}
