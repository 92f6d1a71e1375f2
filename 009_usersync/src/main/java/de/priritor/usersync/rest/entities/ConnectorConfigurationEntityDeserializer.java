/*
 * Reads whatever JSON value is at the parser's position as a tree, then stores that tree's
 * re-serialized text in a new ConnectorConfigurationEntity, so the configuration is passed on as a
 * raw JSON string.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ConnectorConfigurationEntityDeserializer extends JsonDeserializer<ConnectorConfigurationEntity> {

	@Override public ConnectorConfigurationEntity deserialize( JsonParser jsonParser, DeserializationContext deserializationContext ) throws IOException
	{
		ConnectorConfigurationEntity result=new ConnectorConfigurationEntity();
		ObjectCodec oc=jsonParser.getCodec();
		JsonNode node=oc.readTree( jsonParser );
		// Any value, whether object, array or scalar, is kept as its compact text form.
		result.configurationJson=node.toString();
		return result;
	}
}
