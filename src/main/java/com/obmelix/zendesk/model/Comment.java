/*
 * Immutable value of a text body plus an optional list of upload strings, shaped for Jackson
 * output. The list is written to JSON as an "uploads" array, and a null list is written as an
 * empty array rather than null.
 */
package com.obmelix.zendesk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Comment {

    private final String body;
    private final List<String> uploads;

    public Comment(String body, List<String> uploads) {
        this.body = body;
        this.uploads = uploads;
    }

    public String getBody() {
        return body;
    }
    
    /**
     * Keeps Jackson from treating this getter as a second "uploads" property next to the array
     * form below.
     */
    @JsonIgnore
    public List<String> getUploads() {
        return uploads;
    }

    @JsonProperty("uploads")
    public String[] getUploadsArray() {
        // A null list becomes an empty array, so "uploads" is never written as JSON null.
        if (uploads == null) {
            return new String[0];
        }
        return uploads.toArray(new String[uploads.size()]);
    }

    @Override
    public String toString() {
        return "Comment body:" + body;
    }
    
    
}
