/*
 * Reads a JSON body that wraps a single entity under a key named after the entity class. The key
 * is the class's simple name in lower case. That node is re-read as text into the class, with
 * private fields filled directly and unknown JSON members ignored.
 */
package com.obmelix.zendesk.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class EntityResponse<T> extends ZendeskResponse<T> {

    protected ObjectMapper jsonMapper;
    /**
     * Gives the class to bind and, through its simple name, the JSON member that holds the entity.
     */
    protected Class<? extends T> entityClass;

    public EntityResponse(Class<? extends T> entityClass) {
        this.entityClass = entityClass;
        this.jsonMapper = new ObjectMapper();
        jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected T jsonInputStreamToObject(InputStream stream, Charset charset)
            throws JsonParseException, JsonMappingException, IOException {
        
        JsonNode rootNode = jsonMapper.readValue(stream, JsonNode.class);
        // For a class User the key is "user"; a class whose name differs from the JSON key in more
        // than case would not find its node.
        JsonNode entityNode = rootNode.get(entityClass.getSimpleName().toLowerCase());
        
        // Re-reads the subtree as text so the configured mapper binds it straight to the class.
        return jsonMapper.readValue(entityNode.toString(), entityClass);
    }
}
