/*
 * Records one SAML message as a mutable bean. Identity rests only on messageId and direction, so
 * equals and hashCode ignore type, XML and timestamp. SimpleSAMLAuthenticationTracker relies on
 * this through indexOf to replace an earlier entry for the same message and direction instead of
 * adding a second one. The full constructor stamps the current time, while the no-argument
 * constructor leaves the timestamp at 0 for setTimestamp to fill.
 */
package com.priritor.samlwrapper.api.tracker;

import java.util.Objects;

/**
 * One SAML message the engine sent or received: its id, type, direction, binding, the parties, and
 * the XML. Two informations are equal when message id and direction are, so a tracker keeps one entry
 * per message and direction.
 */
public class SAMLMessageInformation {

    /**
     * Paired with messageId in equals, so a message sent with an id and a message received with
     * that same id count as two entries.
     */
    public enum Direction { INCOMING, OUTGOING }

    private String messageId;
    private String messageType;
    private Direction direction;
    private String binding;
    private String issuer;
    private String destination;
    private String inResponseTo;
    private String xml;
    private long timestamp;

    public SAMLMessageInformation() {
    }

    public SAMLMessageInformation(String messageId, String messageType, Direction direction, String binding, String issuer,
                                  String destination, String inResponseTo, String xml) {
        this.messageId = messageId;
        this.messageType = messageType;
        this.direction = direction;
        this.binding = binding;
        this.issuer = issuer;
        this.destination = destination;
        this.inResponseTo = inResponseTo;
        this.xml = xml;
        // Set to the creation time; setTimestamp can override it.
        this.timestamp = System.currentTimeMillis();
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Changing messageId or direction after the object is in a hash-based collection changes its
     * hashCode, and lookups can then miss it.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getInResponseTo() {
        return inResponseTo;
    }

    public void setInResponseTo(String inResponseTo) {
        this.inResponseTo = inResponseTo;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SAMLMessageInformation)) {
            return false;
        }
        SAMLMessageInformation that = (SAMLMessageInformation) other;
        // Objects.equals lets two null ids match; for example, two OUTGOING entries that both have
        // a null id are equal.
        return Objects.equals(messageId, that.messageId) && direction == that.direction;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects always get equal hashes.
        return Objects.hash(messageId, direction);
    }

    @Override
    public String toString() {
        return direction + " " + messageType + " " + messageId;
    }
}
