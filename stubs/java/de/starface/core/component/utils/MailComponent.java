/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.starface.core.component.utils;

import com.google.common.collect.Multimap;

import de.starface.core.component.utils.mailbranding.TemplateType;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.logging.Log;

/**
 * Sends the PBX's mails. No mail server is reached from here: each mail is written to the log.
 */
public class MailComponent {

    private final Log log;

    public MailComponent(Log log) {
        this.log = log;
    }

    public void sendSync(Collection<String> recipients, Collection<String> copyRecipients, String fromName, String subject,
            String text, Locale locale, TemplateType templateType, Multimap<String, File> attachments, boolean html) {
        log.info("Mail from " + fromName + " to " + recipients + ": " + subject + "\n" + text + "\nAttachments: "
                + attachments.keySet());
    }
}
