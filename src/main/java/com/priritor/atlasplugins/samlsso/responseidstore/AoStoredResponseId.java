/*
 * Active Objects entity that records each response ID already seen, keyed by that ID, with a
 * creation time stored as a long.
 */
package com.priritor.atlasplugins.samlsso.responseidstore;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SEENRESPONSES")
 public interface AoStoredResponseId extends RawEntity<String> {

    @NotNull
    @PrimaryKey(value = "RESPONSEID")
    @StringLength(value = 255)
     String getResponseId();

    @NotNull
     long getCreated();
     void setCreated(final long created);

}
