/*
 * Reads a JSON body whose "results" member is an array and turns it into an ArrayList of the given
 * entity class. The whole stream is first parsed into a tree. The "results" node is then written
 * back to text and read again with a collection type, because the element type is known only at
 * run time. The mapper fills private fields directly and skips JSON members the class does not
 * declare.
 */
package com.obmelix.zendesk.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.obmelix.zendesk.model.ZendeskEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class EntityListResponse<T> extends ZendeskResponse<T> {

    protected ObjectMapper jsonMapper;
    /**
     * Element type of the list; passed to the collection type, because generic T alone carries no
     * type at run time.
     */
    protected Class<? extends ZendeskEntity> entityClass;

    public EntityListResponse(Class<? extends ZendeskEntity> entityType) {
        this.entityClass = entityType;
        this.jsonMapper = new ObjectMapper();
        // Lets Jackson set private fields without setters.
        jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Unknown JSON members are dropped instead of failing the read.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected T jsonInputStreamToObject(InputStream stream, Charset charset)
            throws JsonParseException, JsonMappingException, IOException {

        JsonNode rootNode = jsonMapper.readValue(stream, JsonNode.class);
        JsonNode results = rootNode.get("results");

        TypeFactory typeFactory = TypeFactory.defaultInstance();
        // Builds ArrayList<entityClass> so each element is bound to the entity class and not to a
        // plain map.
        CollectionType collectionType = typeFactory.constructCollectionType(ArrayList.class, entityClass);
        // The list is returned as T, so T must be a type an ArrayList can be assigned to.
        return jsonMapper.readValue(results.toString(), collectionType);

    }
}
