/*
 * Maps a <result> XML response to fields with Simple XML annotations; every attribute and element
 * is optional, so any of them can be missing from a given response. The getters return fields as
 * parsed, except getProfiles, which copies the list.
 */
package com.branetra.auth.erasmo;

import com.branetra.news.utils.MiscUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "result")
public class ErasmoResult {
    @Attribute(empty = "/", name = "method", required = false)
    String method;

    @Attribute(empty = "503", name = "status", required = false)
    int statusCode;

    /**
     * Unlike in ErasmoProfileList, these profileId entries sit inside a wrapping <profiles>
     * element.
     */
    @ElementList(type = String.class, name = "profiles", entry = "profileId", required = false)
    List<String> profiles;

    @Element(name = "passcode", required = false)
    String passCode;

    @Element(name = "authToken", required = false)
    String authToken;

    /**
     * The field is named udid but binds the <uuid> element.
     */
    @Element(name = "uuid", required = false)
    String udid;

    public Set<String> getProfiles() {
        // Returns a fresh set on each call, so duplicates collapse and absent profiles give an
        // empty set.
        return profiles == null ? new HashSet<String>() : new HashSet<>(profiles);
    }

    public String getPassCode() {
        return passCode;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMethod() {
        return method;
    }

    public String getUdid() {
        return udid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Profiles print as [] when absent; otherwise MiscUtils.joiner joins them with a comma and
        // a space.
        sb.append("status: ").append(statusCode)
                .append(", method: ").append(method)
                .append(", authToken: ").append(authToken)
                .append(", udid: ").append(udid)
                .append(", passCode: ").append(passCode)
                .append(", profiles: ").append(profiles == null ? "[]" : MiscUtils.joiner(", ", profiles));
        return sb.toString();
    }
}
