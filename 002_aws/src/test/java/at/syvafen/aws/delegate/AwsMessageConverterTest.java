/*
 * Checks how AwsMessageConverter maps JMS message properties to SQS and SNS message attributes and
 * back. String properties should become String attributes, while int, long, float and double
 * properties become Number attributes holding their text. A Binary attribute received from SQS
 * should keep its type and bytes when converted for SNS. Boolean, short and byte properties, an
 * unknown Number subtype and a message with no body are all expected to be refused.
 */
package at.syvafen.aws.delegate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import nl.queuemanager.jms.impl.MessageFactory;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;

class AwsMessageConverterTest {

    @Test
    void supportedPropertyTypesBecomeStringNumberAndBinaryAttributes() throws Exception {
        TextMessage message = MessageFactory.createTextMessage();
        message.setText("body");
        message.setStringProperty("s", "text");
        message.setIntProperty("i", 1);
        message.setLongProperty("l", 2L);
        message.setFloatProperty("f", 1.5f);
        message.setDoubleProperty("d", 2.5);

        Map<String, MessageAttributeValue> sqs = AwsMessageConverter.propertiesToSqsMessageAttributes(message);
        assertEquals("String", sqs.get("s").dataType());
        assertEquals("text", sqs.get("s").stringValue());
        for (String number : new String[] {"i", "l", "f", "d"}) {
            assertEquals("Number", sqs.get(number).dataType());
        }
        assertEquals("1", sqs.get("i").stringValue());
        // The float 1.5f is expected as the text "1.5".
        assertEquals("1.5", sqs.get("f").stringValue());
        // The expected 2.5 is boxed to a Double, so reading the Number attribute back must yield a
        // Double equal to 2.5, not a Float or another Number type.
        assertEquals(2.5, AwsMessageConverter.getSqsTypedAttributeValue(sqs.get("d")));

        // Wraps an SQS message with body "b" and one Binary attribute holding the bytes of "xy".
        // Converting it for SNS must keep both the Binary type and the bytes.
        AwsReadOnlyTextMessage received = new AwsReadOnlyTextMessage(Message.builder().body("b").messageAttributes(Map.of(
                "bin", MessageAttributeValue.builder().dataType("Binary").binaryValue(SdkBytes.fromUtf8String("xy")).build()))
                .build());
        var sns = AwsMessageConverter.propertiesToSnsMessageAttributes(received);
        assertEquals("Binary", sns.get("bin").dataType());
        assertArrayEquals("xy".getBytes(), (byte[]) AwsMessageConverter.getSnsTypedAttributeValue(sns.get("bin")));
        assertEquals("text", AwsMessageConverter.propertiesToSnsMessageAttributes(message).get("s").stringValue());
    }

    @Test
    void otherPropertyTypesAndEmptyBodiesAreRefused() throws Exception {
        // Each value keeps its wrapper type (Boolean, Short, Byte) as an object property, and both
        // converters must throw a RuntimeException for it.
        for (Object value : new Object[] {true, (short) 1, (byte) 1}) {
            TextMessage message = MessageFactory.createTextMessage();
            message.setText("body");
            message.setObjectProperty("p", value);
            assertThrows(RuntimeException.class, () -> AwsMessageConverter.propertiesToSqsMessageAttributes(message));
            assertThrows(RuntimeException.class, () -> AwsMessageConverter.propertiesToSnsMessageAttributes(message));
        }
        // A Number attribute with a custom subtype is refused on the way back with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AwsMessageConverter.getSqsTypedAttributeValue(
                MessageAttributeValue.builder().dataType("Number.custom").stringValue("1").build()));
        TextMessage empty = MessageFactory.createTextMessage();
        // A text message whose text was never set has no body, and conversion throws a
        // JMSException.
        assertThrows(JMSException.class, () -> AwsMessageConverter.convertJmsMessageToSqsMessage(empty));
    }
}
