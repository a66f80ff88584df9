package simulator;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.tables.M_ControllerWriter;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolWriter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static art.servers.colorsserver.M.protocol.M_ProtocolWriter.*;

/**
 * Stand-in for a traffic controller device: answers the M protocol over TCP on this machine.
 * Its tables start from a configuration file (M_ControllerConfiguration JSON) and every state
 * it is sent (state, plan, recordable plan, time, alarms, special demands, tables) is kept in
 * memory, so the next poll reads it.
 * Usage: java simulator.ControllerSimulator port:configuration.json[:crc] ...
 */
public class ControllerSimulator extends Thread
{
	private final int port;
	private final boolean hasCRC;
	private final M_ControllerConfiguration configuration;
	private final Map<Integer, byte[]> ltable = new HashMap<Integer, byte[]>();
	private final Map<Integer, int[]> lstate = new HashMap<Integer, int[]>();
	private final Map<Integer, Integer> lplan = new HashMap<Integer, Integer>();
	private final Map<Integer, int[]> lrecordablePlan = new HashMap<Integer, int[]>();
	private final List<Integer> lspecialDemand = new ArrayList<Integer>();
	private int[] alarms = new int[]{0x10, 0, 0, 0};
	private long timeOffset = 0;
	private final long start = System.currentTimeMillis();

	public ControllerSimulator(int port, M_ControllerConfiguration configuration, boolean hasCRC)
	{
		this.port = port;
		this.configuration = configuration;
		this.hasCRC = hasCRC;
		for (int table = 1; table <= 9; table++) ltable.put(table, M_TableWriter.toArray(M_ControllerWriter.getTableController(configuration, table)));
		for (M_SubcontrollerConfiguration subcontroller : configuration.lsubcontroller)
		{
			for (int table = 15; table <= 28; table++) ltable.put(subcontroller.number * 100 + table, M_TableWriter.toArray(M_ControllerWriter.getTableSubcontroller(configuration, subcontroller, table)));
			// colours mode 2 (colours), plan selection by timetable, coordination, centralized
			lstate.put(subcontroller.number, new int[]{2, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0});
			lplan.put(subcontroller.number, subcontroller.lplan.size() > 0 ? subcontroller.lplan.get(0).number : 0);
		}
	}

	public static void main(String[] args) throws Exception
	{
		for (String arg : args)
		{
			String[] part = arg.split(":");
			M_ControllerConfiguration configuration = (M_ControllerConfiguration)Serialization.deserialize(M_ControllerConfiguration.class, new File(part[1]));
			new ControllerSimulator(Integer.parseInt(part[0]), configuration, part.length > 2 && part[2].equals("crc")).start();
		}
	}

	public void run()
	{
		try (ServerSocket server = new ServerSocket(port))
		{
			System.out.println("Controller simulator listening on " + port + (hasCRC ? " with CRC" : ""));
			while (true)
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
		catch (Exception e)	{	e.printStackTrace();	}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket; InputStream is = s.getInputStream(); OutputStream os = s.getOutputStream())
		{
			int b;
			while ((b = is.read()) != -1)
			{
				byte[] answer = null;
				if (b == DET) answer = answer(0, M_CURRENT_COUNTING_DETECTORS, new int[0]);
				else if (b == PRH) answer = answer(0, M_CURRENT_TIME_QUERY, new int[0]);
				else if (b == STX)
				{
					List<Integer> frame = new ArrayList<Integer>();
					while ((b = is.read()) != -1 && b != ETX) frame.add(b);
					if (hasCRC && frame.size() > 0) frame.remove(frame.size() - 1);
					int[] data = new int[Math.max(0, frame.size() - 2)];
					for (int i = 0; i < data.length; i++) data[i] = frame.get(i + 2);
					answer = answer(frame.get(0) & 0x7F, frame.get(1) & 0x7F, data);
				}
				if (answer != null)
				{
					synchronized (this) { os.write(answer); os.flush(); }
				}
			}
		}
		catch (Exception e)	{	}
	}

	private byte[] frame(int controller, int function, List<Integer> data)
	{
		M_ProtocolWriter writer = new M_ProtocolWriter();
		writer.STX();
		writer.write(controller);
		writer.write(function);
		for (int value : data) writer.write(value);
		writer.ETX(hasCRC);
		return writer.toByteArray();
	}

	private static final byte[] ACK = new byte[]{M_ProtocolAnalyser.ACK};

