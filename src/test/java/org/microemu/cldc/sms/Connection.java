package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only "sms:" transport. MicroEmulator's Connector.open looks a scheme up as the class
 * org.microemu.cldc.&lt;scheme&gt;.Connection; the game ships none, so every send fails and each paid
 * offer answers unpaid. This one exists on the test classpath alone and fails the same way unless a
 * test sets {@link #delivering}; then each message the game closes counts as sent.
 */
public class Connection implements ClosedConnection
{
	public static volatile boolean delivering;

	public static volatile int sent;

	public static volatile int attempts;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		attempts++;
		if (!delivering)
		{
			throw new ConnectionNotFoundException(name);
		}
		return new MessageConnection()
		{
			public Message newMessage(String type)
			{
				return new TextMessage()
				{
					public void setAddress(String address)
					{
					}

					public void setPayloadText(String text)
					{
					}
				};
			}

			public void close()
			{
				sent++;
			}
		};
	}
}
