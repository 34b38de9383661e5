/*
 * Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which no package registry
 * serves. Only the members SmsPanel.sendSms calls. It is not game code.
 */
package javax.wireless.messaging;

public interface Message
{
	void setAddress(String addr);
}
