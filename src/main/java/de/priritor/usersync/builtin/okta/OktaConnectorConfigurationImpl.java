/*
 * Holds the settings of an Okta connector and the attribute mappings it starts with. Jackson fills
 * an instance through the no-argument constructor and the setters, and a class-level block builds
 * the default mapping list once. The copy constructor and sanitize() produce independent copies,
 * and sanitize() masks the API token in its copy. The Okta setters ignore null, so the two string
 * fields stay non-null, starting from empty strings.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractHTTPConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaConnectorConfigurationImpl extends AbstractHTTPConnectorConfigurationImpl implements OktaConnectorConfiguration {

	@Nonnull
	private String oktaDomain = "";
	@Nonnull
	private String apiToken = "";
	/**
	 * Default used when the stored configuration has no value for this property.
	 */
	private int rateLimitThreshold = 70;
	private int pageSize = 200;

	/**
	 * Crowd attribute that receives the Okta user id; the same constant is returned by
	 * getDefaultFindByAttributeName, which ties the lookup attribute to the id mapping below.
	 */
	private static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "okta_ID";

	/**
	 * Built once in the static block and returned as this same list object by every call to
	 * createDefaultAttributeTransformationConfigs.
	 */
	private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

	/**
	 * Marks a user active unless the Okta status is STAGED or SUSPENDED. For example, ACTIVE gives
	 * true and SUSPENDED gives false. The factory also reuses it when migrating configurations.
	 */
	public static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(
			Source.createGroovy("status !in [\"STAGED\",\"SUSPENDED\"]"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

	static {
		// Static initializers run in textual order, so ACTIVE_TRANSFORMATION is already assigned
		// when this block adds it.
		DEFAULT_TRANSFORMATION_CONFIGS.add(
				new AttributeTransformationConfig(Source.createSingle("profile.login"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
		DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createFieldCombiner("{profile.firstName} {profile.lastName}"),
				new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
		DEFAULT_TRANSFORMATION_CONFIGS.add(
				new AttributeTransformationConfig(Source.createSingle("profile.email"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
		DEFAULT_TRANSFORMATION_CONFIGS.add(
				new AttributeTransformationConfig(Source.createSingle("id"), new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
		// GROUP_TRANSFORMATION is inherited, not declared in this class.
		DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
		DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
	}

	public OktaConnectorConfigurationImpl() {
		// needed for serialization
	}

	public OktaConnectorConfigurationImpl(OktaConnectorConfiguration other) {
		// The superclass copies the shared HTTP settings; the lines below copy only the
		// Okta-specific ones.
		super(other);
		setOktaDomain(other.getOktaDomain());
		setApiToken(other.getApiToken());
		setRateLimitThreshold(other.getRateLimitThreshold());
		setPageSize(other.getPageSize());
	}

	@Nonnull
	@Override
	public String getDefaultFindByAttributeName() {
		return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
	}

	@Nonnull
	@Override
	public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
		return DEFAULT_TRANSFORMATION_CONFIGS;
	}

	@Nonnull
	@Override
	public OktaConnectorConfiguration sanitize() {
		OktaConnectorConfigurationImpl copy = new OktaConnectorConfigurationImpl(this);
		// Only the copy is masked, so the live configuration keeps its real token.
		copy.setApiToken("<<SENSITIVE DATA REMOVED>>");
		return copy;
	}

	@Override
	@Nonnull
	public String getOktaDomain() {
		return oktaDomain;
	}

	public void setOktaDomain(String oktaDomain) {
		// A null value leaves the previous value in place, which keeps the @Nonnull contract of
		// the getter.
		if (oktaDomain != null) {
			this.oktaDomain = oktaDomain;
		}
	}

	@Override
	@Nonnull
	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		if (apiToken != null) {
			this.apiToken = apiToken;
		}
	}

	@Override
	public int getRateLimitThreshold() {
		return rateLimitThreshold;
	}

	public void setRateLimitThreshold(int rateLimitThreshold) {
		this.rateLimitThreshold = rateLimitThreshold;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
		return OktaConnector.class;
	}
}
