/*
 * End-to-end tests of the interop jobs, run against the controller simulator and the full server
 * in one JVM. start launches five simulated controllers, the two with a crc suffix using the check
 * byte, and then starts the server. It waits until each device's subcontroller 1 reports colors
 * mode 2. The tests then call jobs on one shared listener and read results back through Shared.
 * All tests share the running server, so a test that changes the configuration restores it in
 * finally.
 */
package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand_Result;
import art.library.model.devices.etd.EtdStatus;
import art.servers.ColorsServer;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.configuration.Configuration;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starts the controller simulator and the server as the README does (from server/, which is the
 * tests' working folder) and calls each interop job.
 */
public class ServerJobsTest
{
	/**
	 * Shared by every test; the jobs are called as plain methods on it.
	 */
	private static final ListenerImplementation listener = new ListenerImplementation();

	@BeforeAll
	public static void start() throws Exception
	{
		// Each argument pairs a port with a simulator configuration, with an optional crc suffix.
		simulator.ControllerSimulator.main(new String[]{"7010:configs/1.json", "7020:configs/1.json", "7030:configs/1.json:crc", "7040:configs/1.json:crc", "7050:configs/50.json"});
		ColorsServer.main(new String[0]);
		for (String identifier : new String[]{"controller-00010", "controller-00020", "controller-00030", "controller-00040", "controller-00050"})
		{
			waitFor(() -> {
				// Colors mode 2 marks that a status has been polled. Exceptions raised while a
				// controller is not yet up count as not ready.
				try	{	return ((ControllerController)Shared.getDeviceController(identifier)).controller.getDeviceStatus().getStatusSubcontroller(1).colorsMode == 2;	}
				catch (Exception e)	{	return false;	}
			});
		}
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 200 ms and fails with "timed out" after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	private static InteropParameters parameters(String... values)
	{
		InteropParameters parameters = new InteropParameters();
		parameters.addParameter("language", "en-GB");
		// Values come as name and value pairs. Every call carries en-GB, the language of the
		// messages the tests compare.
		for (int i = 0; i < values.length; i += 2) parameters.addParameter(values[i], values[i + 1]);
		return parameters;
	}

	/**
	 * The commands travel as body content, and the job's value is the DeviceAction array.
	 */
	private static DeviceAction[] send(String controller, M_ControllerCommands commands) throws Exception
	{
		InteropParameters parameters = parameters("controller", controller);
		parameters.addBodycontent(commands);
		return (DeviceAction[])listener.sendCommands(parameters).value;
	}

	@Test
	public void sendCommandsReachesTheControllerAndComesBackInItsState() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.colorsMode = 1;
		commands.emergency = 1;
		DeviceAction[] actions = send("controller-00040", commands);
		// Two fields set give two actions, each with result type 1. The new values must then also
		// show up in the polled status.
		assertEquals(2, actions.length);
		for (DeviceAction action : actions) assertEquals(1, action.result.type, action.actionName);
		ControllerController controller = (ControllerController)Shared.getDeviceController("controller-00040");
		waitFor(() -> controller.controller.getDeviceStatus().getStatusSubcontroller(1).colorsMode == 1
				&& controller.controller.getDeviceStatus().getStatusSubcontroller(1).emergency == 1);
	}

	@Test
	public void theSlowStatusPollOfTypeZeroKeepsRunning() throws Exception
	{
		int statusTime = ((Configuration)Shared.configuration).detail.statusTime;
		((Configuration)Shared.configuration).detail.statusTime = 2;
		try
		{
			M_ControllerCommands commands = new M_ControllerCommands();
			commands.emergency = 1;
			assertEquals(1, send("controller-00010", commands)[0].result.type);
			ControllerController controller = (ControllerController)Shared.getDeviceController("controller-00010");
			waitFor(() -> controller.controller.getDeviceStatus().getStatusSubcontroller(1).emergency == 1);
		}
		finally
		{
			((Configuration)Shared.configuration).detail.statusTime = statusTime;
		}
	}

	@Test
	public void aSubcontrollerMissingFromTheStatusIsReadOnce() throws Exception
	{
		ControllerController controller = (ControllerController)Shared.getDeviceController("controller-00050");
		M_Controller clone = controller.cloneController();
		// Drops the second subcontroller from a clone. recreateStatus must read it back, so the
		// list is two long again with number 2 at index 1.
		clone.getDeviceStatus().lsubcontroller.remove(1);
		controller.recreateStatus(clone);
		assertEquals(2, clone.getDeviceStatus().lsubcontroller.size());
		assertEquals(2, clone.getDeviceStatus().lsubcontroller.get(1).number);
	}

	@Test
	public void sendCommandsRefusesBadValuesAndUnknownDevices() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.colorsMode = 5;
		DeviceAction[] actions = send("controller-00020", commands);
		// Mode 5 is refused with result type 2 and this message.
		assertEquals(2, actions[0].result.type);
		assertEquals("Colors mode value is not valid", actions[0].result.description);

		commands.colorsMode = 1;
		// An unknown identifier gives a single action with no identifier, whose description names
		// the device.
		actions = send("controller-00990", commands);
		assertEquals(1, actions.length);
		assertNull(actions[0].identifier);
		assertEquals(2, actions[0].result.type);
		assertTrue(actions[0].result.description.contains("controller-00990"));
	}

	@Test
	public void busDemandsAreStoredAndPagedFromPostgreSQL() throws Exception
	{
		// The base time moves by whole seconds between runs; a remainder of 123456 gives
		// 1000123456000. The three demands sit at base, base + 1 and base + 2.
		long base = 1000000000000L + (System.nanoTime() % 1000000) * 1000;
		M_SPTP_Demand[] demands = new M_SPTP_Demand[3];
		for (int i = 0; i < 3; i++)
		{
			demands[i] = new M_SPTP_Demand();
			demands[i].line = 10 + i;
			demands[i].timestampActivation = base + i;
		}
		InteropParameters add = parameters("controller", "controller-00020");
		add.addBodycontent(demands);
		assertEquals(Boolean.TRUE, listener.addBusDemands(add).value);
		M_SPTP_Demand_Result result = (M_SPTP_Demand_Result)listener.getBusDemands(parameters("controller", "controller-00020",
				"from", "" + base, "to", "" + (base + 2), "offset", "1", "limit", "1")).value;
		assertEquals(3, result.total);
		assertEquals(1, result.demands.size());
		assertEquals(11, result.demands.get(0).line);
	}

	@Test
	public void trafficDataComesFromTheCountingDetectors() throws Exception
	{
		// Timestamp 0 accepts any data. Long.MAX_VALUE is newer than anything held, so that call
		// throws "Not new information".
		EtdStatus status = (EtdStatus)listener.getRealtimeTrafficData(parameters("identifier", "controller-00010", "timestamp", "0")).value;
		assertEquals(2, status.llane.size());
		assertTrue(status.measurementTimestamp > 0);
		SerializationException old = assertThrows(SerializationException.class,
				() -> listener.getRealtimeTrafficData(parameters("identifier", "controller-00010", "timestamp", "" + Long.MAX_VALUE)));
		assertEquals("Not new information", old.getMessage());
		// The period is not kept by the controller driver
		assertThrows(SerializationException.class, () -> listener.getTrafficDataPeriod(parameters("controller", "controller-00010", "from", "0")));
	}

	@Test
	public void mapsAreAddedListedReadAndDeleted() throws Exception
	{
		InteropParameters add = parameters("controller", "controller-00031", "name", "street");
		// The map goes in as raw SVG bytes. It must be listed, read back with the SVG mime type,
		// and gone after delete.
		add.addParameter(InteropParameters.BODY_CONTENT, "<svg/>".getBytes());
		listener.addMap(add);
		assertArrayEquals(new String[]{"street"}, (String[])listener.listMaps(parameters("controller", "controller-00031")).value);
		InteropResponse map = listener.getMap(parameters("controller", "controller-00031", "name", "street"));
		assertEquals("<svg/>", new String((byte[])map.value));
		assertEquals("image/svg+xml", map.mime);
		listener.deleteMap(parameters("controller", "controller-00031", "name", "street"));
		assertEquals("Map does not exists", assertThrows(SerializationException.class,
				() -> listener.getMap(parameters("controller", "controller-00031", "name", "street"))).getMessage());
		assertEquals(0, ((String[])listener.listMaps(parameters("controller", "controller-00031")).value).length);
		assertEquals("No maps", assertThrows(SerializationException.class,
				() -> listener.listMaps(parameters("controller", "controller-00041"))).getMessage());
		// A name with .. segments is refused as an invalid map path.
		assertEquals("Invalid map path", assertThrows(SerializationException.class,
				() -> listener.getMap(parameters("controller", "controller-00031", "name", "../../../../x"))).getMessage());
	}

	@Test
	public void diagramsAreDrawnFromTheTablesRead() throws Exception
	{
		for (String job : new String[]{"getDiagramPlan", "getDiagramPhases", "getDiagramConflicts", "getDiagramTimetable"})
		{
			InteropParameters parameters = parameters("controller", "controller-00052", "plan", "2", "path", "1", "width", "320", "height", "200");
			// The four diagram jobs are called by reflection with the same parameters, and each
			// must return a PNG of the requested width.
			InteropResponse response = (InteropResponse)ListenerImplementation.class.getMethod(job, InteropParameters.class).invoke(listener, parameters);
			assertEquals("image/png", response.mime);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[])response.value));
			assertEquals(320, image.getWidth(), job);
		}
		// The same call with path 2 must throw.
		assertThrows(SerializationException.class, () -> listener.getDiagramPhases(parameters("controller", "controller-00052", "plan", "2", "path", "2", "width", "320", "height", "200")));
	}

	@Test
	public void reportsArePrintedFromTheTemplates() throws Exception
	{
		// The xlsx report must show Subcontroller and 2 in the third row of its first sheet. The
		// csv report lists incompatible groups with ';' between fields, and pdf is refused.
		InteropResponse xlsx = listener.print(parameters("report", "teddy-config-subregulador", "format", "xlsx", "device", "controller-00052"));
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream((byte[])xlsx.value)))
		{
			assertEquals("Subcontroller", workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
			assertEquals("2", workbook.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
		}
		String csv = new String((byte[])listener.print(parameters("report", "teddy-config-general", "format", "csv", "device", "controller-00030")).value);
		assertTrue(csv.contains("Group 1;Incompatible;2 4"), csv);
		assertThrows(SerializationException.class, () -> listener.print(parameters("report", "teddy-config-general", "format", "pdf", "device", "controller-00030")));
	}

	@Test
	public void aDeviceAddedAtRunTimeGetsItsController() throws Exception
	{
		M_Controller device = new M_Controller();
		device.information.identifier = "controller-00070";
		device.information.number = 1;
		device.information.type = 1;
		device.information.address = "localhost";
		device.information.portM = 7020;
		device.information.timeout = 3000;
		// addDevice puts the device into the model and hands it to the controller factory. The
		// controller must hold that same object, and its alarm_offline must reach 0 with one
		// subcontroller configured.
		Shared.model.addDevice(device);
		ControllerController controller = (ControllerController)Shared.getDeviceController("controller-00070");
		assertSame(device, controller.controller);
		waitFor(() -> controller.controller.alarms.alarm_offline == 0 && controller.controller.getDeviceConfiguration().lsubcontroller.size() == 1);
	}
}