	/** The reply to one request; data holds the request's bytes after the function. */
	private synchronized byte[] answer(int controller, int function, int[] raw)
	{
		int[] data = new int[raw.length];
		for (int i = 0; i < raw.length; i++) data[i] = raw[i] & 0x7F;
		List<Integer> reply = new ArrayList<Integer>();
		int[] state = lstate.get(controller);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis() + timeOffset);
		switch (function)
		{
			case M_RECORDABLE_PLAN_QUERY:
				int[] recordable = recordablePlan(controller);
				for (int value : recordable) reply.add(value);
				return frame(controller, M_RECORDABLE_PLAN_QUERY, reply);
			case M_CURRENT_PLAN_QUERY:
				int plan = lplan.getOrDefault(controller, 0);
				int cycle = cycle(controller, plan);
				long second = (System.currentTimeMillis() - start) / 1000;
				long cycleStart = System.currentTimeMillis() - (second % Math.max(1, cycle)) * 1000;
				Calendar started = Calendar.getInstance();
				started.setTimeInMillis(cycleStart);
				reply.addAll(List.of(plan, started.get(Calendar.HOUR_OF_DAY), started.get(Calendar.MINUTE), started.get(Calendar.SECOND), 1, cycle >> 7, cycle & 0x7F, 0));
				return frame(controller, M_CURRENT_PLAN_QUERY, reply);
			case M_CURRENT_TIME_QUERY:
				reply.addAll(List.of(((now.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
						now.get(Calendar.DATE), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) - 2000));
				return frame(controller, M_CURRENT_TIME_QUERY, reply);
			case M_CURRENT_SUBCONTROLLER_STATE_QUERY:
				if (state == null) return frame(controller, M_CURRENT_SUBCONTROLLER_STATE_QUERY, reply);
				int[] planSelectionBits = new int[]{0, 0x01, 0x02, 0x04};
				int controlMode = planSelectionBits[Math.min(3, state[1])] | (state[3] == 1 ? 0x10 : 0);
				int coordination = (state[4] == 1 ? 0x01 : state[4] == 2 ? 0x02 : 0) | (state[5] == 1 ? 0x04 : 0) | (state[6] == 1 ? 0x08 : 0) | (state[7] == 1 ? 0x10 : 0);
				int operation = (state[8] == 1 ? 0x01 : state[8] == 2 ? 0x02 : 0) | (state[10] == 1 ? 0x04 : 0) | (state[9] == 1 ? 0x08 : state[9] == 2 ? 0x10 : 0);
				reply.addAll(List.of(state[0], controlMode, coordination, operation));
				return frame(controller, M_CURRENT_SUBCONTROLLER_STATE_QUERY, reply);
			case M_CURRENT_PRESENCE_DETECTORS:
				int presence = (int)((System.currentTimeMillis() / 1000) & 0x7F);
				reply.addAll(List.of(presence, presence ^ 0x7F, 0));
				return frame(controller, M_CURRENT_PRESENCE_DETECTORS, reply);
			case M_CURRENT_COUNTING_DETECTORS:
				// Counting and occupancy of each detector in four nibbles each, from the minute.
				int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
				for (int detector = 1; detector <= Math.max(1, configuration.lstrategicalDetector.size()); detector++)
				{
					int counting = (minute * 7 + detector * 13) % 60;
					int occupancy = (minute * 3 + detector * 11) % 100;
					for (int shift = 12; shift >= 0; shift -= 4) reply.add((counting >> shift) & 0x0F);
					for (int shift = 12; shift >= 0; shift -= 4) reply.add((occupancy >> shift) & 0x0F);
				}
				return frame(0, M_CURRENT_COUNTING_DETECTORS, reply);
			case M_ALARMS_QUERY:
				for (int value : alarms) reply.add(value);
				return frame(controller, M_ALARMS_QUERY, reply);
			case M_BLOWN_LAMPS_ALARMS_QUERY:
				// A blown red lamp in group 1 while the blown lamp alarm is on.
				if ((alarms[0] & 0x10) != 0) reply.addAll(List.of(1, 0x01));
				return frame(controller, M_BLOWN_LAMPS_ALARMS_QUERY, reply);
			case M_DAMAGED_GROUP_ALARMS_QUERY:
			case M_INCOMPATIBILITY_ALARMS_QUERY:
				return frame(controller, function, reply);
			case M_CURRENT_STATUS_GROUPS_QUERY:
				List<Integer> green = greenGroups();
				for (int group = 1; group <= configuration.ltrafficGroup.size(); group++) reply.add(green.contains(group) ? 0x10 : 0x01);
				return frame(controller, M_CURRENT_STATUS_GROUPS_QUERY, reply);
			case M_BUS_DETECTIONS_QUERY:
				return frame(controller, M_BUS_DETECTIONS_QUERY, busDemands(data));
			case M_READ_TABLE_FULL:
				byte[] table = ltable.get(controller * 100 + data[0]);
				if (table == null || table.length == 0) table = new byte[]{STX, (byte)(0x80 | controller), (byte)(0x80 | data[0]), ETX};
				M_ProtocolWriter writer = new M_ProtocolWriter();
				writer.STX();
				writer.write(controller);
				writer.write(M_READ_TABLE_FULL);
				for (int i = 2; i < table.length - 1; i++) writer.writeRaw(table[i] & 0xFF);
				writer.ETX(hasCRC);
				return writer.toByteArray();
			case M_WRITE_TABLE_FULL:
				byte[] content = new byte[raw.length + 3];
				content[0] = STX;
				content[1] = (byte)(0x80 | controller);
				for (int i = 0; i < raw.length; i++) content[i + 2] = (byte)raw[i];
				content[content.length - 1] = ETX;
				ltable.put(controller * 100 + data[0], content);
				return ACK;
			case M_START_RECORDING:
				return frame(controller, M_START_RECORDING_RESPONSE, reply);
			case M_END_RECORDING:
				for (int i = 0; i < 19; i++) reply.add(0);
				return frame(0, M_END_RECORDING_RESPONSE, reply);
			case M_SAVE_RECORDABLE_PLAN:
				lrecordablePlan.put(controller, data);
				return ACK;
			case M_SELECT_PLAN:
				lplan.put(controller, data[0]);
				return ACK;
			case M_SET_TIME:
				Calendar set = Calendar.getInstance();
				set.set(data[6] + 2000, data[5] - 1, data[4], data[1], data[2], data[3]);
				timeOffset = set.getTimeInMillis() - System.currentTimeMillis();
				return ACK;
			case M_SET_STATE:
				if (state != null) for (int i = 0; i < state.length && i < data.length; i++) if (data[i] != 0x7F) state[i] = data[i];
				return ACK;
			case M_ERASE_ALARMS:
				alarms = new int[]{0, 0, 0, 0};
				return ACK;
			case M_SELECT_SPECIAL_DEMAND:
				if (!lspecialDemand.contains(data[0])) lspecialDemand.add(data[0]);
				return ACK;
			case M_CANCEL_SPECIAL_DEMAND:
				lspecialDemand.remove(Integer.valueOf(data[0]));
				return ACK;
		}
		return null;
	}

