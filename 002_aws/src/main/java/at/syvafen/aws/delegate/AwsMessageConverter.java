/*
 * Converts between JMS messages and SQS or SNS SDK messages and attributes. Incoming SQS messages
 * are always wrapped as read-only text messages, and outgoing messages must be TextMessages. Their
 * JMS properties become String, Number or Binary attributes, and the typed getters turn such
 * attributes back into String, Double or byte[]. SQS and SNS use separate attribute classes with
 * the same shape, so each mapping is written once per service.
 */
package at.syvafen.aws.delegate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;

public class AwsMessageConverter {

	/**
	 * A LinkedHashSet keeps the order in which the input set iterates, so the converted messages
	 * follow that order.
	 */
	public static Set<Message> convertSqsMessages(Set<software.amazon.awssdk.services.sqs.model.Message> allSqsMessages) {
		Set<Message> convertedMessages = new LinkedHashSet<>();
		for (software.amazon.awssdk.services.sqs.model.Message awsMessage : allSqsMessages) {
			convertedMessages.add(convertSqsMessage(awsMessage));
		}
		return convertedMessages;
	}

	public static Message convertSqsMessage(software.amazon.awssdk.services.sqs.model.Message sqsMessage) {
		// TODO: detect correct message type, for later if we also support other types of
		// messages
		return new AwsReadOnlyTextMessage(sqsMessage);
	}

	/**
	 * Only text messages convert; a null or empty body is rejected before any SDK object is built,
	 * and every property is mapped to an SQS attribute.
	 */
	public static software.amazon.awssdk.services.sqs.model.Message convertJmsMessageToSqsMessage(Message jmsMessage) throws JMSException {
		if (jmsMessage instanceof TextMessage) {
			String body = ((TextMessage) jmsMessage).getText();
			if (body == null || body.isEmpty()) {
				throw new JMSException("Message body is empty. This is not allowed.");
			}
			return software.amazon.awssdk.services.sqs.model.Message.builder()
					.body(body)
					.messageAttributes(propertiesToSqsMessageAttributes(jmsMessage)).build();
		} else {
			throw new JMSException("Unsupported message type");
		}
	}

	/**
	 * Unlike convertJmsMessageToSqsMessage, this returns a null or empty text unchanged, so
	 * callers must check it themselves.
	 */
	public static String getMessageBody(Message jmsMessage) throws JMSException {
		if (jmsMessage instanceof TextMessage) {
			return ((TextMessage) jmsMessage).getText();
		} else {
			throw new JMSException("Unsupported message type");
		}
	}

	/**
	 * Reverses createSqsMessageAttributeValue. String stays text, Number is parsed as a Double
	 * whatever type it started as (Integer 42 comes back as 42.0), and Binary becomes a byte
	 * array. A null input gives null. Any other data type, including suffixed ones such as
	 * Number.int, throws IllegalArgumentException.
	 */
	public static Object getSqsTypedAttributeValue(MessageAttributeValue attributeValue) {
		if (attributeValue == null) {
			return null;
		}
		switch (attributeValue.dataType()) {
		case "String":
			return attributeValue.stringValue();
		case "Number":
			// A Number attribute whose text does not parse throws NumberFormatException.
			return Double.parseDouble(attributeValue.stringValue());
		case "Binary":
			return attributeValue.binaryValue().asByteArray();
		default:
			throw new IllegalArgumentException("Unsupported attribute type: " + attributeValue.dataType());
		}
	}

	/**
	 * Same mapping for SNS attribute values; sendMessageToTopic uses it to read the FIFO IDs.
	 */
	public static Object getSnsTypedAttributeValue(software.amazon.awssdk.services.sns.model.MessageAttributeValue attributeValue) {
		if (attributeValue == null) {
			return null;
		}
		switch (attributeValue.dataType()) {
		case "String":
			return attributeValue.stringValue();
		case "Number":
			return Double.parseDouble(attributeValue.stringValue());
		case "Binary":
			return attributeValue.binaryValue().asByteArray();
		default:
			throw new IllegalArgumentException("Unsupported attribute type: " + attributeValue.dataType());
		}
	}

