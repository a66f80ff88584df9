/*
 * A server socket that never accepts or answers makes each receive time out; after 50 failed
 * receives the connection must have dropped its socket.
 */
package art.servers.colorsserver.controller;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.*;

public class ControllerConnectionTest
{
	@Test
	public void aSilentControllerIsDroppedAfterTheMaximumTimeouts() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0))
		{
			ControllerConnection connection = new ControllerConnection("localhost", silent.getLocalPort(), 10, false);
			connection.connect();
			for (int i = 0; i < 50; i++) assertThrows(Exception.class, connection::receive);
			assertNull(connection.socket);
		}
	}
}
