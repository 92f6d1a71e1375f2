/*
 * Collects test connector settings fluently and turns them into a TestConnectorConfiguration.
 * Without explicit calls it uses the domain example.com, no pacing, ten users and five groups.
 * Each setter returns me(), which is this, so calls chain with the concrete builder type.
 */
package de.priritor.usersync.builtin.testconnector;

import de.priritor.usersync.spi.AbstractConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class TestConnectorConfigurationBuilder extends AbstractConnectorConfigurationBuilder<TestConnectorConfiguration, TestConnectorConfigurationBuilder> {
    private String emailDomain = "example.com";
    private long minimalTimePerUser = 0;
    private int count = 10;
    private int groupCount = 5;

    @Nonnull
    @Override
    public TestConnectorConfiguration doBuild() {
        // Arguments are positional and must follow the constructor's order; count and groupCount
        // are both int, so swapping them would still compile but exchange their meanings.
        return new TestConnectorConfiguration(name, directoryId, cleanupBehaviour, userAttributeMapping, groupAttribute, groupTransformations,
                dropUnmatchedGroups, requiredGroups, copyBehaviour, groupsToAssignAlways, groupsToAssignNever, groupsToAssignFilter, groupsToKeep, cronExpression, findByAttributeName, scheduled,
                emailDomain, minimalTimePerUser, count, groupCount);
    }

    @Nonnull
    @Override
    public TestConnectorConfigurationBuilder me() {
        return this;
    }

    @Nonnull
    public TestConnectorConfigurationBuilder count(int count) {
        this.count = count;
        return me();
    }

    @Nonnull
    public TestConnectorConfigurationBuilder groupCount(int groupCount) {
        this.groupCount = groupCount;
        return me();
    }

    @Nonnull
    public TestConnectorConfigurationBuilder emailDomain(String emailDomain) {
        this.emailDomain = emailDomain;
        return me();
    }

    @Nonnull
    public TestConnectorConfigurationBuilder minimalTimePerUser(long minimalTimePerUser) {
        this.minimalTimePerUser = minimalTimePerUser;
        return me();
    }
}
