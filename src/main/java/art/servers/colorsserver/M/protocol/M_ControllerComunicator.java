/*
 * Uploads SPTP configuration tables to a controller over the connection owned by a
 * ControllerController. writeSPTPTables opens a recording session, writes four tables whose codes
 * depend on the device information type, and closes the session in a finally block. Each write
 * serializes a table into bytes, wraps it through M_ProtocolConstructor with the CRC setting taken
 * from the ControllerController at construction, and queues it as an M_Request. A reply that is
 * neither the expected answer nor a NACK makes the same message be queued again, while a NACK ends
 * the call with an exception. With ColorsServer.TEST_SPTP set, frames are traced but not queued,
 * except in writeEmptyTable.
 */
package art.servers.colorsserver.M.protocol;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_Configuration;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_ConfigurationBusLocalPreferenceOperation;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_ConfigurationTimetableLocalPreferenceOperation;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_Configuration_BusLineAreaConfiguration;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;
import art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP.M_Table_SPTP_BusLineAreaConfiguration;
import art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP.M_Table_SPTP_BusLocalPreferenceOperation;
import art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP.M_Table_SPTP_GeneralParameters;
import art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP.M_Table_SPTP_TimetableLocalPreferenceOperation;
import art.servers.ColorsServer;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.controller.ControllerController;

import java.util.ArrayList;
import java.util.List;

/**
 * run has no body, so all work happens on the calling thread through the public write methods.
 */
public class M_ControllerComunicator extends Thread {

	/**
	 * Copied once from controllerController.hasCRC in the constructor, so later changes there are
	 * not seen here; every frame this class builds uses this value.
	 */
	private boolean hasCRC = false;
	private M_Controller m_controller = null;
	private ControllerController controllerController = null;

	public M_ControllerComunicator(M_Controller m_controller, ControllerController controllerController) {
		this.m_controller = m_controller;
		this.controllerController = controllerController;
		this.hasCRC = controllerController.hasCRC;
	}

	@Override
	public void run() {

	}

	/**
	 * Order matters: the start-recording reply must arrive before any table is written, and
	 * endRecordingTables runs in finally, so the session is closed even after a failed start or
	 * table write. configurationCode and controllerNumber go only into the start message, and any
	 * exception is logged before being rethrown to the caller.
	 */
	public void writeSPTPTables(int subcontroller, String configurationCode, String controllerNumber, M_SPTP_Configuration configuration) throws Exception {
		try {
			startRecordingTables(configurationCode, controllerNumber);
			// Type 0 writes tables 74, 75, 76 and 77 in that order, and any other type writes 65
			// to 68; both sets use the same four serializers.
			if (m_controller.getDeviceInformation().type == 0) {
				writeTable(subcontroller, configuration, 74);
				writeTable(subcontroller, configuration, 75);
				writeTable(subcontroller, configuration, 76);
				writeTable(subcontroller, configuration, 77);
			} else {
				writeTable(subcontroller, configuration, 65);
				writeTable(subcontroller, configuration, 66);
				writeTable(subcontroller, configuration, 67);
				writeTable(subcontroller, configuration, 68);
			}
		} catch (Exception e) {
			Shared.printstack("Comunicator", e);
			throw e;
		}finally{
			endRecordingTables();
		}
	}

