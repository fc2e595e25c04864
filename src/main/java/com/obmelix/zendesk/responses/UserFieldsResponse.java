/*
 * Reads a JSON body whose "user_fields" member is an array and returns it as an ArrayList of
 * User.UserField. The whole stream is parsed into a tree first, and that array node is written
 * back to text. That text is then read with a collection type built for UserField. The one mapper
 * is set up once in the constructor and reused on each call, filling private fields directly and
 * ignoring JSON members UserField does not declare.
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
import com.obmelix.zendesk.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class UserFieldsResponse extends ZendeskResponse<List<User.UserField>> {

    /**
     * Set up once in the constructor and shared by every call to jsonInputStreamToObject.
     */
    protected ObjectMapper jsonMapper;

    public UserFieldsResponse() {
        this.jsonMapper = new ObjectMapper();
        jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected List<User.UserField> jsonInputStreamToObject(InputStream stream, Charset charset)
            throws JsonParseException, JsonMappingException, IOException {

        JsonNode rootNode = jsonMapper.readValue(stream, JsonNode.class);
        // The array sits under "user_fields", not under "results" as in EntityListResponse.
        JsonNode results = rootNode.get("user_fields");

        TypeFactory typeFactory = TypeFactory.defaultInstance();
        // The element type is fixed here, so this response needs no class argument, unlike
        // EntityListResponse.
        CollectionType collectionType = typeFactory.constructCollectionType(ArrayList.class, User.UserField.class);
        return jsonMapper.readValue(results.toString(), collectionType);

    }
}
