package at.syvafen.scripting;

import at.syvafen.scripting.delegate.ScriptMessageException;

import java.util.List;

/**
 * The message a script sees as "message": its text, properties and metadata. Changes go to a copy
 * of the message, never to the message that was read.
 */
public interface ScriptTextMessage {
    Object getDelegate() throws ScriptMessageException;

    boolean hasMetaData();

    boolean hasProperties();

    List<String> getPropertyNames() throws ScriptMessageException;

    List<String> getMetaDataNames() throws ScriptMessageException;

    Object getProperty(String name) throws ScriptMessageException;

    void setProperty(String name, Object value) throws ScriptMessageException;

    void clearProperties() throws ScriptMessageException;

    Object getMetaData(String name);

    void setMetaData(String name, Object value) throws ScriptMessageException;

    String getText() throws ScriptMessageException;

    void setText(String body) throws ScriptMessageException;
}
