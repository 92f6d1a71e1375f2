package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.PasswordUtil;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for UserSync Connector for SCIM.
 */
@JsonAutoDetect
@JsonIgnoreProperties( ignoreUnknown = true )
public class ScimConnectorConfigurationImpl
      extends AbstractConnectorConfigurationImpl
      implements ScimConnectorConfiguration
{
   public enum AuthMethod
   {
      BASIC,
      TOKEN
   }

   /**
    * The static list below is built once and handed out as is by
    * createDefaultAttributeTransformationConfigs, so a change made through any caller is seen by
    * every configuration created after it.
    */
   private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

   static {
      // externalId goes to the CROWD attribute SCIM_EXTERNAL_ID, the same name
      // getDefaultFindByAttributeName returns, so entities are found by that attribute.
      DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("externalId"), new Target(Target.Type.CROWD, "SCIM_EXTERNAL_ID"), true, true));
      DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("userName"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));

      DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("displayName"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
      // The Groovy source returns the value of the first entry in "emails" and then stops; when
      // the key is absent it returns DROP, which leaves ATTR_EMAIL out.
      DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("if(con.containsKey(\"emails\")) {\n" +
                                                                                                  "    for(email in con.emails) {\n" +
                                                                                                  "        return email.value\n" +
                                                                                                  "    }    \n" +
                                                                                                  "}\n" +
                                                                                                  "return DROP"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));

      // Collects the "value" of every entry in "groups" into a list, or returns DROP when the key
      // is absent. This is the only default entry whose last flag is false.
      DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy("if(con.containsKey(\"groups\")) {\n" +
                                                                                                  "    return con.groups.collect {it.value}    \n" +
                                                                                                  "}\n" +
                                                                                                  "return DROP"), new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, false));
      DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("active"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true));
   }

   @Nonnull
   private AuthMethod authMethod = AuthMethod.TOKEN;
   @Nonnull
   private String token = PasswordUtil.generateSecureRandomToken();
   @Nonnull
   private List<String> allowedIPs = new ArrayList<>();
   @Nonnull
   private List<String> groupsOrRegexNotBeRemoved = new ArrayList<>();

   /**
    * Default constructor, needed for serialization.
    */
   public ScimConnectorConfigurationImpl()
   {
   }

   /**
    * Copy-Constructor
    *
    * @param other other object
    */
   public ScimConnectorConfigurationImpl(ScimConnectorConfiguration other)
   {
      super(other);
      // The setters are used instead of plain assignment so their null defaults also apply to
      // values taken from the other configuration.
      setAuthMethod(other.getAuthMethod());
      setToken(other.getToken());
      setAllowedIPs(other.getAllowedIPs());
      setGroupsOrRegexNotBeRemoved(other.getGroupsOrRegexNotBeRemoved());
   }

   /**
    * The attribute-name (in crowd) the connector will use, when searching for entities.
    *
    * @return SCIM_EXTERNAL_ID
    */
   @Override
   @Nonnull
   public String getDefaultFindByAttributeName()
   {
      return "SCIM_EXTERNAL_ID";
   }

   /**
    * Create default SCIM-attribute-mappings.
    *
    * @return a list of default attribute transforms
    */
   @Override
   @Nonnull
   public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs()
   {
      return DEFAULT_TRANSFORMATION_CONFIGS;
   }

   /**
    * Creates a sanitized copy of this instance.
    * <p>
    * Some properties of this configuration are sensitive data and should not be disclosed outside the application.
    * This method creates a copy of this configuration and replaces all these sensitive values with placeholders.
    * </p>
    *
    * @return sanitized copy
    */
   @Override
   @Nonnull
   public ScimConnectorConfigurationImpl sanitize()
   {
      ScimConnectorConfigurationImpl copy = new ScimConnectorConfigurationImpl(this);

      // The copy is taken first and only its token is overwritten, so this instance keeps its real
      // token.
      copy.setToken("<<SENSITIVE DATA REMOVED>>");
      return copy;
   }

   /**
    * @return the class of the connector implementation.
    */
   @Override
   public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass()
   {
      return ScimConnector.class;
   }

   /**
    * The auth method the connector uses.
    *
    * @return auth method
    */
   @Override
   @Nonnull
   public AuthMethod getAuthMethod()
   {
      return authMethod;
   }

   /**
    * Set the auth method.
    *
    * @param authMethod auth method
    */
   public void setAuthMethod(@Nullable AuthMethod authMethod)
   {
      // Null falls back to TOKEN, the same default the field starts with.
      this.authMethod = Elvis.ifNull(authMethod, AuthMethod.TOKEN);
   }

   /**
    * Return the authentication token the connector uses.
    *
    * @return the authentication token
    */
   @Override
   @Nonnull
   public String getToken()
   {
      return token;
   }

   /**
    * Set the authentication token.
    *
    * @param token token
    */
   public void setToken(@Nullable String token)
   {
      // A null token is replaced by a newly generated one rather than kept, so passing null
      // rotates the secret instead of clearing it.
      this.token = Elvis.ifNull(token, PasswordUtil.generateSecureRandomToken());
   }

   /**
    * Return the list of allowed IP-addresses.
    *
    * @return a list of IP-addresses
    */
   @Override
   @Nonnull
   public List<String> getAllowedIPs()
   {
      return allowedIPs;
   }

   /**
    * Set the IP-address whitelist.
    *
    * @param allowedIPs list of allowed IP-Address
    */
   public void setAllowedIPs(@Nullable List<String> allowedIPs)
   {
      // Null becomes a new empty list. A non-null list is stored as the same reference, so changes
      // made to it later by the caller show up here.
      this.allowedIPs = Elvis.ifNull(allowedIPs, new ArrayList<>());
   }

   /**
    * Return the group names or regular expressions whose assignments a deleted user keeps.
    *
    * @return group names or regular expressions
    */
   @Override
   @Nonnull
   public List<String> getGroupsOrRegexNotBeRemoved()
   {
      return groupsOrRegexNotBeRemoved;
   }

   /**
    * Set the group names or regular expressions whose assignments a deleted user keeps.
    *
    * @param groupsOrRegexNotBeRemoved group names or regular expressions
    */
   public void setGroupsOrRegexNotBeRemoved(@Nullable List<String> groupsOrRegexNotBeRemoved)
   {
      this.groupsOrRegexNotBeRemoved = Elvis.ifNull(groupsOrRegexNotBeRemoved, new ArrayList<>());
   }
}
