/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message: a message that a
 * MessageConnection sends.
 */
package javax.wireless.messaging;

public interface Message {
}
