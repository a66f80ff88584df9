/*
 * Parses byte replies from a controller and its subcontrollers into the shared model objects:
 * alarms, lamp and output faults, incompatibilities, group and detector states, plans, controller
 * time, bus demands, recording results and table reads. Most analyse methods follow the same path.
 * They reset the message, skip bytes until STX and compare the controller byte with the expected
 * code. They then compare the function byte with a function code from M_ProtocolWriter and decode
 * the payload. Field bytes are masked with 0x7F, so each byte carries seven data bits, and wider
 * numbers are split across two bytes or built from four nibbles. Results are written straight into
 * the M_Controller status or realtime lists passed in, and several methods append entries when a
 * number is not yet present.
 */
package art.servers.colorsserver.M.protocol;

import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeGroup;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimePresenceDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.utils.common.TimeUtils;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static art.servers.colorsserver.M.protocol.M_ProtocolWriter.*;

/**
 * All members are static, and no state is kept here. Each call moves the M_Message read position
 * and mutates the model objects it receives in place.
 */
public class M_ProtocolAnalyser
{
	/**
	 * STX and ETX are the ASCII start-of-text and end-of-text codes. The scans below look for STX
	 * before reading the controller byte, and the table readers write ETX as the last byte when a
	 * CRC is stripped.
	 */
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
	
	/**
	 * ACK and NACK are the ASCII acknowledge and negative-acknowledge codes that isACKMessage and
	 * isNACKMessage compare a single byte against.
	 */
	public static final int ACK = 0x06;
	public static final int NACK = 0x15;
	
