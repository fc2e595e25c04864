/*
 * Pulls the upload token out of a JSON body of the form {"upload": {"token": ...}} and returns it
 * as a string. A new mapper is built on each call, with private field access and unknown members
 * ignored. The charset argument plays no part.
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

public class UploadResponse extends ZendeskResponse<String> {

    @Override
    protected String jsonInputStreamToObject(InputStream content, Charset charset) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper jsonMapper = new ObjectMapper();  
        jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        JsonNode rootNode = jsonMapper.readValue(content, JsonNode.class);
        JsonNode uploadNode = rootNode.get("upload");
        // asText gives the token as text, and it also turns a non-string token value into its text
        // form.
        return uploadNode.get("token").asText();
    }

    
}
