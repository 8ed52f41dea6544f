# Sample: mark every message with its number and apply the action to those that have text.
text = message.getText()
out.println('Message %d: %s' % (count, text))
message.setProperty('ScriptCount', count)
result = text is not None and len(text) > 0