	/**
	 * Serializes one table for the given subcontroller, sends it and returns once it is
	 * acknowledged. A tableCode outside 65–68 and 74–77 leaves the list empty, so nothing is sent.
	 */
	public void writeTable(int subcontroller, M_SPTP_Configuration configuration, int tableCode) throws Exception {
		// Boxed bytes, because M_ProtocolConstructor.writeTableMessage takes a List<Byte>.
		List<Byte> lTableContent = new ArrayList<>();
		switch (tableCode) {
			case 65: {
				// 41
				M_Table_SPTP_GeneralParameters m_table = new M_Table_SPTP_GeneralParameters();
				byte[] data = m_table.serialize(subcontroller, configuration);
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				break;
			}
			case 66: {
				// 42
				M_Table_SPTP_BusLineAreaConfiguration m_table = new M_Table_SPTP_BusLineAreaConfiguration();
				byte[] data = m_table.serialize(subcontroller, configuration);
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				if (ColorsServer.TEST_SPTP) {
					// QUITAR AL FINAL
					byte[] res = new byte[data.length - 4];
					System.arraycopy(data, 3, res, 0, res.length);
					List<M_SPTP_Configuration_BusLineAreaConfiguration> l = new M_Table_SPTP_BusLineAreaConfiguration().deserialize(res);
					Shared.println("Comunicator", ">>>>>>>>>>>>>>>>>>>>>>>> " + Serialization.toPrettyString(l));
				}
				break;
			}
			case 67: {
				// 43
				M_Table_SPTP_BusLocalPreferenceOperation m_table = new M_Table_SPTP_BusLocalPreferenceOperation();
				byte[] data = m_table.serialize(subcontroller, configuration);
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				if (ColorsServer.TEST_SPTP) {
					// QUITAR AL FINAL
					byte[] res = new byte[data.length - 4];
					System.arraycopy(data, 3, res, 0, res.length);
					List<M_SPTP_ConfigurationBusLocalPreferenceOperation> l = new M_Table_SPTP_BusLocalPreferenceOperation().deserialize(res);
					Shared.println("Comunicator", ">>>>>>>>>>>>>>>>>>>>>>>> " + Serialization.toPrettyString(l));
				}
				break;
			}
			case 68: {
				// 44
				M_Table_SPTP_TimetableLocalPreferenceOperation m_table = new M_Table_SPTP_TimetableLocalPreferenceOperation();
				byte[] data = m_table.serialize(subcontroller, configuration);
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				if (ColorsServer.TEST_SPTP) {
					// QUITAR AL FINAL
					byte[] res = new byte[data.length - 4];
					System.arraycopy(data, 3, res, 0, res.length);
					List<M_SPTP_ConfigurationTimetableLocalPreferenceOperation> l = new M_Table_SPTP_TimetableLocalPreferenceOperation().deserialize(res);
					Shared.println("Comunicator", ">>>>>>>>>>>>>>>>>>>>>>>> " + Serialization.toPrettyString(l));
				}

				break;
			}
			case 74: {
				// 4A
				M_Table_SPTP_GeneralParameters m_table = new M_Table_SPTP_GeneralParameters();
				byte[] data = m_table.serialize(subcontroller, configuration);
				// Codes 74–77 reuse the serializers of 65–68 and differ only in the byte at index
				// 2, which is overwritten after serialization; for example, table 74 is the
				// table-65 serializer output with index 2 set to 0xCA.
				data[2] = (byte) 0xCA;
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				break;
			}
			case 75: {
				// 4B
				M_Table_SPTP_BusLineAreaConfiguration m_table = new M_Table_SPTP_BusLineAreaConfiguration();
				byte[] data = m_table.serialize(subcontroller, configuration);
				data[2] = (byte) 0xCB;
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				break;
			}
			case 76: {
				// 4C
				M_Table_SPTP_BusLocalPreferenceOperation m_table = new M_Table_SPTP_BusLocalPreferenceOperation();
				byte[] data = m_table.serialize(subcontroller, configuration);
				data[2] = (byte) 0xCC;
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				break;
			}
			case 77: {
				// 4D
				M_Table_SPTP_TimetableLocalPreferenceOperation m_table = new M_Table_SPTP_TimetableLocalPreferenceOperation();
				byte[] data = m_table.serialize(subcontroller, configuration);
				data[2] = (byte) 0xCD;
				for (int i = 0; i < data.length; i++) {
					lTableContent.add(new Byte(data[i]));
				}
				break;
			}
			default:
				break;

		}

		// Reached for an unknown tableCode, or when a serializer returns an empty array.
		if (lTableContent.size() <= 0) {
			return;
		}
		M_Message message = M_ProtocolConstructor.writeTableMessage(subcontroller, lTableContent, hasCRC);

		// The whole wrapped frame is traced in hex with the table code, e.g. bytes 0x02 and 0x41
		// appear as " 02 41".
		byte[] cmd = message.toByteArray();
		String s = "Write table (" + tableCode + ") >> ";
		for (int i = 0; i < cmd.length; i++) {
			s += String.format(" %02X", cmd[i]);
		}
		Shared.traceInformation("Comunicator", s);

		// With TEST_SPTP set, the frame is only traced and no request is queued.
		if (!ColorsServer.TEST_SPTP) {

			M_Request request = new M_Request();
			request.controller = controllerController;
			request.request = message;
			// The request goes onto the connection shared with the ControllerController, and
			// waitResponse is given the device information timeout before request.response is
			// read.
			controllerController.getControllerConnection().addM_Request(request);

			request.waitResponse(m_controller.getDeviceInformation().timeout);

			M_Message response = request.response;
			boolean salir = false;
			// ACK returns normally, NACK throws with the table code substituted for %1, and
			// anything else queues the same message again as a fresh M_Request and waits,
			// repeating until ACK or NACK is seen.
			while (!salir) {
				if (M_ProtocolAnalyser.isACKMessage(response)) {
					salir = true;
				} else {
					if (M_ProtocolAnalyser.isNACKMessage(response)) {
						throw new Exception(Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", "" + tableCode));
					} else {
						request = new M_Request();
						request.controller = controllerController;
						request.request = message;
						controllerController.getControllerConnection().addM_Request(request);
						request.waitResponse(m_controller.getDeviceInformation().timeout);
						response = request.response;
					}
				}
			}

		}

	}

	/**
	 * Sends a table made only of framing for the given controller and tableCode, with the same
	 * ACK, NACK and resend handling as writeTable, but without tracing and without the TEST_SPTP
	 * check.
	 */
	public void writeEmptyTable(int controller, int tableCode) throws Exception {

		List<Byte> lTableContent = new ArrayList<>();
		M_TableWriter writer = new M_TableWriter();
		// Frame content is STX, controller, tableCode, the EOB12 marker and ETX, each emitted by
		// M_TableWriter in that order.
		writer.STX();
		writer.write(controller);
		writer.write(tableCode);
		writer.EOB12();
		writer.ETX();
		byte[] content = writer.toByteArray();
		for (int i = 0; i < content.length; i++) {
			lTableContent.add(new Byte(content[i]));
		}

		M_Message message = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);
		M_Request request = new M_Request();
		request.controller = controllerController;
		request.request = message;
		controllerController.getControllerConnection().addM_Request(request);
		request.waitResponse(m_controller.getDeviceInformation().timeout);
		M_Message response = request.response;
		boolean salir = false;
		while (!salir) {
			if (M_ProtocolAnalyser.isACKMessage(response)) {
				salir = true;
			} else {
				if (M_ProtocolAnalyser.isNACKMessage(response)) {
					throw new Exception(Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", "" + tableCode));
				} else {
					request = new M_Request();
					request.controller = controllerController;
					request.request = message;
					controllerController.getControllerConnection().addM_Request(request);
					request.waitResponse(m_controller.getDeviceInformation().timeout);
					response = request.response;
				}
			}
		}

	}

	/**
	 * Opens the session that writeSPTPTables needs before its table writes; success here is a
	 * start-recording response rather than an ACK. The first argument 0 is fixed and does not
	 * follow the subcontroller.
	 */
	private void startRecordingTables(String configurationCode, String controllerNumber) throws Exception {
		M_Message message = M_ProtocolConstructor.startRecordingTablesMessage(0, configurationCode, controllerNumber, hasCRC);
		byte[] cmd = message.toByteArray();
		String s = "Start recording >> ";
		for (int i = 0; i < cmd.length; i++) {
			s += String.format(" %02X", cmd[i]);
		}
		Shared.traceInformation("Comunicator", s);

		if (!ColorsServer.TEST_SPTP) {

			M_Request request = new M_Request();
			request.controller = controllerController;
			request.request = message;
			controllerController.getControllerConnection().addM_Request(request);

			request.waitResponse(m_controller.getDeviceInformation().timeout);

			M_Message response = request.response;
			boolean salir = false;
			while (!salir) {
				if (M_ProtocolAnalyser.isStartRecordingResponse(response)) {
					salir = true;
				} else {
					if (M_ProtocolAnalyser.isNACKMessage(response)) {
						throw new Exception(Shared.getMessage("Error starting recording (nack)"));
					} else {
						request = new M_Request();
						request.controller = controllerController;
						request.request = message;
						controllerController.getControllerConnection().addM_Request(request);
						request.waitResponse(m_controller.getDeviceInformation().timeout);
						response = request.response;
					}
				}
			}

		}

	}

	/**
	 * Closes the session; a matching response is handed to
	 * M_ProtocolAnalyser.analyseEndRecordingResponse before returning, and a NACK throws.
	 */
	private void endRecordingTables() throws Exception {
		M_Message message = M_ProtocolConstructor.endRecordingTablesMessage(0, hasCRC);
		byte[] cmd = message.toByteArray();
		// Sets the shared socket's read timeout to 60000 ms before sending; this method does not
		// restore it, so it stays for later traffic on that connection.
		controllerController.getControllerConnection().socket.setSoTimeout(60000);
		String s = "End recording >> ";
		for (int i = 0; i < cmd.length; i++) {
			s += String.format(" %02X", cmd[i]);
		}
		Shared.traceInformation("Comunicator", s);

		if (!ColorsServer.TEST_SPTP) {

			M_Request request = new M_Request();
			request.controller = controllerController;
			request.request = message;
			controllerController.getControllerConnection().addM_Request(request);

			request.waitResponse(m_controller.getDeviceInformation().timeout);
			M_Message response = request.response;
			boolean salir = false;
			while (!salir) {
				if (M_ProtocolAnalyser.isEndRecordingResponse(response)) {
					M_ProtocolAnalyser.analyseEndRecordingResponse(response);
					salir = true;
				} else {
					if (M_ProtocolAnalyser.isNACKMessage(response)) {
						throw new Exception(Shared.getMessage("End recording response is NACK"));
					} else {
						request = new M_Request();
						request.controller = controllerController;
						request.request = message;
						controllerController.getControllerConnection().addM_Request(request);
						request.waitResponse(m_controller.getDeviceInformation().timeout);
						response = request.response;
					}
				}
			}

		}

	}

}
