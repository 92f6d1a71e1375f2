/*
 * Sends plain-text notification mail through Confluence's task queue, but only to addresses found
 * in the running configuration's list of allowed notification addresses. Any other address is
 * logged as a warning and dropped, so sendEmail does not throw for an unlisted recipient.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceSendEmailServiceImpl implements SendEmailService {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceSendEmailServiceImpl.class);

    private final MultiQueueTaskManager multiQueueTaskManager;

    private final RunningConfiguration pluginConfiguration;

    @Autowired
    public ConfluenceSendEmailServiceImpl(
            final @ConfluenceImport MultiQueueTaskManager multiQueueTaskManager,
            final RunningConfiguration pluginConfiguration
    ) {
        this.multiQueueTaskManager = multiQueueTaskManager;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void sendEmail(String address, String subject, String body) {
        // The allow-list is fetched from the running configuration on every call, so changes to it
        // apply to the next mail without recreating this bean.
        if( this.pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address) ) {
            ConfluenceMailQueueItem mailQueueItem = new ConfluenceMailQueueItem(address, subject, body, "text/plain");
            // Adding the item to the "mail" queue hands delivery to Confluence; this method
            // returns once the task is queued, before the mail is actually sent.
            multiQueueTaskManager.addTask("mail", mailQueueItem );
        } else {
            logger.warn("{} is not in the list of allowed addresses, not sending", address);
        }
    }
}
