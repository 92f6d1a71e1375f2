/*
 * Mutable configuration for the directory connector; the factory creates it empty, and it can also
 * be filled through setters or copied from another configuration. Its static default mappings send
 * the user id to gsuite_ID, primary email to name and email, and full name and org unit path
 * across, and they derive the active flag from suspended. sanitize returns a copy with the client
 * secret masked.
 */
package de.priritor.usersync.builtin.gsuite;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GSuiteConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration
    implements GSuiteConnectorConfiguration {

  /**
   * The default lookup attribute is the same one that the id mapping below writes to.
   */
  private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = GSuiteConnector.GSUITE_ATTRIBUTE_ID;

  /**
   * The static block fills this list once, and every instance shares it;
   * createDefaultAttributeTransformationConfigs returns this list itself.
   */
  private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

  /**
   * Negates the suspended flag: "true" gives an inactive user and "false" an active one. The field
   * is package-private so the factory's version-2 migration can append this same mapping.
   */
  static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(
      Source.createGroovy("!Boolean.parseBoolean(suspended.getData())"),
      new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

  static {
    DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"),
        new Target(Target.Type.CROWD, GSuiteConnector.GSUITE_ATTRIBUTE_ID), true, true));
    // primaryEmail feeds two targets, the user name and the email.
    DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("primaryEmail"),
        new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
    DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("name.fullName"),
        new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
    DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("primaryEmail"),
        new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
    DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(
        Source.createSingle("orgUnitPath"), new Target(Target.Type.CROWD, "orgUnitPath")));
    DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
    DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
  }

  @Nullable
  private String domain;
  /**
   * Default customer id, sent as the customer query parameter whenever it is non-empty.
   */
  @Nullable
  private String customerId = "my_customer";
  /**
   * Page size, sent as maxResults on the first page of each listing.
   */
  private int batchSize = 100;

  /**
   * Copy constructor used by sanitize; super(other) copies the inherited settings.
   */
  public GSuiteConnectorConfigurationImpl(GSuiteConnectorConfiguration other) {
    super(other);
    this.domain = other.getDomain();
    this.customerId = other.getCustomerId();
    this.batchSize = other.getBatchSize();
  }

  public GSuiteConnectorConfigurationImpl() {
    super();
  }

  @Nullable
  @Override
  public String getDomain() {
    return domain;
  }

  public void setDomain(@Nullable final String domain) {
    this.domain = domain;
  }

  @Nullable
  @Override
  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(@Nullable final String customerId) {
    this.customerId = customerId;
  }

  @Override
  public int getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(final int batchSize) {
    this.batchSize = batchSize;
  }

  @Nonnull
  @Override
  public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
    return DEFAULT_TRANSFORMATION_CONFIGS;
  }

  @Nonnull
  @Override
  public String getDefaultFindByAttributeName() {
    return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
  }

  @Nonnull
  @Override
  public GSuiteConnectorConfiguration sanitize() {
    // Only the copy gets the placeholder secret, so this configuration keeps its real one.
    final GSuiteConnectorConfigurationImpl sanitizedConfig = new GSuiteConnectorConfigurationImpl(this);

    // Remove client secret
    sanitizedConfig.setClientSecret("<<SENSITIVE DATA REMOVED>>");
    return sanitizedConfig;
  }

  @Override
  public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
    return GSuiteConnector.class;
  }
}
