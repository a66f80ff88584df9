/*
 * Builds each outgoing request as an M_Message through a fresh M_ProtocolWriter, whose framing
 * methods and function constants are statically imported. Most requests go through message, which
 * frames the controller, the function and an int array of data. control writes a single raw code
 * instead. The other builders lay out their data in the fixed field order the replies use. They
 * split values wider than seven bits into value >> 7 followed by the value, and send the year
 * minus 2000. Every method is static and keeps no state between calls.
 */
package art.servers.colorsserver.M.protocol;

import art.library.model.devices.colors.controller.M.commands.M_ControllerCommandsSpecialDemand;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.servers.colorsserver.controller.ControllerRtacController;

import java.util.Calendar;
import java.util.List;

import static art.servers.colorsserver.M.protocol.M_ProtocolWriter.*;

/**
 * Builds the requests sent to the controllers: STX, controller, function and 7-bit data,
 * then the check byte when the link uses CRC, and ETX. HTR, PRH and the counting detectors
 * query (DET) are single control bytes.
 */
public class M_ProtocolConstructor
{
	/**
	 * Writes STX, the controller, the function, the data and then ETX with the CRC choice, in that
	 * order. createMessage records the controller so the reply can be matched to its request.
	 */
	private static M_Message message(int controller, int function, int[] data, boolean hasCRC)
	{
		M_ProtocolWriter writer = new M_ProtocolWriter();
		writer.STX();
		writer.write(controller);
		writer.write(function);
		writer.write(data);
		writer.ETX(hasCRC);
		return writer.createMessage(controller);
	}
	
	/**
	 * A single code byte written raw, with no STX, ETX or check byte around it.
	 */
	private static M_Message control(int controller, int code)
	{
		M_ProtocolWriter writer = new M_ProtocolWriter();
		writer.writeRaw(code);
		return writer.createMessage(controller);
	}
	
	
	/**
	 * HTR and PRH are addressed to controller 0.
	 */
	public static M_Message HTR()	{	return control(0, HTR);	}
	
	public static M_Message PRH()	{	return control(0, PRH);	}
	
	/**
	 * Carries the controller number in the message, although the bytes sent are only the DET code.
	 */
	public static M_Message getCurrentCountingDetectors(int controller)	{	return control(controller, DET);	}
	