	private int[] recordablePlan(int controller)
	{
		if (lrecordablePlan.containsKey(controller)) return lrecordablePlan.get(controller);
		M_SubcontrollerConfiguration subcontroller = configuration.getSubcontroller(controller);
		if (subcontroller == null || subcontroller.lplan.size() == 0) return new int[0];
		M_Plan plan = subcontroller.lplan.get(0);
		int[] result = new int[6 + plan.lPhaseTime.size()];
		int[] head = new int[]{plan.structure, plan.transitionsToTimesTable, plan.minimumAndExtensionTimesTable, plan.offset >> 7, plan.offset & 0x7F, plan.controlMode};
		System.arraycopy(head, 0, result, 0, 6);
		for (int i = 0; i < plan.lPhaseTime.size(); i++) result[6 + i] = plan.lPhaseTime.get(i);
		return result;
	}

	private int cycle(int controller, int number)
	{
		M_SubcontrollerConfiguration subcontroller = configuration.getSubcontroller(controller);
		if (subcontroller == null) return 0;
		try	{	return subcontroller.getPlan(number).getCycleTime();	}
		catch (Exception e)	{	return 0;	}
	}

	/** Groups green in the phase that the first subcontroller's plan runs at this second. */
	private List<Integer> greenGroups()
	{
		List<Integer> result = new ArrayList<Integer>();
		if (configuration.lsubcontroller.size() == 0) return result;
		M_SubcontrollerConfiguration subcontroller = configuration.lsubcontroller.get(0);
		try
		{
			art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan plan = subcontroller.getPlan(lplan.getOrDefault(subcontroller.number, 0));
			long second = ((System.currentTimeMillis() - start) / 1000) % Math.max(1, plan.getCycleTime());
			for (art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase phase : plan.lPhase)
			{
				if (second < phase.maximumTime) return phase.lgroup;
				second -= phase.maximumTime;
			}
		}
		catch (Exception e)	{	}
		return result;
	}

	/** One demand of line 1 each ten minutes of the period asked (at most 20), every other granted. */
	private List<Integer> busDemands(int[] data)
	{
		List<Integer> result = new ArrayList<Integer>();
		Calendar from = Calendar.getInstance();
		from.set(data[2] + 2000, data[1] - 1, data[0], data[3], data[4], data[5]);
		Calendar to = Calendar.getInstance();
		to.set(data[8] + 2000, data[7] - 1, data[6], data[9], data[10], data[11]);
		int count = 0;
		for (long t = from.getTimeInMillis() - from.getTimeInMillis() % 600000 + 600000; t <= to.getTimeInMillis() && count < 20; t += 600000, count++)
		{
			Calendar a = Calendar.getInstance();
			a.setTimeInMillis(t);
			Calendar d = Calendar.getInstance();
			d.setTimeInMillis(t + 20000);
			result.addAll(List.of(1, 394 >> 7, 394 & 0x7F, (100 + count) >> 7, (100 + count) & 0x7F, 0, 5 + count));
			for (Calendar c : new Calendar[]{a, d})
				result.addAll(List.of(c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) - 2000, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
			result.addAll(List.of(count % 2 == 0 ? 1 : 0, count % 2 == 0 ? 0 : 0x02, 0));
		}
		return result;
	}
}
