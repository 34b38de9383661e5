/*
 * Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which no package registry
 * serves. Only the members SmsPanel.sendSms calls. It is not game code: the host has no sms://
 * transport, so Connector.open fails and every paid offer answers unpaid.
 */
package javax.wireless.messaging;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	Message newMessage(String type);
}
