package com.obmelix.zendesk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

/**
 * An object of Zendesk's API. Its JSON stands under its lowercased class name, e.g.
 * {"ticket":{...}}, and leaves unset fields out.
 */
public abstract class ZendeskEntity {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    protected Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The API path of the type, e.g. "tickets".
     */
    @JsonIgnore
    public String getEntityTypePluralized() {
        return getClass().getSimpleName().toLowerCase() + "s";
    }

    public String toJson() throws JsonProcessingException {
        return JSON_MAPPER.writeValueAsString(Collections.singletonMap(getClass().getSimpleName().toLowerCase(), this));
    }
}
