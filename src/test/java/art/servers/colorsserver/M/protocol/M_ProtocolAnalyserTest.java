/*
 * Unit tests of M_ProtocolAnalyser and M_ProtocolConstructor. Replies are built with the same
 * writer the requests use, so no socket or simulator is needed. The tests check how state bits,
 * alarm bytes and received bytes are decoded. They also check which fields a request exposes so
 * its reply can be matched.
 */
package art.servers.colorsserver.M.protocol;

import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.servers.ServerException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules by which replies built as the controllers send them are read into the status.
 */
public class M_ProtocolAnalyserTest
{
	/**
	 * Frames a reply exactly as a request without CRC.
	 */
	private static M_Message reply(int controller, int function, int... data)
	{
		M_ProtocolWriter writer = new M_ProtocolWriter();
		writer.STX();
		writer.write(controller);
		writer.write(function);
		writer.write(data);
		writer.ETX(false);
		return writer.createMessage(controller);
	}

	@Test
	public void stateBitsGiveTheHighestModeAndTheComputerSelection() throws Exception
	{
		M_ControllerStatusSubcontroller status = new M_ControllerStatusSubcontroller();
		// A reply from controller 1 is read for subcontroller 1.
		M_ProtocolAnalyser.analyseCurrentStateResponse(status, reply(1, 0x14, 2, 0x05, 0x06, 0x18), 1);
		assertEquals(2, status.colorsMode);
		assertEquals(3, status.planSelection);
		assertEquals(2, status.planSelectionComputer);
		assertEquals(2, status.coordinationMode);
		assertEquals(1, status.centralizedMode);
		assertEquals(0, status.operationMode);
		assertEquals(2, status.sptpOperation);
		// localControl only follows its bit under user control
		assertEquals(-1, status.localControl);
		// The same function from controller 2, read for subcontroller 1, must be rejected.
		assertThrows(ServerException.class, () -> M_ProtocolAnalyser.analyseCurrentStateResponse(status, reply(2, 0x14, 2, 0, 0, 0), 1));
	}

	@Test
	public void alarmsSummaryAndTypeTwoClearsAutotest() throws Exception
	{
		M_Controller controller = new M_Controller();
		controller.information.type = 2;
		// These alarm bytes give a summary of 7 and set the blown lamp alarm, while a type 2
		// controller keeps the autotest alarm at 0.
		assertEquals(7, M_ProtocolAnalyser.analyseAlarmsResponse(controller, reply(0, 0x34, 0x19, 0x02, 0, 0), 0));
		assertTrue(controller.getAlarm("alarm_blown_lamp") > 0);
		assertEquals(0, controller.getAlarm("alarm_autotest"));
		// Function 0x35 with no data gives 0.
		assertEquals(0, M_ProtocolAnalyser.analyseAlarmsResponse(controller, reply(0, 0x35), 0));
	}

	@Test
	public void receivedBytesAreReadUnsigned() throws Exception
	{
		M_Message message = reply(1, 0x14, 5);
		assertEquals(2, message.readByte());
		// 0x81 is above 127, so it must read back as 129 and not as a negative byte.
		assertEquals(0x81, message.readByte());
	}

	@Test
	public void requestsAreMatchedByControllerFunctionAndTable()
	{
		// The request exposes controller 2, function 0x20 as directive and table 23 for matching
		// its reply.
		M_Message read = M_ProtocolConstructor.readTableMessage(2, 23, true);
		assertEquals(2, read.controller);
		assertEquals(0x20, read.directive);
		assertEquals(23, read.table);
		M_Message counting = M_ProtocolConstructor.getCurrentCountingDetectors(0);
		assertTrue(counting.isCountingDetectorQuery());
		assertTrue(M_ProtocolConstructor.PRH().isPRHQuery());
	}
}
