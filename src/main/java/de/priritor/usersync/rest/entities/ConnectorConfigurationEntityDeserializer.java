/*
 * Reads whatever JSON value sits at the parser's position, whether an object, array or scalar, and
 * keeps it as text without binding it to any type.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ConnectorConfigurationEntityDeserializer extends JsonDeserializer<ConnectorConfigurationEntity>
{
    @Override
    public ConnectorConfigurationEntity deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
    {

        ConnectorConfigurationEntity result = new ConnectorConfigurationEntity();
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);
        // JsonNode.toString writes the tree back out as compact JSON, so the original whitespace
        // and formatting are not kept. For example, { "a" : 1 } becomes {"a":1}.
        result.configurationJson = node.toString();
        return result;
    }
}