	public static final int EOB12 = 10;
	public static final int EOB14 = 12;
	public static final int EOB15 = 13;
	
	
	/**
	 * Decodes a list of bus demand records and stores each one as a historical object through
	 * Shared.controllerDatabase. It throws ServerException when no STX is found or the controller
	 * byte differs from controllerCode. When the function byte is not M_BUS_DETECTIONS_QUERY it
	 * returns silently and stores nothing. Each record is 22 bytes: line, track angle (2), vehicle
	 * identifier (2), delay (2), activation date and time (6), deactivation date and time (6),
	 * granted flag, discard reason bits and one skipped byte.
	 */
	public static void analyseGetBusDemandsResponse(String device, M_Message message, int controllerCode) throws ServerException, Exception	{
		
		message.reset();
		// Bytes before STX are discarded, and any exception raised while scanning is turned into a
		// ServerException.
		try	{
			do	{
               int header = message.readByte();
               if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		// The controller byte is masked to seven bits and must equal controllerCode exactly.
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		// A different function code makes the method return without storing anything, so the
		// caller sees the same outcome as for a reply with zero records.
		int function = message.readByte() & 0x7F;
		if (function != M_BUS_DETECTIONS_QUERY)
		{
			return;
		}
		// Records are read back to back until eof reports the end, so the payload is expected to
		// hold a whole number of 22-byte records.
		while (message.eof() == false)
		{
			M_SPTP_Demand demand = new M_SPTP_Demand();
			
			demand.device = device;
			demand.line = message.readByte() & 0x7F;
			
			int trackAngleMSB = message.readByte() & 0x7F;
			int trackAngleLSB = message.readByte() & 0x7F;
			// Two seven-bit halves give a 14-bit value: MSB 3 and LSB 10 give 3*128+10 = 394, and
			// the range is 0..16383.
			demand.trackAngle = (trackAngleMSB << 7) + trackAngleLSB;
			
			int idenMSB = message.readByte() & 0x7F;
			int idenLSB = message.readByte() & 0x7F;
			// The vehicle identifier is the same 14-bit combination stored as a decimal string, so
			// MSB 1 and LSB 0 give "128".
			demand.vehicleIdentifier = "" + ((idenMSB << 7) + idenLSB);
			
			int delayMSB = message.readByte() & 0x7F;
			int delayLSB = message.readByte() & 0x7F;
			demand.delay = (delayMSB << 7) + delayLSB;
			
			int day = message.readByte() & 0x7F;
			int month = message.readByte() & 0x7F;
			// The year byte is an offset added to 2000, so only years 2000..2127 can be expressed.
			int year = (message.readByte() & 0x7F) + 2000;
			int hour = message.readByte() & 0x7F;
			int minute = message.readByte() & 0x7F;
			int second = message.readByte() & 0x7F;
			// TimeUtils.toTimestamp takes the fields in the same day, month, year, hour, minute,
			// second order in which they arrive.
			demand.timestampActivation = TimeUtils.toTimestamp(day, month, year, hour, minute, second);
			
			day = message.readByte() & 0x7F;
			month = message.readByte() & 0x7F;
			year = (message.readByte() & 0x7F) + 2000;
			hour = message.readByte() & 0x7F;
			minute = message.readByte() & 0x7F;
			second = message.readByte() & 0x7F;
			demand.timestampDeactivation = TimeUtils.toTimestamp(day, month, year, hour, minute, second);
			
			int granted = message.readByte() & 0x7F;
			int discardReason = message.readByte() & 0x7F;
			// Only a granted byte of exactly 1 counts as granted; every other value, including
			// other nonzero ones, gives false.
			demand.granted = (granted==1);
			// The bits are tested lowest first and each match overwrites the previous one, so the
			// highest of the five low bits decides. For example, 0x05 has 0x01 and 0x04 set and
			// ends as 3. With none of them set, discardReason keeps the value M_SPTP_Demand starts
			// with.
			if ((discardReason & 0x01) != 0)	{	demand.discardReason = 1;	}
			if ((discardReason & 0x02) != 0)	{	demand.discardReason = 2;	}
			if ((discardReason & 0x04) != 0)	{	demand.discardReason = 3;	}
			if ((discardReason & 0x08) != 0)	{	demand.discardReason = 4;	}
			if ((discardReason & 0x10) != 0)	{	demand.discardReason = 5;	}
			
			// The final byte of each record is read and ignored so the next record starts on its
			// line byte.
			message.readByte();
			
			// Logging and storing are wrapped per record, so a database failure is printed and the
			// loop goes on with the next record instead of aborting the reply.
			try	{
				Shared.println("Analyser", "Demand: Act: " + Device.getDate(demand.timestampActivation) + ", Desact: " + Device.getDate(demand.timestampDeactivation));
				Shared.controllerDatabase.historical_addObject(demand);
			}
			catch (Exception e)	{	Shared.printstack("Analyse get bus demands response", e);	}
		}
	}
	
	
	/**
	 * Reports whether the message is a table-read reply for the given controller and table code,
	 * either full or partial. It returns false when no STX is present, and on any controller,
	 * function or table mismatch. In a partial reply a block number byte sits between the function
	 * byte and the table code and is skipped.
	 */
	public static boolean isReadTableMessage(M_Controller controllerM, M_Message message, int controller, int tableCode) throws Exception	{
		
		message.reset();
		try	{
			do	{
				if (message.readByte() == STX)	{	break;	}
			}
			while (true);
		}
		catch (Exception e)	{	return false;	}
		
		int controllerReaded = message.readByte() & 0x7F;
		// A controller byte of 0x20 is accepted at once, without looking at the function or table
		// code.
		if (controllerReaded == 0x20)	{	return true;	}
		
		int function = message.readByte() & 0x7F;
		
		if (controller == controllerReaded &&
				function == M_READ_TABLE_FULL)
		{
			int tableCodeRead = message.readByte() & 0x7F;
			if (tableCode == tableCodeRead)	{	return true;	}
		}
		// The partial layout is function, block number, then table code, so the block number is
		// read only to reach the table code.
		if (controller == controllerReaded &&
				function == M_READ_TABLE_PARTIAL)
		{
			int blockNumber = message.readByte() & 0x7F;
			
			int tableCodeRead = message.readByte() & 0x7F;
			if (tableCode == tableCodeRead)	{	return true;	}
		}
		
		return false;
	}
	
	
	/**
	 * Checks the same thing as isReadTableMessage, but only partial reads match. There is no 0x20
	 * shortcut, and a full-table reply gives false.
	 */
	public static boolean isReadPartialTableMessage(M_Message message, int controller, int tableCode) throws Exception	{
		message.reset();
		try	{
			do	{
				if (message.readByte() == STX)	{	break;	}
			}
			while (true);
		}
		catch (Exception e)	{	return false;	}
		
		int controllerReaded = message.readByte() & 0x7F;
		int function = message.readByte() & 0x7F;
		
		if (controller == controllerReaded &&
				function == M_READ_TABLE_PARTIAL)
		{
			int blockNumber = message.readByte() & 0x7F;
			int tableCodeRead = message.readByte() & 0x7F;
			if (tableCode == tableCodeRead)	{	return true;	}
		}
		
		return false;
	}
	
	
	/**
	 * Compares the next unread byte with ACK, without reset, scan or masking. The answer therefore
	 * depends on how many bytes of the message have already been read.
	 */
	public static boolean isACKMessage(M_Message message) throws Exception	{
		return (message.readByte() == ACK);
	}
	
	
	/**
	 * Compares the next unread byte with NACK, with the same dependence on the current read
	 * position as isACKMessage.
	 */
	public static boolean isNACKMessage(M_Message message) throws Exception	{
		return (message.readByte() == NACK);
	}
	
	
	/**
	 * Unlike the analyse methods, this does not reset or scan. The very next byte must be STX, the
	 * controller byte after it is skipped without comparison, and the third byte, masked to seven
	 * bits, must equal M_START_RECORDING_RESPONSE.
	 */
	public static boolean isStartRecordingResponse(M_Message message) throws Exception	{
		int b1 = message.readByte();
		if (b1 != STX)	{	return false;	}
		
		@SuppressWarnings("unused")
		int b2 = message.readByte();
		
		int b3 = message.readByte() & 0x7F;
		if (b3 == M_START_RECORDING_RESPONSE)	{	return true;	}
		
		return false;
	}
	
	
	/**
	 * Uses the same three-byte check as isStartRecordingResponse, with M_END_RECORDING_RESPONSE as
	 * the expected function code.
	 */
	public static boolean isEndRecordingResponse(M_Message message) throws Exception	{
		int b1 = message.readByte();
		if (b1 != STX)	{	return false;	}
		
		@SuppressWarnings("unused")
		int b2 = message.readByte();
		
		int b3 = message.readByte() & 0x7F;
		if (b3 == M_END_RECORDING_RESPONSE)	{	return true;	}
		
		return false;
	}
	
	
	/**
	 * Updates a subcontroller's status plan and realtime plan timing from a current-plan reply.
	 * Header failures throw ServerException, and a different function code returns with nothing
	 * changed. What happens next depends on the colorsMode already stored in the status object,
	 * which analyseCurrentStateResponse sets. The mode test therefore reflects the latest state
	 * reply only if that reply was analysed first.
	 */
	public static void analyseCurrentPlanResponse(
			M_ControllerStatusSubcontroller m_controllerStatusSubcontroller,
			M_ControllerRealtimeSubcontroller m_controllerRealtimeSubcontroller, 
			M_Message message, int subcontroller) throws ServerException, Exception	{
				
		message.reset();
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}

		int controller = message.readByte() & 0x7F;
		if (controller != subcontroller)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_CURRENT_PLAN_QUERY)
		{
			return;
		}
		
		// For any colorsMode other than 2 the payload is not read. The realtime cycle, adjust,
		// phase and start timestamp are zeroed, and the status plan is copied from the realtime
		// plan, which keeps its previous value.
		if (m_controllerStatusSubcontroller.colorsMode != 2)	{
			m_controllerRealtimeSubcontroller.cycle=0;
			m_controllerRealtimeSubcontroller.adjust=0;
			m_controllerRealtimeSubcontroller.phase=0;
			m_controllerRealtimeSubcontroller.startTimestamp=0;
			
			m_controllerStatusSubcontroller.plan = m_controllerRealtimeSubcontroller.plan;
		}
		
		// The payload order is plan, start hour, minute, second, phase, cycle as two seven-bit
		// bytes, and then adjust.
		if (m_controllerStatusSubcontroller.colorsMode == 2)	{
			try{
				SimpleDateFormat sdh = new SimpleDateFormat("HH:mm:ss");
				m_controllerRealtimeSubcontroller.plan = message.readByte() & 0x7F;
				int hour = message.readByte() & 0x7F;
				int minute = message.readByte() & 0x7F;
				int second = message.readByte() & 0x7F;
				m_controllerRealtimeSubcontroller.phase = message.readByte() & 0x7F;
				// Java evaluates the left operand first, so the MSB is read before the LSB. For
				// example, bytes 1 and 12 give a cycle of 128+12 = 140.
				m_controllerRealtimeSubcontroller.cycle = ((message.readByte() & 0x7F) << 7) + (message.readByte() & 0x7F);
				// Adjust is masked to 0..127 before the cast, so the byte cast never changes its
				// value.
				m_controllerRealtimeSubcontroller.adjust = (byte)(message.readByte() & 0x7F);
				String time = String.format("%02d:%02d:%02d", hour, minute, second);
				// The pattern has no date part, so the parsed time falls on the epoch day in the
				// default time zone. startTimestamp is therefore a time-of-day offset, not an
				// absolute instant.
				m_controllerRealtimeSubcontroller.startTimestamp = sdh.parse(time).getTime();
				
				// The status plan is copied only after every field parsed. Any exception above is
				// swallowed, which can leave the realtime fields partly updated and the status
				// plan unchanged.
				m_controllerStatusSubcontroller.plan = m_controllerRealtimeSubcontroller.plan;
			}
			catch(Exception e)	{	}
		}
	}
	
	
	/**
	 * Sets the controller's named alarms from four seven-bit alarm bytes and returns a summary
	 * code. Header errors throw ServerException, and a different function code returns 0 without
	 * touching any alarm. The summary adds 4 for the incompatibility bit, 2 for the damaged-group
	 * bit and 1 for the blown-lamp bit of the first byte. For example, alarms1 = 0x19 sets all
	 * three and returns 7, while 0x08 alone returns 2.
	 */
	public static int analyseAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception	{
				
		message.reset();
		// This is the same STX scan as the other methods, written as an empty while loop.
		try	{	while (message.readByte() != STX)
			{
			}
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_ALARMS_QUERY)
		{
			return 0;
		}
		int alarms1 = message.readByte() & 0x7F;
		int alarms2 = message.readByte() & 0x7F;
		int alarms3 = message.readByte() & 0x7F;
		int alarms4 = message.readByte() & 0x7F;
		
		// Each alarm gets its bit and a fresh System.currentTimeMillis, so timestamps within one
		// reply can differ slightly.
		m_controller.setAlarm("alarm_incompatibility", ((alarms1 & 0x01) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_sincronization", ((alarms1 & 0x02) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_transmission", ((alarms1 & 0x04) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_damaged_group", ((alarms1 & 0x08) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_blown_lamp", ((alarms1 & 0x10) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_damage_detector", ((alarms1 & 0x20) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_open_door", ((alarms1 & 0x40) != 0), System.currentTimeMillis());
		
		m_controller.setAlarm("alarm_manual_control", ((alarms2 & 0x01) != 0), System.currentTimeMillis());
		// For device type 2, autotest and reset are forced false through the two-argument
		// setAlarm, with no timestamp, whatever bits 0x02 and 0x04 hold.
		if(m_controller.getDeviceInformation().type == 2)	{
			m_controller.setAlarm("alarm_autotest", false);
			m_controller.setAlarm("alarm_reset", false);
		}
		else	{
			m_controller.setAlarm("alarm_autotest", ((alarms2 & 0x02) != 0), System.currentTimeMillis());
			m_controller.setAlarm("alarm_reset", ((alarms2 & 0x04) != 0), System.currentTimeMillis());
		}
		m_controller.setAlarm("alarm_clock", ((alarms2 & 0x08) != 0), System.currentTimeMillis());
		// Device type 2 likewise gets temperature forced false, and bit 0x10 of alarms2 is then
		// not consulted.
		if(m_controller.getDeviceInformation().type == 2)	{
			m_controller.setAlarm("alarm_temperature", false);
		}
		else	{
			m_controller.setAlarm("alarm_temperature", ((alarms2 & 0x10) != 0), System.currentTimeMillis());
		}
		m_controller.setAlarm("alarm_data_checksum", ((alarms2 & 0x20) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_voltage", ((alarms2 & 0x40) != 0), System.currentTimeMillis());
		
		// Only the three low bits of alarms3 are mapped; its higher bits are not read.
		m_controller.setAlarm("alarm_local_recording", ((alarms3 & 0x01) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_remote_recording", ((alarms3 & 0x02) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_incorrect_access", ((alarms3 & 0x04) != 0), System.currentTimeMillis());
		
		m_controller.setAlarm("alarm_programmed_1", ((alarms4 & 0x01) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_programmed_2", ((alarms4 & 0x02) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_programmed_3", ((alarms4 & 0x04) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_programmed_4", ((alarms4 & 0x08) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_programmed_5", ((alarms4 & 0x10) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_programmed_6", ((alarms4 & 0x20) != 0), System.currentTimeMillis());
		m_controller.setAlarm("alarm_programmed_7", ((alarms4 & 0x40) != 0), System.currentTimeMillis());
		
		// The summary code is built from alarms1 alone and does not depend on what setAlarm did.
		int result = 0;
		if ((alarms1 & 0x01) != 0)	{	result += 4;	}
		if ((alarms1 & 0x08) != 0)	{	result += 2;	}
		if ((alarms1 & 0x10) != 0)	{	result += 1;	}
		return result;
	}
	
	
	/**
	 * Reads (group number, lamp bits) pairs and sets the red, yellow and green blown flags of
	 * matching status groups, with bit 0x01 for red, 0x02 for yellow and 0x04 for green. Groups
	 * not yet in lgroup are created and appended. Afterwards every group not named in the reply
	 * has all three flags cleared, so the reply is treated as the complete current set. Header
	 * errors throw ServerException, and a different function code changes nothing.
	 */
	public static void analyseBlownLampsAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception	{
		
		message.reset();
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_BLOWN_LAMPS_ALARMS_QUERY)
		{
			return;
		}
		
		// The map serves as a set of group numbers seen in this reply; each value just repeats its
		// key.
		Map<Integer, Integer> hgroupsAlarms = new HashMap<Integer, Integer>();
		while (message.eof() == false)
		{
			int group = message.readByte() & 0x7F;
			int lampAlarms = message.readByte() & 0x7F;
			
			boolean found = false;
			// Every status group carrying that number is updated, not only the first, so duplicate
			// entries in lgroup stay consistent.
			for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup)
			{
				if (statusGroup.number != group)	{	continue;	}
				
				found = true;
				hgroupsAlarms.put(new Integer(group), new Integer(group));
				
				if ((lampAlarms & 0x01) != 0)	{	statusGroup.redOutputBlown = 1;	}
				else	{	statusGroup.redOutputBlown = 0;	}
	
				if ((lampAlarms & 0x02) != 0)	{	statusGroup.yellowOutputBlown = 1;	}
				else	{	statusGroup.yellowOutputBlown = 0;	}
	
				if ((lampAlarms & 0x04) != 0)	{	statusGroup.greenOutputBlown = 1;	}
				else	{	statusGroup.greenOutputBlown = 0;	}
			}
			// The new group is appended after the for-each loop has ended, so the list is not
			// modified while it is being iterated.
			if (found == false)
			{
				M_ControllerStatusGroup statusGroup = new M_ControllerStatusGroup();
				statusGroup.number = group;
				hgroupsAlarms.put(new Integer(group), new Integer(group));
				
				if ((lampAlarms & 0x01) != 0)	{	statusGroup.redOutputBlown = 1;	}
				else	{	statusGroup.redOutputBlown = 0;	}
				if ((lampAlarms & 0x02) != 0)	{	statusGroup.yellowOutputBlown = 1;	}
				else	{	statusGroup.yellowOutputBlown = 0;	}
				if ((lampAlarms & 0x04) != 0)	{	statusGroup.greenOutputBlown = 1;	}
				else	{	statusGroup.greenOutputBlown = 0;	}
				
				m_controller.getDeviceStatus().lgroup.add(statusGroup);
			}
		}
		
		// In this clearing pass, if lgroup holds groups 1, 2 and 3 and the reply names only 2,
		// then groups 1 and 3 end with all blown flags at 0.
		for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup)
		{
			if (hgroupsAlarms.containsKey(new Integer(statusGroup.number)) == true)	{	continue;	}
			
			statusGroup.redOutputBlown = 0;
			statusGroup.yellowOutputBlown = 0;
			statusGroup.greenOutputBlown = 0;
		}
	}
	
	
	/**
	 * Applies the same pattern as analyseBlownLampsAlarmsResponse to the red, yellow and green
	 * damaged-output flags, again with bits 0x01, 0x02 and 0x04. Groups missing from lgroup are
	 * appended, and groups absent from the reply are reset to 0.
	 */
	public static void analyseDamagedGroupAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception	{
		
		message.reset();
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_DAMAGED_GROUP_ALARMS_QUERY)
		{
			return;
		}
		
		// The map records which group numbers this reply mentioned, for the clearing pass at the
		// end.
		Map<Integer, Integer> hgroupsAlarms = new HashMap<Integer, Integer>();
		while (message.eof() == false)
		{
			int group = message.readByte() & 0x7F;
			int outputAlarms = message.readByte() & 0x7F;
			
			boolean found = false;
			for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup)
			{
				if (statusGroup.number != group)	{	continue;	}
				found = true;
				hgroupsAlarms.put(new Integer(group), new Integer(group));
				
				if ((outputAlarms & 0x01) != 0)	{	statusGroup.redOutputDamaged = 1;	}
				else	{	statusGroup.redOutputDamaged = 0;	}
	
				if ((outputAlarms & 0x02) != 0)	{	statusGroup.yellowOutputDamaged = 1;	}
				else	{	statusGroup.yellowOutputDamaged = 0;	}
	
				if ((outputAlarms & 0x04) != 0)	{	statusGroup.greenOutputDamaged = 1;	}
				else	{	statusGroup.greenOutputDamaged = 0;	}
			}
			if (found == false)
			{
				M_ControllerStatusGroup statusGroup = new M_ControllerStatusGroup();
				statusGroup.number = group;
				hgroupsAlarms.put(new Integer(group), new Integer(group));
				
				if ((outputAlarms & 0x01) != 0)	{	statusGroup.redOutputDamaged = 1;	}
				else	{	statusGroup.redOutputDamaged = 0;	}
				if ((outputAlarms & 0x02) != 0)	{	statusGroup.yellowOutputDamaged = 1;	}
				else	{	statusGroup.yellowOutputDamaged = 0;	}
				if ((outputAlarms & 0x04) != 0)	{	statusGroup.greenOutputDamaged = 1;	}
				else	{	statusGroup.greenOutputDamaged = 0;	}
				
				m_controller.getDeviceStatus().lgroup.add(statusGroup);
			}
		}
		
		// Every group the reply did not mention gets all three damaged flags cleared, so a fault
		// disappears as soon as the controller stops reporting it.
		for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup)
		{
			if (hgroupsAlarms.containsKey(new Integer(statusGroup.number)) == true)	{	continue;	}
			
			statusGroup.redOutputDamaged = 0;
			statusGroup.yellowOutputDamaged = 0;
			statusGroup.greenOutputDamaged = 0;
		}
	}
	
	
	/**
	 * Builds each group's incompatibility list from (group, incompatible group) pairs, appending
	 * groups missing from lgroup. For example, pairs (1,3), (1,5), (2,4) leave group 1 with [3, 5]
	 * and group 2 with [4], and every other group ends with an empty list. Header errors throw
	 * ServerException, and a different function code changes nothing.
	 */
	public static void analyseIncompatibilityAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception	{
		
		message.reset();
		try{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_INCOMPATIBILITY_ALARMS_QUERY)
		{
			return;
		}
		Map<Integer, M_ControllerStatusGroup> hgroupsIncompatibilities = new HashMap<Integer, M_ControllerStatusGroup>();
		while (message.eof() == false)
		{
			int group = message.readByte() & 0x7F;
			int groupIncompatible = message.readByte() & 0x7F;
			
			// A second or later pair for a group is appended to the group stored in the map,
			// skipping the search through lgroup.
			M_ControllerStatusGroup groupIncompatibility = hgroupsIncompatibilities.get(new Integer(group));
			if (groupIncompatibility != null)
			{
				groupIncompatibility.lincompatibility.add(new Integer(groupIncompatible));
				continue;
			}
			boolean found = false;
			// On a group's first pair its list is cleared before adding, so old entries are
			// replaced rather than merged. If lgroup holds that number twice, each copy is cleared
			// and gets the first entry, but the map keeps only the last copy, so only that one
			// receives later pairs.
			for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup)
			{
				if (statusGroup.number != group)	{	continue;	}
				found = true;
				
				hgroupsIncompatibilities.put(new Integer(group), statusGroup);
				statusGroup.lincompatibility.clear();
				statusGroup.lincompatibility.add(new Integer(groupIncompatible));
			}
			if (found == false)
			{
				M_ControllerStatusGroup statusGroup = new M_ControllerStatusGroup();
				statusGroup.number = group;
				hgroupsIncompatibilities.put(new Integer(group), statusGroup);
				
				statusGroup.lincompatibility.clear();
				statusGroup.lincompatibility.add(new Integer(groupIncompatible));
				
				m_controller.getDeviceStatus().lgroup.add(statusGroup);
			}
		}
		
		// Groups the reply did not name have their lists emptied.
		for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup)
		{
			if (hgroupsIncompatibilities.containsKey(new Integer(statusGroup.number)) == true)	{	continue;	}
			statusGroup.lincompatibility.clear();
		}
	}
	
	
	/**
	 * Returns a two-element array. Element 0 is the controller clock in milliseconds, parsed with
	 * SimpleDateFormat in the default time zone. Element 1 is the first payload byte, masked.
	 * Unlike the sibling methods, an unexpected function code throws ServerException instead of
	 * returning quietly. Element 0 is also stored as the realtime controllerDateTime when that
	 * store succeeds.
	 */
	public static long[] analyseCurrentTimeResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception
	{
		long[] result = new long[2];
		
		message.reset();
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_CURRENT_TIME_QUERY)
		{
			throw new ServerException("Incorrect function code");
		}
		try
		{
			result[1] = message.readByte() & 0x7F;

			int hour = message.readByte() & 0x7F;
			int minute = message.readByte() & 0x7F;
			int second = message.readByte() & 0x7F;

			// On the wire the date comes after the time: hour, minute, second, then day, month,
			// year.
			int day = message.readByte() & 0x7F;
			int month = message.readByte() & 0x7F;
			int year = message.readByte() & 0x7F + 2000;
	        
	        // The fields are formatted into text and parsed back. SimpleDateFormat is lenient by
	        // default, so an out-of-range value such as month 13 rolls over into the next year
	        // instead of failing.
	        SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	        String stime = String.format("%02d/%02d/%04d %02d:%02d:%02d", day, month, year, hour, minute, second);
	        result[0] = sdfh.parse(stime).getTime();
	        
			// Storing the time in the realtime object is best effort; a failure there does not
			// stop the result from being returned.
			try
			{
				m_controller.getDeviceRealtime().controllerDateTime = result[0];
			}
			catch (Exception e)	{	}
			
			return result;
		}
		catch (Exception e)	{	throw e;	}
	}
	
	
	/**
	 * Reads one status byte per group, with groups numbered from 1 in byte order. Bits 0-1 give
	 * the red state, bits 2-3 yellow and bits 4-5 green, and bit 6 is the tilt flag. For example,
	 * 0x46 gives red 2, yellow 1, green 0 and tilt 1. Groups not yet in the realtime lgroup are
	 * appended. An exception in the payload is swallowed, and groups decoded before it keep their
	 * new values.
	 */
	public static void analyseCurrentStatusGroupsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception	{
		
		message.reset();
		try
		{
			do
			{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_CURRENT_STATUS_GROUPS_QUERY)
		{
			return;
		}
		
		try{
			// The group number is the byte's position, so one missing byte shifts every later
			// group by one.
			int num = 1;
			while (message.eof() == false)	{
				int status = message.readByte() & 0x7F;
				boolean found = false;
				
				for (M_ControllerRealtimeGroup realtimeGroup : m_controller.getDeviceRealtime().lgroup)	{
					if (realtimeGroup.number != num)	{	continue;	}
					found = true;
					
					if ((status & 0x40) != 0)	{	realtimeGroup.tilt = 1;	}
					else	{	realtimeGroup.tilt = 0;	}
					
					realtimeGroup.redOutputStatus = (byte)(status & 0x03);
					
					realtimeGroup.yellowOutputStatus = (byte)((status >> 2) & 0x03);
					
					realtimeGroup.greenOutputStatus = (byte)((status >> 4) & 0x03);
				}
				// A realtime group not found by number is created and appended after the search
				// loop ends.
				if (found == false)	{
					M_ControllerRealtimeGroup statusGroup = new M_ControllerRealtimeGroup();
					
					statusGroup.number = num;
					
					if ((status & 0x40) != 0)	{	statusGroup.tilt = 1;	}
					else	{	statusGroup.tilt = 0;	}
					
					statusGroup.redOutputStatus = (byte)(status & 0x03);
					
					statusGroup.yellowOutputStatus = (byte)((status >> 2) & 0x03);
					
					statusGroup.greenOutputStatus = (byte)((status >> 4) & 0x03);
					
					m_controller.getDeviceRealtime().lgroup.add(statusGroup);
				}
				num++;
			}
		}
		catch(Exception e)	{	}
	}
	
	
	/**
	 * Reads colorsMode and three bit-field bytes (control mode, coordination, operation) into the
	 * subcontroller status. analyseCurrentPlanResponse later consults the stored colorsMode.
	 * Header errors throw ServerException, and a different function code leaves every field as it
	 * was.
	 */
	public static void analyseCurrentStateResponse(
			M_ControllerStatusSubcontroller m_controllerStatusSubcontroller, 
			M_Message message, int subcontroller) throws ServerException, Exception	{
		
		message.reset();
		try	{
			do
			{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != subcontroller)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_CURRENT_SUBCONTROLLER_STATE_QUERY)
		{
			return;
		}
		
		m_controllerStatusSubcontroller.colorsMode = message.readByte() & 0x7F;
		int controlMode = message.readByte() & 0x7F;
		int coordination = message.readByte() & 0x7F;
		int operation = message.readByte() & 0x7F;
		
		// The tests run in order and later ones overwrite, so the highest of bits 0x01, 0x02 and
		// 0x04 wins. For example, 0x05 gives 3 and 0x00 gives 0.
		if ((controlMode & 0x01) == 0)	{	m_controllerStatusSubcontroller.planSelection=0;	}
		if ((controlMode & 0x01) != 0)	{	m_controllerStatusSubcontroller.planSelection=1;	}
		if ((controlMode & 0x02) != 0)	{	m_controllerStatusSubcontroller.planSelection=2;	}
		if ((controlMode & 0x04) != 0)	{	m_controllerStatusSubcontroller.planSelection=3;	}
		// planSelectionComputer is 4 when bit 0x08 is set, otherwise 2 when planSelection ended as
		// 3, and -1 in every other case. For example, controlMode 0x04 gives 3 and 2, while 0x0C
		// gives 3 and 4.
		if ((controlMode & 0x08) != 0)	{	m_controllerStatusSubcontroller.planSelectionComputer=4;	}
		else if (m_controllerStatusSubcontroller.planSelection != 3)	{	m_controllerStatusSubcontroller.planSelectionComputer=-1;	}
		else	{	m_controllerStatusSubcontroller.planSelectionComputer=2;	}
		if ((controlMode & 0x10) != 0)	{	m_controllerStatusSubcontroller.adaptativeDetectors=1;	}
		else	{	m_controllerStatusSubcontroller.adaptativeDetectors=0;	}
		
		// coordinationMode uses the same overwrite order on bits 0x01 and 0x02, so 0x03 gives 2.
		if ((coordination & 0x01) == 0)	{	m_controllerStatusSubcontroller.coordinationMode=0;	}
		if ((coordination & 0x01) != 0)	{	m_controllerStatusSubcontroller.coordinationMode=1;	}
		if ((coordination & 0x02) != 0)	{	m_controllerStatusSubcontroller.coordinationMode=2;	}
		if ((coordination & 0x04) != 0)	{	m_controllerStatusSubcontroller.centralizedMode=1;	}
		else	{	m_controllerStatusSubcontroller.centralizedMode=0;	}
		// localControl is refreshed only when userControlManual is 1. Otherwise bit 0x08 is
		// ignored and the previous value stays.
		if(m_controllerStatusSubcontroller.userControlManual == 1)	{
			if ((coordination & 0x08) != 0)	{	m_controllerStatusSubcontroller.localControl=1;	}
			else	{	m_controllerStatusSubcontroller.localControl=0;	}
		}
		if ((coordination & 0x10) != 0)	{	m_controllerStatusSubcontroller.controlComputerDirectGroups=1;	}
		else	{	m_controllerStatusSubcontroller.controlComputerDirectGroups=0;	}
		
		// operationMode follows the same pattern: 0 when bit 0x01 is clear, 1 when it is set, and
		// 2 when bit 0x02 is set.
		if ((operation & 0x01) == 0)	{	m_controllerStatusSubcontroller.operationMode=0;	}
		if ((operation & 0x01) != 0)	{	m_controllerStatusSubcontroller.operationMode=1;	}
		if ((operation & 0x02) != 0)	{	m_controllerStatusSubcontroller.operationMode=2;	}
		if ((operation & 0x04) != 0)	{	m_controllerStatusSubcontroller.emergency=1;	}
		else	{	m_controllerStatusSubcontroller.emergency=0;	}
		// Bit 0x10 is tested after 0x08, so both set gives 2, and neither set gives 0.
		if ((operation & 0x08) != 0)	{	m_controllerStatusSubcontroller.sptpOperation=1;	}
		if ((operation & 0x10) != 0)	{	m_controllerStatusSubcontroller.sptpOperation=2;	}
		if ((operation & 0x08) == 0 && (operation & 0x10) == 0)	{	m_controllerStatusSubcontroller.sptpOperation=0;	}
	}
	
	
	/**
	 * Reads three status bytes, each carrying seven presence detectors, one per bit. On a call
	 * that finds lpresence empty, detectors 1..21 are created first. Header errors throw
	 * ServerException, and exceptions while decoding are swallowed.
	 */
	public static void analyseCurrentPresenceDetectorsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception	{
		
		message.reset();
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		if (function != M_CURRENT_PRESENCE_DETECTORS)
		{
			return;
		}
		
		try
		{
			int status1 = message.readByte() & 0x7F;
			int status2 = message.readByte() & 0x7F;
			int status3 = message.readByte() & 0x7F;
			
			if (m_controller.getDeviceRealtime().lpresence.size() == 0)
			{
				// 21 is three bytes times seven bits, numbered from 1.
				for (int i = 1; i <= 21; i++)
				{
					M_ControllerRealtimePresenceDetector presenceDetector = new M_ControllerRealtimePresenceDetector();
					presenceDetector.number = i;
					m_controller.getDeviceRealtime().lpresence.add(presenceDetector);
				}
			}
	        
			// Each status byte carries 7 detectors, one per bit
			for (M_ControllerRealtimePresenceDetector presenceDetector : m_controller.getDeviceRealtime().lpresence)
			{
				int presence = 0;
				int byteStatus = status1;
				int bit = 0;
				
				// Detectors 1-7 read status1 bits 0-6, detectors 8-14 read status2, and 15 and
				// above read status3 at bit number-15. For example, detector 10 reads status2 bit
				// 2, and detector 21 reads status3 bit 6. A number above 21 maps to bit 7 or
				// higher, which the 0x7F mask cleared, so it always reads 0.
				if ((presenceDetector.number >= 1) && (presenceDetector.number <= 7))
				{
					byteStatus = status1;
					bit = presenceDetector.number - 1;
				}
				if ((presenceDetector.number >= 8) && (presenceDetector.number <= 14))
				{
					byteStatus = status2;
					bit = presenceDetector.number - 8;
				}
				if ((presenceDetector.number > 14))
				{
					byteStatus = status3;
					bit = presenceDetector.number - 15;
				}
				
				// For these bit numbers, (int) Math.pow(2, bit) equals 1 << bit.
				if ((byteStatus & (int) Math.pow(2, bit)) != 0)
				{
					presence = 1;
				}
				else
				{
					presence = 0;
				}
				
				// The timestamp changes only when presence flips, so it records the last change,
				// not the last poll.
				if (presenceDetector.presence != presence)
				{
					presenceDetector.timestamp = System.currentTimeMillis();
				}
				presenceDetector.presence = presence;
			}
		}
		catch(Exception e)	{	}
	}
	
	
	/**
	 * Reads an optional hour and minute, then one 8-byte record per detector. Each record updates
	 * the realtime lcounting list and the matching lane of etdStatus. All records share one
	 * measurement timestamp from TimeUtils.thisperiod(etdStatus.period), which is also set as the
	 * etdStatus measurement timestamp. Diagnostic lines are printed only when the controller
	 * identifier contains "286". Exceptions while reading records are swallowed.
	 */
	public static void analyseCurrentCountingDetectorsResponse(
			final M_Controller m_controller, 
			final M_Message message, 
			final int controllerCode,
			final EtdStatus etdStatus) throws ServerException, Exception	{
		
		message.reset();
		if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 1.Analyse_B3: " + controllerCode);	}
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 2.Analyse_B3: " + controllerCode);	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != controllerCode)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 3.Analyse_B3: " + controllerCode);	}
		
		
		int function = message.readByte() & 0x7F;
		if (function != M_CURRENT_COUNTING_DETECTORS)
		{
			return;
		}
		
		if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 4.Analyse_B3: " + controllerCode);	}
		
		// Time bytes are assumed present when length()-4 leaves a remainder above 1 when divided
		// by 8. For example, 18 leaves 2, so hour and minute are read, while 16 leaves 0, so
		// records start right after the function byte; a remainder of exactly 1 does not count.
		int length = message.length() - 4;
		int resto = length % 8;
		boolean tieneHora = false;
		if ((resto > 1))
		{
			tieneHora = true;
		}
		if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 4.Analyse_B3: " + length + " - " + resto + " - " + tieneHora);	}
		
		int hour = -1;
		int minute = -1;
		if (tieneHora)
		{
			hour = message.readByte() & 0x7F;
			minute = message.readByte() & 0x7F;
			
			if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 5.Analyse_B3: " + hour + ":" + minute);	}
		}
		
		// The measurement timestamp is set before any record is parsed, so it changes even if the
		// reply has no records or parsing stops midway.
		final long measurementTimestamp = TimeUtils.thisperiod(etdStatus.period);
		etdStatus.setMeasurementTimestamp(Device.getDate(measurementTimestamp));
		
		if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 6.Analyse_B3: " + etdStatus.getMeasurementTimestamp());	}
		
		
		try
		{
			int detector = 1;
			while (message.eof() == false)
			{
				// Only the low nibble of each byte is used, and four nibbles form a 16-bit value.
				// For example, nibbles 1, 2, 3 and 4 give 0x1234 = 4660, and the maximum is 65535.
				int counting1 = message.readByte() & 0x0F;
				int counting2 = message.readByte() & 0x0F;
				int counting3 = message.readByte() & 0x0F;
				int counting4 = message.readByte() & 0x0F;
				int occupancy1 = message.readByte() & 0x0F;
				int occupancy2 = message.readByte() & 0x0F;
				int occupancy3 = message.readByte() & 0x0F;
				int occupancy4 = message.readByte() & 0x0F;
				
				int counting = (counting1 << 12) + (counting2 << 8) + (counting3 << 4) + counting4;
				int occupancy = (occupancy1 << 12) + (occupancy2 << 8) + (occupancy3 << 4) + occupancy4;
				
				if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 7.Analyse_B3: D" + detector + " - " + counting + " - " + occupancy);	}
				
				boolean found = false;
				// This uses the same update-or-append pattern as the groups, and every detector
				// touched gets the shared measurement timestamp.
				for (M_ControllerRealtimeCountingDetector countingDetector : m_controller.getDeviceRealtime().lcounting)
				{
					if (countingDetector.number != detector)	{	continue;	}
					found = true;
					
					countingDetector.counting = counting;
					countingDetector.occupancy = occupancy;
					countingDetector.timestamp = measurementTimestamp;
				}
				if (found == false)
				{
					M_ControllerRealtimeCountingDetector countingDetector = new M_ControllerRealtimeCountingDetector();
					countingDetector.number = detector;
					countingDetector.counting = counting;
					countingDetector.occupancy = occupancy;
					countingDetector.timestamp = measurementTimestamp;
					m_controller.getDeviceRealtime().lcounting.add(countingDetector);
				}
				
				// The lane at index detector-1 is reused when present, otherwise a lane is
				// appended. Because detectors arrive as 1, 2, 3 and so on, appending keeps index =
				// detector-1 as long as llane was already in that order. Every lane is marked
				// status 1 with one correct measurement out of one.
				if (etdStatus.llane.size() >= detector)	{
					EtdStatusLane laneStatus = (EtdStatusLane)etdStatus.llane.get(detector-1);
					laneStatus.number = detector;
					laneStatus.status = 1;
					laneStatus.correctMeasurements = 1;
					laneStatus.totalMeasurements = 1;
					laneStatus.counting = counting;
					laneStatus.occupancy = occupancy;
					laneStatus.lengths = new int[1];
					laneStatus.lengths[0] = counting;
					laneStatus.speeds = new int[1];
					laneStatus.speeds[0] = counting;
					if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 8.Analyse_B3: D" + laneStatus.number + " - " + laneStatus.status + " - " + laneStatus.counting + " - " + laneStatus.occupancy + " - " + laneStatus.totalMeasurements + " - " + laneStatus.correctMeasurements);	}
				}	else	{
					EtdStatusLane laneStatus = new EtdStatusLane();
					laneStatus.number = detector;
					laneStatus.status = 1;
					laneStatus.correctMeasurements = 1;
					laneStatus.totalMeasurements = 1;
					laneStatus.counting = counting;
					laneStatus.occupancy = occupancy;
					laneStatus.lengths = new int[1];
					laneStatus.lengths[0] = counting;
					laneStatus.speeds = new int[1];
					laneStatus.speeds[0] = counting;
					etdStatus.llane.add(laneStatus);
					if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.println("Analyzer", m_controller.getIdentifier() + " - 9.Analyse_B3: D" + detector + " - " + etdStatus.llane.size());	}
				}
				
				// Detector numbers are positional, so a short or misaligned record shifts all
				// later detectors.
				detector++;
			}
		}
		catch(Exception e)	{	if (m_controller.getIdentifier().indexOf("286") > -1)	{	Shared.printstack("Analyzer", e);	}	}
	}
	
	
	/**
	 * Decodes a recording result, and normal return means no error was flagged. If any error bit
	 * or code is set, it throws a plain Exception whose text holds every localized error line
	 * joined by CRLF. The controller byte must be 0, while the function byte is read but not
	 * compared. It reads 19 bytes: three general bytes and four for each of four subcontrollers.
	 */
	public static void analyseEndRecordingResponse(M_Message message) throws ServerException, Exception	{

		message.reset();
		try	{
			do	{
				int b1 = message.readByte();
				if (b1 == STX)
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
		
		int controller = message.readByte() & 0x7F;
		if (controller != 0x00)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
		
		int function = message.readByte() & 0x7F;
		
		int byteGeneral1 = message.readByte() & 0x7F;
		int byteGeneral2 = message.readByte() & 0x7F;
		int byteGeneral3 = message.readByte() & 0x7F;
		int byte1Subregulador1 = message.readByte() & 0x7F;
		int byte2Subregulador1 = message.readByte() & 0x7F;
		int byte3Subregulador1 = message.readByte() & 0x7F;
		int byte4Subregulador1 = message.readByte() & 0x7F;
		int byte1Subregulador2 = message.readByte() & 0x7F;
		int byte2Subregulador2 = message.readByte() & 0x7F;
		int byte3Subregulador2 = message.readByte() & 0x7F;
		int byte4Subregulador2 = message.readByte() & 0x7F;
		int byte1Subregulador3 = message.readByte() & 0x7F;
		int byte2Subregulador3 = message.readByte() & 0x7F;
		int byte3Subregulador3 = message.readByte() & 0x7F;
		int byte4Subregulador3 = message.readByte() & 0x7F;
		int byte1Subregulador4 = message.readByte() & 0x7F;
		int byte2Subregulador4 = message.readByte() & 0x7F;
		int byte3Subregulador4 = message.readByte() & 0x7F;
		int byte4Subregulador4 = message.readByte() & 0x7F;
		
		String msg = "";
		// The low nibble of the first general byte is an error code. Values 1 to 5 each add one
		// line, and any other value adds none.
		int errorCode = byteGeneral1 & 0x0F;


		int subcontroller = (byteGeneral1 >> 4) & 0x07;
		
		
		if(errorCode == 1)	{
			msg += Shared.getMessage("Error recording tables") + Shared.getMessage("Too much data received") + "\r\n";
		}	else if(errorCode == 2)	{
			msg += Shared.getMessage("Error recording tables") + Shared.getMessage("Cannot record data") + "\r\n";
		}	else if(errorCode == 3)	{
			msg += Shared.getMessage("Error recording tables") + Shared.getMessage("Failure recording data") + "\r\n";
		}	else if(errorCode == 4)	{
			msg += Shared.getMessage("Error recording tables") + Shared.getMessage("Error deleting a table") + "\r\n";
		}	else if(errorCode == 5)	{
			msg += Shared.getMessage("Error recording tables") + Shared.getMessage("Tables reception error") + "\r\n";
		}
		
		// Bits 0-6 of the second general byte flag controller tables 1 to 7, in bit order.
		if ((byteGeneral2 & 0x01) > 0)	{	msg += getMessageControllerTableError(1);	}
		if ((byteGeneral2 & 0x02) > 0)	{	msg += getMessageControllerTableError(2);	}
		if ((byteGeneral2 & 0x04) > 0)	{	msg += getMessageControllerTableError(3);	}
		if ((byteGeneral2 & 0x08) > 0)	{	msg += getMessageControllerTableError(4);	}
		if ((byteGeneral2 & 0x10) > 0)	{	msg += getMessageControllerTableError(5);	}
		if ((byteGeneral2 & 0x20) > 0)	{	msg += getMessageControllerTableError(6);	}
		if ((byteGeneral2 & 0x40) > 0)	{	msg += getMessageControllerTableError(7);	}
		
		// Bits of the third general byte flag tables 8 and 9, then 65 to 69.
		if ((byteGeneral3 & 0x01) > 0)	{	msg += getMessageControllerTableError(8);	}
		if ((byteGeneral3 & 0x02) > 0)	{	msg += getMessageControllerTableError(9);	}
		if ((byteGeneral3 & 0x04) > 0)	{	msg += getMessageControllerTableError(65);	}
		if ((byteGeneral3 & 0x08) > 0)	{	msg += getMessageControllerTableError(66);	}
		if ((byteGeneral3 & 0x10) > 0)	{	msg += getMessageControllerTableError(67);	}
		if ((byteGeneral3 & 0x20) > 0)	{	msg += getMessageControllerTableError(68);	}
		if ((byteGeneral3 & 0x40) > 0)	{	msg += getMessageControllerTableError(69);	}
		
		// Each subcontroller's bytes are decoded in turn, so lines appear in order for
		// subcontrollers 1 to 4.
		msg += analyseSubcontrollerTablesErrors(1, byte1Subregulador1, byte2Subregulador1, byte3Subregulador1, byte4Subregulador1);
		msg += analyseSubcontrollerTablesErrors(2, byte1Subregulador2, byte2Subregulador2, byte3Subregulador2, byte4Subregulador2);
		msg += analyseSubcontrollerTablesErrors(3, byte1Subregulador3, byte2Subregulador3, byte3Subregulador3, byte4Subregulador3);
		msg += analyseSubcontrollerTablesErrors(4, byte1Subregulador4, byte2Subregulador4, byte3Subregulador4, byte4Subregulador4);

		if (msg.length() > 0)	{	throw new Exception(msg);	}
	}
	
	
	/**
	 * Returns the content bytes of a table-read reply. A message without STX yields an empty list
	 * rather than an exception. Controller byte 0 takes the controller path, and every other value
	 * takes the subcontroller path.
	 */
	public static List<Byte> analyseReadTable(M_Message message, int tableCode, boolean hasCRC) throws ServerException, Exception	{
		
		message.reset();
		try	{
			do	{
				int header = message.readByte();
				if (header == STX)	{	break;	}
			}
			while (true);
		}
		catch (Exception e)	{	return new ArrayList<Byte>();	}
		
		int controller = message.readByte() & 0x7F;
		if (controller == 0x00)	{	return analyseReadTableController(message, hasCRC);	}
		return analyseReadTableSubcontroller(message, hasCRC);
	}
	
	
	/**
	 * For the controller, function 0x20 returns the full table data, while 0x21 and any other code
	 * return an empty list.
	 */
	private static List<Byte> analyseReadTableController(M_Message message, boolean hasCRC) throws ServerException, Exception	{
		int function = message.readByte() & 0x7F;
		switch (function)
		{
			case 0x20:
				return getTableDataController(message, hasCRC);
			case 0x21:
				return new ArrayList<Byte>();
		}
		return new ArrayList<Byte>();
	}
	
	
	/**
	 * For a subcontroller, 0x20 returns the full table, 0x21 reassembles a partial table, and
	 * other codes return an empty list.
	 */
	private static List<Byte> analyseReadTableSubcontroller(M_Message message, boolean hasCRC) throws ServerException, Exception	{
		int function = message.readByte() & 0x7F;
		switch (function)	{
			case 0x20:
				return getTableDataSubcontroller(message, hasCRC);
			case 0x21:
				// The block number is read only to move past it, so the table code read next is
				// the right byte.
				int blockNumber = message.readByte() & 0x7F;
				return getTableDataSubcontrollerPartial(message, hasCRC);
		}
		return new ArrayList<Byte>();
	}
	
	
	/**
	 * Builds an M_Plan from a recordable-plan reply. A ServerException for header problems
	 * propagates, while a function mismatch or any other exception returns null, so callers must
	 * treat null as no plan. The payload is structure, transitions-to-times table,
	 * minimum-and-extension table, a 14-bit offset, control mode, then up to phasesnumber phase
	 * times.
	 */
	public static M_Plan analyseGetRecordablePlanResponse(M_Message message, int subcontroller, int phasesnumber) throws ServerException, Exception	{

		try	{
			message.reset();
			try	{
				do	{
					int header = message.readByte();
					if (header == STX)
					{
						break;
					}
				}
				while (true);
			}
			catch (Exception e)	{	throw new ServerException(Shared.getMessage("Message not start with 0x02"));	}
			
			int controller = message.readByte() & 0x7F;
			if (controller != subcontroller)	{	throw new ServerException(Shared.getMessage("Message does not correspond to controller"));	}
			
			int function = message.readByte() & 0x7F;
			if (function != M_RECORDABLE_PLAN_QUERY)
			{
				return null;
			}
			
			M_Plan recordablePlan = new M_Plan();
			recordablePlan.structure = message.readByte() & 0x7F;
			recordablePlan.transitionsToTimesTable = message.readByte() & 0x7F;
			recordablePlan.minimumAndExtensionTimesTable = message.readByte() & 0x7F;
			
			int offset1 = message.readByte() & 0x7F;
			int offset2 = message.readByte() & 0x7F;
			// The offset is 14 bits across two seven-bit bytes, so bytes 2 and 5 give 2*128+5 =
			// 261.
			recordablePlan.offset = (offset1 << 7) + offset2;
			
			recordablePlan.controlMode = message.readByte() & 0x7F;
			
			// Reading stops at eof or once phasesnumber times are collected, whichever comes
			// first. A short reply therefore gives fewer phases, and phasesnumber 0 gives an empty
			// list.
			while (message.eof() == false && recordablePlan.lPhaseTime.size() < phasesnumber)
			{
				recordablePlan.lPhaseTime.add(new Integer(message.readByte() & 0x7F));
			}
			
			return recordablePlan;
		}
		catch (ServerException exception)	{	throw exception;	}
		catch (Exception exception)	{	return null;	}
	}
	
	
	/**
	 * The table code is read to move past it; readTable then works on the whole raw byte array.
	 */
	private static List<Byte> getTableDataController(M_Message message, boolean hasCRC) throws ServerException, Exception
	{
		int tableCode = message.readByte() & 0x7F;
		return readTable(message, tableCode, hasCRC);
	}
	
	
	/**
	 * This matches getTableDataController: it reads the table code to move past it, then hands the
	 * message to readTable.
	 */
	private static List<Byte> getTableDataSubcontroller(M_Message message, boolean hasCRC) throws ServerException, Exception
	{
		int tableCode = message.readByte() & 0x7F;
		return readTable(message, tableCode, hasCRC);
	}
	
	
	/**
	 * Reads the table code, then hands the message to readTablePartial for block reassembly.
	 */
	private static List<Byte> getTableDataSubcontrollerPartial(M_Message message, boolean hasCRC) throws ServerException, Exception
	{
		int tableCode = message.readByte() & 0x7F;
		return readTablePartial(message, tableCode, hasCRC);
	}
	
	
	/**
	 * Builds the list from the full byte array from toByteArray, not from the read position. It
	 * keeps bytes 0 and 1, drops the byte at index 2 and copies the rest. Without a CRC the final
	 * byte is dropped. With a CRC the final two bytes are dropped and ETX is placed last.
	 */
	private static List<Byte> readTable(M_Message message, int tableCode, boolean hasCRC) throws ServerException, Exception
	{
		List<Byte> lContent = new ArrayList<Byte>();
		
		byte[] messageData = message.toByteArray();
		// For a 10-byte message without CRC, tabledatalen is 9, made of bytes 0-1 plus bytes 3-9.
		// With CRC it is 8, made of bytes 0-1 plus bytes 3-8, and then the last slot, which held
		// byte 8, is overwritten by ETX.
		int tabledatalen = messageData.length-1;
		if (hasCRC)	{	tabledatalen = messageData.length-2;	}
		byte[] tableData = new byte[tabledatalen];
		
		System.arraycopy(messageData, 0, tableData, 0, 2);
		System.arraycopy(messageData, 3, tableData, 2, tabledatalen-2);
		if (hasCRC)	{	tableData[tableData.length-1] = ETX;	}
			
		for (int i=0; i<tableData.length; i++)	{
			lContent.add(new Byte(tableData[i]));
		}
		
		return lContent;
	}
	
	
	/**
	 * Does the same copy as readTable, then merges several blocks into one table by removing the
	 * headers of every block after the first.
	 */
	private static List<Byte> readTablePartial(M_Message message, int tableCode, boolean hasCRC) throws ServerException, Exception
	{
		List<Byte> lContent = new ArrayList<Byte>();
		
		byte[] messageData = message.toByteArray();
		int tabledatalen = messageData.length-1;
		if (hasCRC)	{	tabledatalen = messageData.length-2;	}
		
		byte[] tableData = new byte[tabledatalen];
		
		System.arraycopy(messageData, 0, tableData, 0, 2);
		System.arraycopy(messageData, 3, tableData, 2, tabledatalen-2);
		if (hasCRC)	{ tableData[tableData.length-1] = ETX;	}
		
		// Later block headers are dropped along with the byte preceding them
		int indexSTX = 0;
		// At the second and later STX, the byte added just before it is removed. Then i += 3,
		// together with the loop's own increment, skips the STX and the three bytes after it. For
		// example, X, STX, a, b, c, Y loses X and STX a b c and keeps Y. Any byte equal to 0x02
		// after the first STX is treated this way.
		for (int i=0; i<tableData.length; i++)
		{
			boolean add = true;
			if (tableData[i] == STX)
			{
				if (indexSTX>0)
				{
					lContent.remove(lContent.size()-1);
					add=false;
					i+=3;
				}
				// indexSTX counts STX bytes seen; the first one is kept as the start of the merged
				// frame.
				indexSTX++;
			}
			if (add == true)	{	lContent.add(new Byte(tableData[i]));	}
		}
		
		return lContent;
	}
	
	
	/**
	 * Maps bits 0-6 of byte1 to subcontroller tables 15 to 21, and bits 0-6 of byte2 to tables 22
	 * to 28. It returns the matching localized lines joined, or an empty string when no bit is
	 * set.
	 */
	public static String analyseSubcontrollerTablesErrors(int subcontroller, int byte1, int byte2, int byte3, int byte4) throws ServerException, Exception	{
		String msg = "";
		if ((byte1 & 0x01) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 15);	}
		if ((byte1 & 0x02) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 16);	}
		if ((byte1 & 0x04) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 17);	}
		if ((byte1 & 0x08) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 18);	}
		if ((byte1 & 0x10) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 19);	}
		if ((byte1 & 0x20) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 20);	}
		if ((byte1 & 0x40) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 21);	}
		
		if ((byte2 & 0x01) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 22);	}
		if ((byte2 & 0x02) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 23);	}
		if ((byte2 & 0x04) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 24);	}
		if ((byte2 & 0x08) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 25);	}
		if ((byte2 & 0x10) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 26);	}
		if ((byte2 & 0x20) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 27);	}
		if ((byte2 & 0x40) > 0)	{	msg += getMessageSubcontrollerTableError(subcontroller, 28);	}
		
		return msg;
	}
	
	
	/**
	 * Returns one localized CRLF-terminated line naming the controller table. Known codes are 1 to
	 * 9 and 65 to 69. Any other code gives an "Unknown table" line ending with the number.
	 */
	private static String getMessageControllerTableError(int tableCode) throws Exception
	{
		switch (tableCode)	{
			case 1:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table A Groups") + "\r\n";
			case 2:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table B Physical Detectors") + "\r\n";
			case 3:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table C Logical Detectors") + "\r\n";
			case 4:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table D Demands") + "\r\n";
			case 5:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table E Incompatibilities") + "\r\n";
			case 6:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table F Special Days") + "\r\n";
			case 7:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table G Intermitences") + "\r\n";
			case 8:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table H Operation Mode") + "\r\n";
			case 9:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table I Alarms Management") + "\r\n";
			case 65:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table Dynamic Control Lamps") + "\r\n";
			case 66:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table Dynamic Control Detectors") + "\r\n";
			case 67:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table Dynamic General Parameters") + "\r\n";
			case 68:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table Dynamic Button Guard Configuration") + "\r\n";
			case 69:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Table Dynamic Alarms Configuration") + "\r\n";
			default:	return Shared.getMessage("Error recording controller table") + " : " + Shared.getMessage("Unknown table") + " : " + tableCode + "\r\n";
		}
	}
	
	
	/**
	 * Returns one localized line for a subcontroller table code from 15 to 28. The subcontroller
	 * number replaces "%1" in the heading, and other codes give an "Unknown table" line with the
	 * number.
	 */
	private static String getMessageSubcontrollerTableError(int subcontroller, int tableCode) throws Exception
	{
		switch (tableCode)	{
			// replaceAll treats "%1" as a regular expression. It has no special characters, so it
			// matches literally, and the decimal digits used as replacement contain no $ or
			// backslash.
			case 15:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table A Phases Stables") + "\r\n";
			case 16:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table B Phases Transitions") + "\r\n";
			case 17:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table C Transitions") + "\r\n";
			case 18:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table D Structures") + "\r\n";
			case 19:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table E Action on Demand") + "\r\n";
			case 20:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table F Transition to Times") + "\r\n";
			case 21:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table G Transitions Times") + "\r\n";
			case 22:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table H Minimum Extension Times") + "\r\n";
			case 23:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table I Plans") + "\r\n";
			case 24:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table J Emergency") + "\r\n";
			case 25:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table K Startup") + "\r\n";
			case 26:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table L Conflictive Transitions") + "\r\n";
			case 27:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table M Timetable") + "\r\n";
			case 28:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Table N Spare Times") + "\r\n";
			default:	return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", subcontroller+"") + " " + Shared.getMessage("Unknown table") + " : " + tableCode + "\r\n";
		}
	}
}