	/**
	 * Queries with an empty data array, so the frame holds only the controller and the function.
	 */
	public static M_Message getRecordablePlan(int subcontroller, boolean hasCRC)	{	return message(subcontroller, M_RECORDABLE_PLAN_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getCurrentPlan(int subcontroller, boolean hasCRC)	{	return message(subcontroller, M_CURRENT_PLAN_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getCurrentTime(int controller, boolean hasCRC)	{	return message(controller, M_CURRENT_TIME_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getCurrentState(int subcontroller, boolean hasCRC)	{	return message(subcontroller, M_CURRENT_SUBCONTROLLER_STATE_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getCurrentPresenceDetectors(int controller, boolean hasCRC)	{	return message(controller, M_CURRENT_PRESENCE_DETECTORS, new int[0], hasCRC);	}
	
	public static M_Message getAlarms(int controller, boolean hasCRC)	{	return message(controller, M_ALARMS_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getBlownLampsAlarms(int controller, boolean hasCRC)	{	return message(controller, M_BLOWN_LAMPS_ALARMS_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getDamagedGroupAlarms(int controller, boolean hasCRC)	{	return message(controller, M_DAMAGED_GROUP_ALARMS_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getIncompatibilityAlarms(int controller, boolean hasCRC)	{	return message(controller, M_INCOMPATIBILITY_ALARMS_QUERY, new int[0], hasCRC);	}
	
	public static M_Message getCurrentStatusGroups(int controller, boolean hasCRC)	{	return message(controller, M_CURRENT_STATUS_GROUPS_QUERY, new int[0], hasCRC);	}
	
	public static M_Message clearAlarms(int controller, boolean hasCRC)	{	return message(controller, M_ERASE_ALARMS, new int[0], hasCRC);	}
	
	/**
	 * The table code is the only data; the message exposes it as table so the reply can be matched
	 * to it.
	 */
	public static M_Message readTableMessage(int controller, int tableCode, boolean hasCRC)	{	return message(controller, M_READ_TABLE_FULL, new int[]{tableCode}, hasCRC);	}
	
	public static M_Message endRecordingTablesMessage(int controller, boolean hasCRC)	{	return message(controller, M_END_RECORDING, new int[0], hasCRC);	}
	
	/**
	 * The configuration code and the controller number go as characters, split by EOB12.
	 */
	public static M_Message startRecordingTablesMessage(int controller, String configurationCode, String controllerNumber, boolean hasCRC)
	{
		M_ProtocolWriter writer = new M_ProtocolWriter();
		writer.STX();
		writer.write(controller);
		writer.write(M_START_RECORDING);
		// Each char goes out as its UTF-16 code. The "" + turns a null into the text "null"
		// instead of throwing.
		for (char c : ("" + configurationCode).toCharArray())	{	writer.write(c);	}
		// EOB12 marks where the configuration code ends and the controller number begins.
		writer.EOB12();
		for (char c : ("" + controllerNumber).toCharArray())	{	writer.write(c);	}
		writer.ETX(hasCRC);
		return writer.createMessage(controller);
	}
	
	/**
	 * The table as M_ControllerWriter gives it (STX, controller, table, data, ETX) with the write
	 * function put after the controller.
	 */
	public static M_Message writeTableMessage(int controller, List<Byte> lTableContent, boolean hasCRC)
	{
		M_ProtocolWriter writer = new M_ProtocolWriter();
		writer.STX();
		writer.write(controller);
		writer.write(M_WRITE_TABLE_FULL);
		// Skips the prepared table's first two bytes (STX and controller) and its last byte (ETX),
		// keeping the table code and the data. The & 0xFF turns Java's signed bytes into 0 to 255,
		// so -1 is written as 255. A list of fewer than three bytes writes nothing here.
		for (int i = 2; i < lTableContent.size() - 1; i++)	{	writer.writeRaw(lTableContent.get(i) & 0xFF);	}
		writer.ETX(hasCRC);
		return writer.createMessage(controller);
	}
	
	/**
	 * Each moment as day, month, year - 2000, hour, minute and second.
	 */
	public static M_Message getBusDetectionsPeriod(int subcontroller, Calendar start, Calendar end, boolean hasCRC)
	{
		// Twelve values: the six fields of the start followed by the six of the end.
		return message(subcontroller, M_BUS_DETECTIONS_QUERY, concat(date(start), date(end)), hasCRC);
	}
	
	public static M_Message setDateTime(int controller, long timestamp, boolean hasCRC)
	{
		// Calendar.getInstance uses the JVM's default time zone, so the fields sent are the
		// server's local time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// Monday is 1 and Sunday 7.
		int weekday = ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
		return setDateTime(controller, timestamp, weekday, hasCRC);
	}
	
	/**
	 * The weekday comes from the caller instead of being worked out from the timestamp.
	 */
	public static M_Message setDateTimeRTAC(ControllerRtacController rtacController, int controller, long timestamp, int weekday, boolean hasCRC)
	{
		return setDateTime(controller, timestamp, weekday, hasCRC);
	}
	
	/**
	 * Weekday, hour, minute, second, day, month and year - 2000: the layout of the time reply.
	 */
	private static M_Message setDateTime(int controller, long timestamp, int weekday, boolean hasCRC)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// Calendar.MONTH counts from 0, hence + 1.
		int[] data = new int[]{weekday, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
				calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR) - 2000};
		return message(controller, M_SET_TIME, data, hasCRC);
	}
	
	/**
	 * Plan, then the start of its cycle as hour, minute and second; 0 starts it at once.
	 */
	public static M_Message setPlan(int plan, long startCycle, int subcontroller, boolean hasCRC)
	{
		// With no start time, the hour, minute and second are sent as 0.
		int[] data = new int[]{plan, 0, 0, 0};
		// Only the time of day of a positive timestamp is sent, in local time; its date is
		// dropped.
		if (startCycle > 0)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startCycle);
			data = new int[]{plan, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
		}
		return message(subcontroller, M_SELECT_PLAN, data, hasCRC);
	}
	
	/**
	 * The recordable plan in the layout of the recordable plan reply: structure, transitions to
	 * times table, minimum and extension table, offset (two 7-bit bytes), control mode and one
	 * time per phase.
	 */
	public static M_Message setRecordablePlan(ALUVISA_Plan plan, int subcontroller, int transitionsToTimesTable, int minimumAndExtensionTimesTable, boolean hasCRC)
	{
		// Six fixed fields, then one maximum time per phase in plan.lPhase order, so a plan with 4
		// phases gives 10 values.
		int[] data = new int[6 + plan.lPhase.size()];
		data[0] = plan.structure;
		data[1] = transitionsToTimesTable;
		data[2] = minimumAndExtensionTimesTable;
		// An offset above 127 needs two 7-bit bytes: 300 >> 7 = 2, and 300 - 2 * 128 = 44 is what
		// the low byte carries.
		data[3] = plan.offset >> 7;
		data[4] = plan.offset;
		data[5] = plan.controlMode;
		int i = 6;
		for (ALUVISA_Phase phase : plan.lPhase)	{	data[i++] = phase.maximumTime;	}
		return message(subcontroller, M_SAVE_RECORDABLE_PLAN, data, hasCRC);
	}
	
	/**
	 * Values in the order of the state reply's fields; -1 (sent as 0x7F) leaves a field as it is.
	 */
	public static M_Message setState(int subcontroller, int colorsMode, int planSelection, int adaptative, int adaptativeDetectors, int coordinationMode,
			int centralizedMode, int userControlManual, int controlComputerDirectGroups, int operationMode, int sptpOperationMode, int emergency, boolean hasCRC)
	{
		// The array follows the argument order, so swapping two ints at a call site changes which
		// field is set without any error.
		int[] data = new int[]{colorsMode, planSelection, adaptative, adaptativeDetectors, coordinationMode, centralizedMode, userControlManual,
				controlComputerDirectGroups, operationMode, sptpOperationMode, emergency};
		return message(subcontroller, M_SET_STATE, data, hasCRC);
	}
	
	public static M_Message selectSpecialDemand(M_ControllerCommandsSpecialDemand demand, int subcontroller, boolean hasCRC)
	{
		// The demand number, then the duration split like the plan offset: duration >> 7, then the
		// duration.
		return message(subcontroller, M_SELECT_SPECIAL_DEMAND, new int[]{demand.demand, demand.duration >> 7, demand.duration}, hasCRC);
	}
	
	public static M_Message cancelSpecialDemand(M_ControllerCommandsSpecialDemand demand, int subcontroller, boolean hasCRC)
	{
		// Cancelling sends only the demand number.
		return message(subcontroller, M_CANCEL_SPECIAL_DEMAND, new int[]{demand.demand}, hasCRC);
	}
	
	/**
	 * Day, month from 1 to 12, year minus 2000, hour, minute and second, in the calendar's own
	 * zone.
	 */
	private static int[] date(Calendar calendar)
	{
		return new int[]{calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR) - 2000,
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
	}
	
	/**
	 * Puts b after a; this is how the end moment follows the start moment.
	 */
	private static int[] concat(int[] a, int[] b)
	{
		int[] result = new int[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
