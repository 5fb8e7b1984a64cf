/*
 * Maps a <profiles> XML document that has a status attribute and profileId elements placed
 * directly under the root.
 */
package com.branetra.auth.erasmo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "profiles")
public class ErasmoProfileList {
    @Attribute(name = "status")
    int statusCode;

    public Set<String> getProfiles() {
        // Builds a new set on each call, so duplicate ids collapse and callers cannot change the
        // parsed list; a null list becomes an empty set.
        return profiles == null ? new HashSet<String>() : new HashSet<>(profiles);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * inline=true means there is no wrapping element, and required=false leaves the list null when
     * no profileId appears.
     */
    @ElementList(entry = "profileId", type = String.class, inline = true, required = false)
    List<String> profiles;

}
