/*
 * Wraps a JMS message for scripts with copy-on-write behaviour. Reads go to outputMsg, which
 * starts as the very input message; the first mutating call (setProperty, clearProperties,
 * setMetaData, setText or getDelegate) runs modify, which replaces outputMsg with a copy from
 * MessageFactory.copyMessage, and later changes hit only that copy. The package-private
 * isModified, getInputMessage and getOutputMessage let code in this package tell whether a script
 * changed anything and pick the message to pass on. JMSException from the underlying calls is
 * rethrown as ScriptMessageException, except in hasProperties, which returns false instead.
 */
package at.syvafen.scripting.delegate;

import at.syvafen.scripting.ScriptTextMessage;

import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import nl.queuemanager.jms.MetaDataProvider;
import nl.queuemanager.jms.impl.MessageFactory;

public class ScriptMessage implements ScriptTextMessage {

    private final Message msg;
    private Message outputMsg;

    /**
     * Never reset to false after construction, so each instance copies its message at most once.
     */
    private boolean isModified;

    public ScriptMessage(final Message msg) {
        this.msg = msg;
        this.outputMsg = msg;
        this.isModified = false;
    }

    @Override
    public Object getDelegate() throws ScriptMessageException {
        // Handing out the raw message lets the caller change it directly, so a copy is made first
        // to keep the input message unchanged.
        modify();
        return outputMsg;
    }

    // Copies the input message on first change so the original stays untouched
    private void modify() throws ScriptMessageException {
        if (!isModified) {
            try {
                outputMsg = MessageFactory.copyMessage(msg);
            } catch (JMSException e) {
                throw new ScriptMessageException("Failed to copy message", e);
            }
        }
        // Reached only when the copy succeeded or already existed; a failed copy throws first and
        // leaves the flag false, so the next mutating call tries again.
        isModified = true;
    }

    @Override
    public boolean hasMetaData() {
        if (outputMsg instanceof MetaDataProvider provider) {
            // An empty metadata map counts as no metadata, the same as a null one.
            return provider.getMetaData() != null && !provider.getMetaData().isEmpty();
        }
        return false;
    }

    @Override
    public boolean hasProperties() {
        try {
            return outputMsg.getPropertyNames().hasMoreElements();
        } catch (JMSException e) {
            // A failing lookup is reported as having no properties rather than thrown.
            return false;
        }
    }

    @Override
    public List<String> getPropertyNames() throws ScriptMessageException {
        try {
            // Collections.list copies the enumeration into a new list, so changing the result does
            // not touch the message.
            return Collections.list(outputMsg.getPropertyNames());
        } catch (JMSException e) {
            throw new ScriptMessageException("Error getting property names", e);
        }
    }

    @Override
    public List<String> getMetaDataNames() throws ScriptMessageException {
        if (outputMsg instanceof MetaDataProvider provider) {
            if (provider.getMetaData() != null && !provider.getMetaData().isEmpty()) { //NOSONAR
                // List.copyOf returns an unmodifiable snapshot of the keys; a message without
                // metadata support, or with null or empty metadata, yields an empty list.
                return List.copyOf(provider.getMetaData().keySet());
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Object getProperty(final String name) throws ScriptMessageException {
        try {
            // Reads from outputMsg, so a property set earlier through setProperty is visible here
            // even though the input message lacks it.
            return outputMsg.getObjectProperty(name);
        } catch (JMSException e) {
            throw new ScriptMessageException("Error getting property " + name, e);
        }
    }

    @Override
    public void setProperty(final String name, final Object value) throws ScriptMessageException {
        try {
            modify();
            outputMsg.setObjectProperty(name, value);
        } catch (JMSException e) {
            throw new ScriptMessageException("Error setting property " + name, e);
        }
    }

    @Override
    public void clearProperties() throws ScriptMessageException {
        try {
            modify();
            outputMsg.clearProperties();
        } catch (JMSException e) {
            throw new ScriptMessageException("Failed to clear properties", e);
        }
    }

    @Override
    public Object getMetaData(final String name) {
        // Precondition: outputMsg must be a MetaDataProvider with a non-null map, as hasMetaData
        // confirms; otherwise the cast or the get throws.
        return ((MetaDataProvider) outputMsg).getMetaData().get(name);
    }

    @Override
    public void setMetaData(final String name, final Object value) throws ScriptMessageException {
        // modify runs first, so the put goes to outputMsg after it has been replaced by the copy.
        modify();
        ((MetaDataProvider) outputMsg).getMetaData().put(name, value);
    }

    @Override
    public String getText() throws ScriptMessageException {
        if (!(outputMsg instanceof TextMessage)) {
            throw new ScriptMessageException("Message is not a Text message: " + outputMsg.getClass().getName());
        }

        try {
            return ((TextMessage) outputMsg).getText();
        } catch (JMSException e) {
            throw new ScriptMessageException("Error getting text", e);
        }
    }

    @Override
    public void setText(final String body) throws ScriptMessageException {
        // The type is checked before modify, so calling setText on a non-text message throws
        // without making a copy.
        if (!(outputMsg instanceof TextMessage)) {
            throw new ScriptMessageException("Message is not a Text message: " + outputMsg.getClass().getName());
        }
        try {
            modify();
            ((TextMessage) outputMsg).setText(body);
        } catch (JMSException e) {
            throw new ScriptMessageException("Error setting text", e);
        }
    }

    boolean isModified() {
        return isModified;
    }

    Message getInputMessage() {
        return msg;
    }

    /**
     * The same object as getInputMessage until the first modification.
     */
    Message getOutputMessage() {
        return outputMsg;
    }
}
