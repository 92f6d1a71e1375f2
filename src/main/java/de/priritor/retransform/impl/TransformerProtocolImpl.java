package de.priritor.retransform.impl;

import de.priritor.retransform.api.Modification;
import de.priritor.retransform.api.TransformerProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable protocol of one transformer run: the modifications are appended as the transformer makes them.
 */
public class TransformerProtocolImpl implements TransformerProtocol {

    private final String transformerType;
    private final List<Modification> modifications;
    private long duration;

    public TransformerProtocolImpl(String transformerType) {
        // Starts with no modifications and duration 0; the chain sets the duration after the
        // transformer has run.
        this(transformerType, null, 0);
    }

    public TransformerProtocolImpl(String transformerType, List<Modification> modifications, long duration) {
        this.transformerType = transformerType;
        // Copied, so a protocol read from JSON can still be added to; null gives an empty list.
        this.modifications = modifications == null ? new ArrayList<>() : new ArrayList<>(modifications);
        this.duration = duration;
    }

    @Override
    public String getTransformerType() {
        return transformerType;
    }

    @Override
    public List<Modification> getModifications() {
        // The live list is returned, so what callers add to it becomes part of the protocol.
        return modifications;
    }

    @Override
    public void add(Modification modification) {
        modifications.add(modification);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