	/**
	 * Each JMS property becomes an entry under its own name; one unsupported type aborts the whole
	 * conversion with a RuntimeException.
	 */
	public static Map<String, MessageAttributeValue> propertiesToSqsMessageAttributes(Message messageToSend) throws JMSException {
		Map<String, MessageAttributeValue> messageAttributes = new HashMap<>();
		Enumeration<String> names = messageToSend.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			Object value = messageToSend.getObjectProperty(name);
			messageAttributes.put(name, createSqsMessageAttributeValue(value));
		}
		return messageAttributes;
	}

	public static Map<String, software.amazon.awssdk.services.sns.model.MessageAttributeValue> propertiesToSnsMessageAttributes(
			Message messageToSend) throws JMSException {
		Map<String, software.amazon.awssdk.services.sns.model.MessageAttributeValue> messageAttributes = new HashMap<>();
		Enumeration<String> names = messageToSend.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			Object value = messageToSend.getObjectProperty(name);
			messageAttributes.put(name, createSnsMessageAttributeValue(value));
		}
		return messageAttributes;
	}

	/**
	 * Integer, Long, Float and Double all become Number with their toString text, so Long 7
	 * becomes 7 and Float 1.5 becomes 1.5. Boolean, Short, Byte and other types are rejected. A
	 * null value reaches the last branch and throws NullPointerException on getClass.
	 */
	private static MessageAttributeValue createSqsMessageAttributeValue(Object value) {
		if (value instanceof String) {
			return MessageAttributeValue.builder().dataType("String").stringValue((String) value).build();
		} else if (value instanceof Integer) {
			return MessageAttributeValue.builder().dataType("Number").stringValue(value.toString()).build();
		} else if (value instanceof Long) {
			return MessageAttributeValue.builder().dataType("Number").stringValue(value.toString()).build();
		} else if (value instanceof Float) {
			return MessageAttributeValue.builder().dataType("Number").stringValue(value.toString()).build();
		} else if (value instanceof Double) {
			return MessageAttributeValue.builder().dataType("Number").stringValue(value.toString()).build();
		} else if (value instanceof byte[]) {
			SdkBytes sdkBytes = SdkBytes.fromByteArray((byte[]) value);
			return MessageAttributeValue.builder().dataType("Binary").binaryValue(sdkBytes).build();
		} else {
			throw new RuntimeException("Unsupported property type: " + value.getClass());
		}
	}

	/**
	 * Mirrors the SQS version for SNS attribute values, with the same type rules and failures.
	 */
	private static software.amazon.awssdk.services.sns.model.MessageAttributeValue createSnsMessageAttributeValue(
			Object value) {
		if (value instanceof String) {
			return software.amazon.awssdk.services.sns.model.MessageAttributeValue.builder().dataType("String")
					.stringValue((String) value).build();
		} else if (value instanceof Integer) {
			return software.amazon.awssdk.services.sns.model.MessageAttributeValue.builder().dataType("Number")
					.stringValue(value.toString()).build();
		} else if (value instanceof Long) {
			return software.amazon.awssdk.services.sns.model.MessageAttributeValue.builder().dataType("Number")
					.stringValue(value.toString()).build();
		} else if (value instanceof Float) {
			return software.amazon.awssdk.services.sns.model.MessageAttributeValue.builder().dataType("Number")
					.stringValue(value.toString()).build();
		} else if (value instanceof Double) {
			return software.amazon.awssdk.services.sns.model.MessageAttributeValue.builder().dataType("Number")
					.stringValue(value.toString()).build();
		} else if (value instanceof byte[]) {
			SdkBytes sdkBytes = SdkBytes.fromByteArray((byte[]) value);
			return software.amazon.awssdk.services.sns.model.MessageAttributeValue.builder().dataType("Binary")
					.binaryValue(sdkBytes).build();
		} else {
			throw new RuntimeException("Unsupported property type: " + value.getClass());
		}
	}
}
