/*
 * Jackson deserializer that reads a chain from a JSON object with a transformers array and an
 * attributeName. Instead of failing, it returns an InvalidAttributeTransformerChain when either
 * property is missing or a JsonProcessingException occurs, so bad input still yields a chain
 * object; other IOExceptions propagate to the caller.
 */
package de.priritor.retransform.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.io.IOException;
import java.util.List;

public class AttributeTransformerChainDeserializer extends StdDeserializer<AttributeTransformerChain> {

    public AttributeTransformerChainDeserializer() {
        super(AttributeTransformerChain.class);
    }

    @Override
    public AttributeTransformerChain deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        try {
            JsonNode tree = jp.readValueAsTree();
            // JsonNode.get returns null only for a property that is absent; a property given as
            // JSON null yields a NullNode and passes this check.
            JsonNode transformerNode = tree.get("transformers");
            if (transformerNode == null) {
                return new InvalidAttributeTransformerChain("Missing attribute transformers");
            }
            // Each element is deserialized polymorphically into an AbstractTransformer by the
            // codec.
            List<AbstractTransformer> transformerList = transformerNode
                    .traverse(jp.getCodec())
                    .readValueAs(new TypeReference<List<AbstractTransformer>>() {
                    });

            // Checked after the transformers are parsed, so a malformed transformers array is
            // reported, as a JsonProcessingException, before a missing attributeName.
            JsonNode attributeNameNode = tree.get("attributeName");
            if (attributeNameNode == null) {
                return new InvalidAttributeTransformerChain("Missing attribute attributeName");
            }

            String attributeName = attributeNameNode.traverse(jp.getCodec()).readValueAs(String.class);
            return AttributeTransformerChain.create(transformerList, attributeName);
        } catch (JsonProcessingException e) {
            return new InvalidAttributeTransformerChain(e);
        }
    }
}
