/*
 * Turns an HttpClient response into a T: error statuses are drained and rethrown, and any other
 * body is opened and handed, with its charset, to the subclass's parser.
 */
package com.obmelix.zendesk.responses;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * Reads Zendesk's JSON answer. A status of 300 or more throws an HttpResponseException, as
 * BasicResponseHandler does.
 */
public abstract class ZendeskResponse<T> implements ResponseHandler<T> {

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        final StatusLine statusLine = response.getStatusLine();
        final HttpEntity entity = response.getEntity();
        if (statusLine.getStatusCode() >= 300) {
            // Reading the body to its end releases the connection before the throw.
            EntityUtils.consume(entity);
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
        try (InputStream content = entity.getContent()) {
            // getOrDefault falls back to text/plain when no Content-Type is set; a type without a
            // charset parameter, such as application/json, gives null here, so subclasses must
            // accept a null charset.
            return jsonInputStreamToObject(content, ContentType.getOrDefault(entity).getCharset());
        }
    }

    protected abstract T jsonInputStreamToObject(InputStream stream, Charset charset)
            throws JsonParseException, JsonMappingException, IOException;
}
