/*
 * Talks to one signal controller over the M protocol and keeps its model in Shared.model, either
 * as one device or split into one device per subcontroller when lcontroller is not empty. The run
 * loop makes about one pass a second, pauses or resumes the shared connection from
 * forceCentralized and calls update. A nested thread reads counting detectors at second 0 of each
 * minute into etdStatus. sendCommands splits commands into per-feature actions that send messages
 * and queue desired states in lsubcontrollerUpdate, which checkNewUpdateCommands and
 * checkUpdateStatus later merge and reconcile. Query and table helpers send through a connection,
 * wait up to the device timeout and resend a limited number of times.
 */
package art.servers.colorsserver.controller;
import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.M.M_ControllerStatus;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommandsSpecialDemand;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP_Demands;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP_OperationMode;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_Configuration;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_ControllerWriter;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand_Result;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.persistence.Persistence;
import art.servers.ColorsServer;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_ControllerComunicator;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.M.protocol.M_ProtocolWriter;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDevice;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The thread inherited from ControllerDevice runs run(). The controller field is the live model
 * reference. In the multi-subcontroller case, online, offline, disable and checkNewUpdateCommands
 * replace it with a clone, so code holding an older reference keeps seeing the previous model.
 */
public class ControllerController
				extends ControllerDevice
{

    /**
     * This class is responsible for collecting traffic data from the controller
     */
    public class ControllerTrafficData extends Controller
    {
        /**
         * Polls the clock every 100 ms instead of sleeping until the next minute. This lets it
         * catch second 0 and notice exit within about one poll. Every exception in a pass is
         * swallowed, so a failed read never ends the thread.
         */
        public void run ()
        {
            // Second 0 lasts 1000 ms, so at this delay about ten polls land inside it. The latch
            // below turns those polls into a single read.
            final int delay = 100;

            boolean second0Found = false;
            // Set when a read is started. It is cleared only after getCurrentCountingDetectors
            // returns, so a read stays pending while the strategical detector list is empty.
            boolean query = false;

            while (exit == false)
            {
                try
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The latch is cleared only when the second is not 0 and no query is pending.
                    // This makes the several polls inside second 0 trigger one read, and a read
                    // still pending is retried on the next poll until it succeeds.
                    if (calendar.get(Calendar.SECOND) != 0 && query == false) second0Found = false;
                    else if (second0Found == false || query)
                    {
                        // Trace: at 12:00:00.05 this branch runs and reads. The polls at .15 and
                        // .25 find second0Found set and query clear, so they skip. At 12:00:01.05
                        // the second is no longer 0, which clears the latch for the next minute.
                        second0Found = true;
                        query = true;
                        // Obtener los datos de trafico instantaneo
                        if (ControllerController.this.controller.getDeviceConfiguration().lstrategicalDetector.size() > 0)
                        {
                            // getCurrentCountingDetectors logs and absorbs its own failures, so
                            // reaching the next line clears query even after a failed read.
                            ControllerController.this.getCurrentCountingDetectors(ControllerController.this.controller);
                            query = false;
                        }
                    }
                }
                catch (Exception ex) { }
                // Sleep failures are ignored, and the loop then tests exit again.
                try { sleep(delay); } catch (Exception ex) {}
            }
        }
    }

	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

	/**
	 * Six is also the count used by the resend loops of the table read and write methods.
	 */
	public final static int MAX_RETRIES = 6;
	///////////////////////////////////////////////////////////////7
	//
	// ATTRIBUTES
	//
	////////////////////////////////////////////////////////////////7
	
	/**
	 * Current controller object.
	 * <p>When there are subcontroller controllers in lcontroller, this object holds the information
	 * of all the subcontrollers, and its content is copied to the specific subcontroller controller objects.</p>
	 */
	protected M_Controller controller = null;
    /**
     * Passed to most M_ProtocolConstructor calls and to the table reader. It selects framing with
     * or without a CRC, so it must match the device on the other end of the connection.
     */
    public boolean hasCRC = false;
	
	/**
	 * Current name, primarily used for logging purposes.
	 */
	protected String name = null;

    //ETD
    protected EtdStatus etdStatus = null;
	/**
	 * One-shot request: -1 means none, and 0 or 1 asks cloneController to turn both realtime flags
	 * off or on. cloneController puts it back to -1 after using it. setRealtime sets it, and so
	 * does ColorsServer.ACTIVATE_REALTIME on every clone.
	 */
	protected int forceRealtime = -1;
	/**
	 * One-shot per-subcontroller request read by cloneController. Slot i belongs to subcontroller
	 * i + 1. -1 means none, 0 or 1 forces userControlPlan. Each slot returns to -1 once applied.
	 */
	protected int forcedUserControlPlan[] = new int[1];	// Index by subcontroller, 0 -> subcontroller 1, 1 -> subcontroller 2,...
	/**
	 * Persistent, not one-shot: run stops the connection on every pass while this is 0. Any other
	 * value, -1 included, resumes it. Only centralized changes it.
	 */
	protected int forceCentralized = -1;

    /**
     * Desired subcontroller states queued by the command methods, looked up by subcontroller
     * number. checkNewUpdateCommands merges them into the model clone and then empties this list.
     */
    protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>(); // used to set plans

	/**
	 * Array of subcontroller controllers.
	 * <p>This collections of controllers contains instances of controllers that represent each individual
	 * subcontroller.</p>
	 */
	protected List<M_Controller> lcontroller = new ArrayList<M_Controller>();

	/**
	 * These poll timestamps are all reset to 0 by offline and disable.
	 */
	protected long lastQueryDetectorsRealtime = 0;
	protected long lastQueryGroupsRealtime = 0;
	protected long lastQueryStatus = 0;
	protected long lastQueryTrafficData = 0;
	protected long lastQueryTables = 0;

	/**
	 * Set until the first "Controller online" message has been printed.
	 */
	protected boolean firstTime = true;

    // whether the current time is read with the PRH command, and whether that was already probed
    private boolean usePRH = false;
	/**
	 * Set by the first type-2 time read. That read also fixes usePRH from whether a PRH reply
	 * arrived, and the probe is not repeated afterwards.
	 */
	private boolean checkedPRH = false;

	/**
	 * Created on the first pass of run with the server enabled, and closed when run ends.
	 */
	private ControllerTrafficData controllerTrafficData = null;
	/**
	 * Commands Demands
	 */
	public M_ControllerCommands_SPTP_Demands commandsDemands = null;
	/**
	 * Commands Configuration
	 */
	public M_SPTP_Configuration commandsConfiguration = null;

	/**
	 * Single-device form: lcontroller stays empty, so online, offline and disable update
	 * controller directly in the model, and forcedUserControlPlan has one slot.
	 */
	public ControllerController(M_Controller controller,
																boolean hasCRC)
	{
		super(controller);
		this.controller = controller;
		// An int array starts at 0. cloneController would read 0 as a request to clear
		// userControlPlan of subcontroller 1, so the slot is set to "no request".
		forcedUserControlPlan[0] = -1;
		this.hasCRC = hasCRC;

		name = "Controller " +
									controller.getIdentifier();
	}

	/**
	 * Group form: the state of all subcontrollers is kept in controller, and each entry of
	 * lcontroller is a separate device in the model, derived from it in online, offline and
	 * disable.
	 */
	public ControllerController(M_Controller controller,
																List<M_Controller> lcontroller,
																boolean hasCRC)
	{
		super(controller);
		this.controller = controller;
		this.lcontroller = lcontroller;
		this.hasCRC = hasCRC;

		name = "Controller " +
									controller.getIdentifier() + " - " +
									lcontroller.size();

		// One slot per subcontroller device. setUserControlPlan indexes it by subcontroller - 1,
		// so subcontroller numbers are expected to run from 1 to lcontroller.size().
		forcedUserControlPlan = new int[lcontroller.size()];
		for(int i = 0;i < forcedUserControlPlan.length;i++)
		{
			// Same reason as in the single-device constructor: 0 would be taken as a request.
			forcedUserControlPlan[i] = -1;
		}
	}

	/**
	 * Returns the current reference. online, offline and disable may replace it, so callers should
	 * reread it rather than cache it.
	 */
	public M_Controller getController()
	{
		return controller;
	}

	/**
	 * Each pass runs only while the server is enabled. It starts the traffic thread once, applies
	 * forceCentralized, then calls update. Any exception from a pass is swallowed, so one failure
	 * never ends the loop. Passes are spaced about one second apart, measured from the start of
	 * the pass.
	 */
	public void run()
	{
		Shared.traceInformation(name, Shared.getMessage("Starting"));
		while(isInterrupted() == false && exit == false)
		{
			long startTimestamp = System.currentTimeMillis();
			try
			{
				// With the server disabled, a pass does nothing but the wait below, so the traffic
				// thread is not started until it is enabled.
				if(art.servers.Shared.isServerEnabled())
				{
					if(controllerTrafficData == null)
					{
						controllerTrafficData = new ControllerTrafficData();
						controllerTrafficData.start();
					}

					//Stop controllers that are paused.
					if (forceCentralized == 0)stopController();
					
					else resumeController();			
					
					
					// update is empty here. Any failure it throws is absorbed by the catch below,
					// and the next pass comes a second later.
					update();

				}
			}
			catch(Exception ex)
			{
			}

			try
			{
				// Guards against the clock being set back during the pass. For example, if the
				// clock moves back ten minutes, startTimestamp would lie in the future and the
				// wait would last ten minutes plus a second. Clamping keeps it near one second.
				if(startTimestamp > System.currentTimeMillis())
					startTimestamp = System.currentTimeMillis();
				// A pass that took 300 ms waits about 700 ms more here. A pass that took longer
				// than a second skips this wait entirely.
				long stopTimestamp = startTimestamp + 1000;
				while(System.currentTimeMillis() < stopTimestamp)
				{
					// exit is tested every 50 ms, so shutdown is seen within about one sleep.
					if(exit == true)
						break;

					try
					{
						sleep(50);
					}
					catch(Exception ex)
					{
					}
				}

				try
				{
					// The extra 50 ms applies even after an overrun pass, so consecutive passes
					// are always at least 50 ms apart.
					sleep(50);
				}
				catch(Exception ex)
				{
				}
			}
			catch(Exception ex)
			{
				try
				{
					// Fallback pause when the pacing code itself throws.
					sleep(1000);
				}
				catch(Exception ex2)
				{
				}
			}
		}

		// Stops the traffic thread together with this one, so no detector reads continue after
		// shutdown.
		if(controllerTrafficData != null)
			controllerTrafficData.close();
		Shared.traceInformation(name, Shared.getMessage("Finishing"));
	}
	//Stops the controller connection.
	public void stopController()
	{
		try
		{
		   // run calls this on every pass while forceCentralized is 0. Any failure, including one
		   // from getControllerConnection, is ignored.
		   getControllerConnection().stopConnection();
		}
		catch(Exception ex)
		{
		}	
		
	}
	
	//Resumes the controller connection.
	public void resumeController()
	{
		try
		{
		   // run calls this on every pass unless forceCentralized is 0. Failures are ignored, the
		   // same as in stopController.
		   getControllerConnection().resumeconnection();
		}
		catch(Exception ex)
		{
		}	
				
	}	
	
	
	/**
	 * Empty here, and called once per enabled pass of run. Its exceptions are absorbed by run.
	 */
	protected void update()
			throws ServerException,
					Exception
	{
	}	
	
	/**
	 * Produces the working copy that the polling and state methods change before it is pushed back
	 * to Shared.model. The clone receives the live realtime object rather than a copy, so clearing
	 * lpresence or lgroup below also clears them in the live model. The one-shot requests
	 * forceRealtime and forcedUserControlPlan are applied and consumed here.
	 */
	public M_Controller cloneController()
	{
		// The model is cloned so it can be changed without changing the model in memory.
		M_Controller controllerclone = (M_Controller)Serialization.clone(controller);
		// Creates the realtime object on the original first, so the clone and the live model share
		// the same non-null instance.
		if(controller.realtime == null)
			controller.realtime = new M_ControllerRealtime();
		controllerclone.realtime = controller.realtime;

		// The realtime identifier follows the device identifier, so it can be matched to its
		// device.
		controllerclone.getDeviceRealtime().identifier = controllerclone.getIdentifier();

		// Gives a never-updated realtime block a first timestamp, so consumers do not see 0.
		if(controllerclone.getDeviceRealtime().lastTimestampUpdate <= 0)
			controllerclone.getDeviceRealtime().lastTimestampUpdate = System.currentTimeMillis();

		// A global switch that re-requests realtime on every clone, overriding any earlier
		// setRealtime(0).
		if(ColorsServer.ACTIVATE_REALTIME == true)
			forceRealtime = 1;

		// Consumes the one-shot request. 0 turns both realtime flags off and empties the presence
		// and group lists. 1 turns both on. In both cases the request is reset to -1, so it acts
		// once.
		if(forceRealtime == 0)
		{
			controllerclone.getDeviceStatus().detectorsRealtime = 0;
			controllerclone.getDeviceStatus().groupsRealtime = 0;
			controllerclone.getDeviceRealtime().lpresence.clear();
			controllerclone.getDeviceRealtime().lgroup.clear();

			forceRealtime = -1;
		}
		else if(forceRealtime == 1)
		{
			controllerclone.getDeviceStatus().detectorsRealtime = 1;
			controllerclone.getDeviceStatus().groupsRealtime = 1;

			forceRealtime = -1;
		}

		// The realtime lists are kept only while the matching flag is exactly 1. Any other value
		// empties them.
		if(controllerclone.getDeviceStatus().detectorsRealtime != 1)
			controllerclone.getDeviceRealtime().lpresence.clear();
		if(controllerclone.getDeviceStatus().groupsRealtime != 1)
			controllerclone.getDeviceRealtime().lgroup.clear();

		// Normalises the flags to 0 or 1, so a value such as -1 or 2 becomes 0 before the model is
		// written.
		if((controllerclone.getDeviceStatus().detectorsRealtime != 0) &&
						(controllerclone.getDeviceStatus().detectorsRealtime != 1))
			controllerclone.getDeviceStatus().detectorsRealtime = 0;
		if((controllerclone.getDeviceStatus().groupsRealtime != 0) &&
						(controllerclone.getDeviceStatus().groupsRealtime != 1))
			controllerclone.getDeviceStatus().groupsRealtime = 0;

		// userControlManual and userControlPlan are normalised the same way: anything other than 0
		// or 1 becomes 0.
		for(M_ControllerStatusSubcontroller subcontrollerStatus : controllerclone.getDeviceStatus().lsubcontroller)
		{
			if((subcontrollerStatus.userControlManual != 0) && (subcontrollerStatus.userControlManual != 1))
				subcontrollerStatus.userControlManual = 0;
			if((subcontrollerStatus.userControlPlan != 0) && (subcontrollerStatus.userControlPlan != 1))
				subcontrollerStatus.userControlPlan = 0;
		}
		// Applies one-shot userControlPlan requests. For example, with forcedUserControlPlan =
		// {-1, 1}, subcontroller 1 is untouched, subcontroller 2 gets userControlPlan = 1, and
		// slot 1 returns to -1.
		for(int i = 0;i < forcedUserControlPlan.length;i++)
		{
			if(forcedUserControlPlan[i] == 0)
			{
				controllerclone.getDeviceStatus().getStatusSubcontroller(i + 1).userControlPlan = 0;
				forcedUserControlPlan[i] = -1;
			}
			else if(forcedUserControlPlan[i] == 1)
			{
				controllerclone.getDeviceStatus().getStatusSubcontroller(i + 1).userControlPlan = 1;
				forcedUserControlPlan[i] = -1;
			}
		}
	
		return controllerclone;
	}

	/**
	 * Marks the controller offline in the model. With no subcontroller devices, the clone is
	 * pushed with updateDevice(controller, clone) and the controller field is not reassigned.
	 * Otherwise, server listener details are stamped on the clone, a filtered copy is pushed to
	 * each subcontroller device, and the clone becomes controller. In both cases realtime lists
	 * are emptied and the poll timestamps are reset.
	 */
	public void offline(M_Controller controllerclone)
			throws Exception
	{
		if(lcontroller.size() == 0)
		{
			// alarm_offline holds a timestamp, and <= 0 means not yet offline. The message is
			// therefore printed on the transition to offline, or on the first call, and not on
			// every pass.
			if((controllerclone.alarms.alarm_offline <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.println(name, message);
			}

			// Stores the current time in the alarm, which the transition test above then sees as
			// already offline.
			controllerclone.setAlarm("alarm_offline", System.currentTimeMillis());

			// An empty pending-update list is stored as null.
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null)
			{
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			}

			M_ControllerStatus statusController = controllerclone.getDeviceStatus();
			// Guarantees at least one status entry, numbered with the device's own subcontroller
			// number, so later code that looks up the status by number finds one.
			if(statusController.lsubcontroller != null)
			{
				if(statusController.lsubcontroller.size() == 0)
				{
					M_ControllerStatusSubcontroller statussubcontroller = new M_ControllerStatusSubcontroller();
					statussubcontroller.number = controllerclone.getDeviceInformation().subcontroller;
					statusController.lsubcontroller.add(statussubcontroller);
				}
			}

			M_ControllerConfiguration configurationController = controllerclone.getDeviceConfiguration();
			// Recomputes numberOfPaths for every plan from its converted form, so the published
			// plans carry a current path count even while offline.
			if(configurationController.lsubcontroller != null)
			{
				for(M_SubcontrollerConfiguration configurationSubcontroller : configurationController.lsubcontroller)
				{
					for(M_Plan m_plan : configurationSubcontroller.lplan)
					{
						ALUVISA_Plan plan = m_plan.toAluvisaPlan(configurationSubcontroller);
						m_plan.numberOfPaths = plan.getPaths().size();
					}
				}
			}

			// The realtime data is no longer valid offline. A failure here, such as a null list,
			// is ignored so the model update still happens.
			try
			{
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			catch(Exception ex)
			{
			}

			// The model replaces the current device with the clone. The controller field itself
			// keeps the old reference in this branch.
			Shared.model.updateDevice(controller, controllerclone);
		}
		else if(lcontroller.size() > 0)
		{
			if((controllerclone.alarms.alarm_offline <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.println(name, message);
			}

			controllerclone.setAlarm("alarm_offline", System.currentTimeMillis());

			// Stamps the listener address, ports and service name of this server on the group
			// clone. The subcontroller copies made below inherit them.
			controllerclone.getDeviceInformation().serverAddress = art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort = art.servers.Shared.configuration.listener.port;
			controllerclone.getDeviceInformation().serverAddressExternal = art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal = art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName = art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;

			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null)
			{
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			}

			M_ControllerStatus statusController = controllerclone.getDeviceStatus();
			if(statusController.lsubcontroller != null)
			{
				if(statusController.lsubcontroller.size() == 0)
				{
					M_ControllerStatusSubcontroller statussubcontroller = new M_ControllerStatusSubcontroller();
					statussubcontroller.number = controllerclone.getDeviceInformation().subcontroller;
					statusController.lsubcontroller.add(statussubcontroller);
				}
			}

			M_ControllerConfiguration configurationController = controllerclone.getDeviceConfiguration();
			if(configurationController.lsubcontroller != null)
			{
				for(M_SubcontrollerConfiguration configurationSubcontroller : configurationController.lsubcontroller)
				{
					for(M_Plan m_plan : configurationSubcontroller.lplan)
					{
						ALUVISA_Plan plan = m_plan.toAluvisaPlan(configurationSubcontroller);
						m_plan.numberOfPaths = plan.getPaths().size();
					}
				}
			}

			try
			{
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			catch(Exception ex)
			{
			}

			// Builds each subcontroller device from the group clone and pushes it over the model's
			// current object with that device's identifier.
			for(M_Controller m_controllerSubcontroller : lcontroller)
			{
				M_Controller m_subcontroller = getSubcontrollerOffline(controllerclone, m_controllerSubcontroller);
				M_Controller m_subcontrollerCurrent = (M_Controller)Shared.model.getDevice(m_controllerSubcontroller.getIdentifier());
				Shared.model.updateDevice(m_subcontrollerCurrent, m_subcontroller);
			}

			// From here on, the group clone is the live group model held by this object.
			controller = controllerclone;

			try
			{
				// Refreshes the converted configuration of the new model. Conversion errors are
				// ignored.
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception ex)
			{
			}
		}

		// Resets every poll timestamp to 0 after the controller is marked offline.
		lastQueryDetectorsRealtime = 0;
		lastQueryGroupsRealtime = 0;
		lastQueryStatus = 0;
		lastQueryTrafficData = 0;
		lastQueryTables = 0;	
	}

	/**
	 * Same sequence as offline, except that it sets alarm_disabled and prints "Controller
	 * disabled". The transition test therefore uses alarm_disabled.
	 */
	public void disable(M_Controller controllerclone)
			throws Exception
	{
		if(lcontroller.size() == 0)
		{
			if((controllerclone.alarms.alarm_disabled <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller disabled");
				art.servers.Shared.println(name, message);
			}

			// Holds the time at which the controller was seen disabled. A value <= 0 means not
			// disabled, which drives the one-time message above.
			controllerclone.setAlarm("alarm_disabled", System.currentTimeMillis());

			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null)
			{
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			}

			M_ControllerStatus statusController = controllerclone.getDeviceStatus();
			if(statusController.lsubcontroller != null)
			{
				if(statusController.lsubcontroller.size() == 0)
				{
					M_ControllerStatusSubcontroller statussubcontroller = new M_ControllerStatusSubcontroller();
					statussubcontroller.number = controllerclone.getDeviceInformation().subcontroller;
					statusController.lsubcontroller.add(statussubcontroller);
				}
			}

			M_ControllerConfiguration configurationController = controllerclone.getDeviceConfiguration();
			if(configurationController.lsubcontroller != null)
			{
				for(M_SubcontrollerConfiguration configurationSubcontroller : configurationController.lsubcontroller)
				{
					for(M_Plan m_plan : configurationSubcontroller.lplan)
					{
						ALUVISA_Plan plan = m_plan.toAluvisaPlan(configurationSubcontroller);
						m_plan.numberOfPaths = plan.getPaths().size();
					}
				}
			}

			try
			{
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			catch(Exception ex)
			{
			}

			Shared.model.updateDevice(controller, controllerclone);
		}
		else if(lcontroller.size() > 0)
		{
			if((controllerclone.alarms.alarm_disabled <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller disabled");
				art.servers.Shared.println(name, message);
			}

			controllerclone.setAlarm("alarm_disabled", System.currentTimeMillis());

			controllerclone.getDeviceInformation().serverAddress = art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort = art.servers.Shared.configuration.listener.port;
			controllerclone.getDeviceInformation().serverAddressExternal = art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal = art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName = art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;

			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null)
			{
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			}

			M_ControllerStatus statusController = controllerclone.getDeviceStatus();
			if(statusController.lsubcontroller != null)
			{
				if(statusController.lsubcontroller.size() == 0)
				{
					M_ControllerStatusSubcontroller statussubcontroller = new M_ControllerStatusSubcontroller();
					statussubcontroller.number = controllerclone.getDeviceInformation().subcontroller;
					statusController.lsubcontroller.add(statussubcontroller);
				}
			}

			M_ControllerConfiguration configurationController = controllerclone.getDeviceConfiguration();
			if(configurationController.lsubcontroller != null)
			{
				for(M_SubcontrollerConfiguration configurationSubcontroller : configurationController.lsubcontroller)
				{
					for(M_Plan m_plan : configurationSubcontroller.lplan)
					{
						ALUVISA_Plan plan = m_plan.toAluvisaPlan(configurationSubcontroller);
						m_plan.numberOfPaths = plan.getPaths().size();
					}
				}
			}

			try
			{
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			catch(Exception ex)
			{
			}

			// As in offline, each subcontroller device is rebuilt from the group clone with
			// getSubcontrollerOffline.
			for(M_Controller m_controllerSubcontroller : lcontroller)
			{
				M_Controller m_subcontroller = getSubcontrollerOffline(controllerclone, m_controllerSubcontroller);
				M_Controller m_subcontrollerCurrent = (M_Controller)Shared.model.getDevice(m_controllerSubcontroller.getIdentifier());
				Shared.model.updateDevice(m_subcontrollerCurrent, m_subcontroller);
			}

			controller = controllerclone;

			try
			{
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception ex)
			{
			}
		}

		// Same reset as offline.
		lastQueryDetectorsRealtime = 0;
		lastQueryGroupsRealtime = 0;
		lastQueryStatus = 0;
		lastQueryTrafficData = 0;
		lastQueryTables = 0;
	}

	/**
	 * Marks the controller online. It clears the offline, disabled and invalid alarms, derives the
	 * off and flashing alarms and localControl from the subcontroller status, and recomputes cycle
	 * time and path count for every plan. It then pushes the clone to the model, either directly
	 * or split per subcontroller device.
	 */
	public void online(M_Controller controllerclone) throws ServerException, Exception {
		if(lcontroller.size() == 0) {
			// Printed only when coming back from offline (alarm_offline > 0) or on the first call.
			// A controller that was only disabled does not print "online" here.
			if(controllerclone.alarms.alarm_offline > 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.println(name, message);
			}
			controllerclone.setAlarm("alarm_offline", false);
			controllerclone.setAlarm("alarm_disabled", false);
			controllerclone.setAlarm("alarm_invalid", false);
			
			boolean alarm_off = false;
			boolean alarm_flashing = false;
			// Any one subcontroller suffices. For example, modes {1, 2} give flashing = true and
			// off = false, and {0, 1} set both.
			for(M_ControllerStatusSubcontroller statusSubcontroller: controllerclone.getDeviceStatus().lsubcontroller) {
				if(statusSubcontroller.colorsMode == 0)
					alarm_off = true;
				if(statusSubcontroller.colorsMode == 1)
					alarm_flashing = true;
			}
			controllerclone.setAlarm("alarm_off", alarm_off);
			controllerclone.setAlarm("alarm_flashing", alarm_flashing);
			
			// While the manual-control alarm is active, every subcontroller is shown as locally
			// controlled. Otherwise, localControl returns to 0 only where the user has not asked
			// for manual control, so userControlManual = 1 keeps its current value.
			if(controllerclone.getAlarm("alarm_manual_control") > 0) {
				for(M_ControllerStatusSubcontroller statusSubcontroller: controllerclone.getDeviceStatus().lsubcontroller) {
					statusSubcontroller.localControl = 1;
				}
			}
			else if(controllerclone.getAlarm("alarm_manual_control") <= 0) {
				for(M_ControllerStatusSubcontroller statusSubcontroller: controllerclone.getDeviceStatus().lsubcontroller) {
					if(statusSubcontroller.userControlManual == 0)
						statusSubcontroller.localControl = 0;
				}
			}
			
			// cycleTime comes from calculateCycleTime, which also refreshes the converted
			// configuration. numberOfPaths is then taken from the converted plan.
			for(M_SubcontrollerConfiguration subcontrollerConfiguration: controllerclone.getDeviceConfiguration().lsubcontroller) {
				for(M_Plan m_plan: subcontrollerConfiguration.lplan) {
					m_plan.cycleTime = this.calculateCycleTime(m_plan, controllerclone, subcontrollerConfiguration.number);
					ALUVISA_Plan plan = m_plan.toAluvisaPlan(subcontrollerConfiguration);
					m_plan.numberOfPaths = plan.getPaths().size();
				}
			}			
			
			// Same rule as in offline: an empty pending list is stored as null.
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null && controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
				controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			Shared.model.updateDevice(controller, controllerclone);
			
			// Refreshes the converted configuration of the model object. Failures are ignored.
			try { controller.getDeviceConfiguration().toAluvisa(); } catch(Exception exception) { }
		}
		else if(lcontroller.size() > 0) {
			if(controllerclone.alarms.alarm_offline > 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.println(name, message);
			}
			// Same three alarms cleared as in the single-device branch, but on the group clone.
			controllerclone.setAlarm("alarm_offline", false);
			controllerclone.setAlarm("alarm_disabled", false);
			controllerclone.setAlarm("alarm_invalid", false);
			
			controllerclone.getDeviceInformation().serverAddress = art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort = art.servers.Shared.configuration.listener.port;
			controllerclone.getDeviceInformation().serverAddressExternal = art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal = art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName = art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;
			
			for(M_SubcontrollerConfiguration subcontrollerConfiguration: controllerclone.getDeviceConfiguration().lsubcontroller) {
				for(M_Plan m_plan: subcontrollerConfiguration.lplan) {
					m_plan.cycleTime = this.calculateCycleTime(m_plan, controllerclone, subcontrollerConfiguration.number);
					ALUVISA_Plan plan = m_plan.toAluvisaPlan(subcontrollerConfiguration);
					m_plan.numberOfPaths = plan.getPaths().size();
				}
			}			
			
			// include other subcontrollers
			for(M_Controller m_controllerSubcontroller: lcontroller) {
				// getSubcontrollerOnline also derives the off, flashing and localControl values
				// for that subcontroller from its own filtered status.
				M_Controller m_subcontroller = this.getSubcontrollerOnline(controllerclone, m_controllerSubcontroller);
				M_Controller m_subcontrollerCurrent = (M_Controller)Shared.model.getDevice(m_controllerSubcontroller.getIdentifier());
				if(m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null && m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					m_subcontroller.getDeviceStatus().lsubcontrollerUpdate = null;
				Shared.model.updateDevice(m_subcontrollerCurrent, m_subcontroller);
				
				// Refreshes the conversion on the model's current subcontroller device object.
				try { m_subcontrollerCurrent.getDeviceConfiguration().toAluvisa(); } catch(Exception exception) { }
			}			
			
			// The group clone becomes the live group model for later command methods.
			this.controller = controllerclone;

			try { controller.getDeviceConfiguration().toAluvisa(); } catch(Exception exception) { }
		}
	}
	
	/**
	 * Derives one subcontroller device from the group model. It deep-copies the group, takes
	 * identity and device information from the subcontroller device, and keeps only entries whose
	 * number equals that device's subcontroller. For example, with group entries 1, 2 and 3 and a
	 * device for subcontroller 2, each list keeps only entry 2.
	 */
	private M_Controller getSubcontrollerOffline(M_Controller controllerInput, M_Controller m_controllerSubcontroller) {
		int subcontroller = m_controllerSubcontroller.getDeviceInformation().subcontroller;
		M_Controller m_subcontroller = (M_Controller)Serialization.clone(controllerInput);
		// The realtime block is cloned on its own, so the subcontroller copy shares nothing with
		// the group clone.
		m_subcontroller.realtime = (DeviceRealtime)Serialization.clone(controllerInput.getDeviceRealtime());
		m_subcontroller.getDeviceRealtime().identifier = m_controllerSubcontroller.getIdentifier();
		// The information object is the subcontroller device's own, so its identifier and
		// connection details remain, while status and configuration come from the group.
		m_subcontroller.information = m_controllerSubcontroller.getDeviceInformation();
		// Entries to drop are collected first and removed afterwards, because removing from a list
		// during a for-each loop over it would throw ConcurrentModificationException.
		List<M_SubcontrollerConfiguration> lremoveConfiguration = new ArrayList<M_SubcontrollerConfiguration>();
		for(M_SubcontrollerConfiguration subcontrollerConfiguration: m_subcontroller.getDeviceConfiguration().lsubcontroller) {
			if(subcontrollerConfiguration.number != subcontroller)
				lremoveConfiguration.add(subcontrollerConfiguration);
		}
		m_subcontroller.getDeviceConfiguration().lsubcontroller.removeAll(lremoveConfiguration);
		List<M_ControllerStatusSubcontroller> lremoveStatus = new ArrayList<M_ControllerStatusSubcontroller>();
		for(M_ControllerStatusSubcontroller subcontrollerStatus: m_subcontroller.getDeviceStatus().lsubcontroller) {
			if(subcontrollerStatus.number != subcontroller)
				lremoveStatus.add(subcontrollerStatus);
		}
		m_subcontroller.getDeviceStatus().lsubcontroller.removeAll(lremoveStatus);
		// The pending-update list may be null after normalisation, so it is filtered only when
		// present.
		if(m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null) {
			List<M_ControllerStatusSubcontroller> lremoveStatusUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
			for(M_ControllerStatusSubcontroller subcontrollerStatusUpdate: m_subcontroller.getDeviceStatus().lsubcontrollerUpdate) {
				if(subcontrollerStatusUpdate.number != subcontroller)
					lremoveStatusUpdate.add(subcontrollerStatusUpdate);
			}
			m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremoveStatusUpdate);
		}
		List<M_ControllerRealtimeSubcontroller> lremoveRealtime = new ArrayList<M_ControllerRealtimeSubcontroller>();
		for(M_ControllerRealtimeSubcontroller subcontrollerRealtime: m_subcontroller.getDeviceRealtime().lsubcontroller) {
			if(subcontrollerRealtime.number != subcontroller)
				lremoveRealtime.add(subcontrollerRealtime);
		}
		m_subcontroller.getDeviceRealtime().lsubcontroller.removeAll(lremoveRealtime);
		
		return m_subcontroller;
	}

	/**
	 * Same filtering as getSubcontrollerOffline, then sets the online-only values on the copy. The
	 * off and flashing alarms come from the copy's remaining status entries. localControl follows
	 * the manual-control alarm of the group input, with the same rule as online.
	 */
	private M_Controller getSubcontrollerOnline(M_Controller controllerInput, M_Controller m_controllerSubcontroller) {
		int subcontroller = m_controllerSubcontroller.getDeviceInformation().subcontroller;
		M_Controller m_subcontroller = (M_Controller)Serialization.clone(controllerInput);
		m_subcontroller.realtime = (DeviceRealtime)Serialization.clone(controllerInput.getDeviceRealtime());
		m_subcontroller.getDeviceRealtime().identifier = m_controllerSubcontroller.getIdentifier();
		m_subcontroller.information = m_controllerSubcontroller.getDeviceInformation();
		List<M_SubcontrollerConfiguration> lremoveConfiguration = new ArrayList<M_SubcontrollerConfiguration>();
		for(M_SubcontrollerConfiguration subcontrollerConfiguration: m_subcontroller.getDeviceConfiguration().lsubcontroller) {
			if(subcontrollerConfiguration.number != subcontroller)
				lremoveConfiguration.add(subcontrollerConfiguration);
		}
		m_subcontroller.getDeviceConfiguration().lsubcontroller.removeAll(lremoveConfiguration);
		List<M_ControllerStatusSubcontroller> lremoveStatus = new ArrayList<M_ControllerStatusSubcontroller>();
		for(M_ControllerStatusSubcontroller subcontrollerStatus: m_subcontroller.getDeviceStatus().lsubcontroller) {
			if(subcontrollerStatus.number != subcontroller)
				lremoveStatus.add(subcontrollerStatus);
		}
		m_subcontroller.getDeviceStatus().lsubcontroller.removeAll(lremoveStatus);
		if(m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null) {
			List<M_ControllerStatusSubcontroller> lremoveStatusUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
			for(M_ControllerStatusSubcontroller subcontrollerStatusUpdate: m_subcontroller.getDeviceStatus().lsubcontrollerUpdate) {
				if(subcontrollerStatusUpdate.number != subcontroller)
					lremoveStatusUpdate.add(subcontrollerStatusUpdate);
			}
			m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremoveStatusUpdate);
		}
		List<M_ControllerRealtimeSubcontroller> lremoveRealtime = new ArrayList<M_ControllerRealtimeSubcontroller>();
		for(M_ControllerRealtimeSubcontroller subcontrollerRealtime: m_subcontroller.getDeviceRealtime().lsubcontroller) {
			if(subcontrollerRealtime.number != subcontroller)
				lremoveRealtime.add(subcontrollerRealtime);
		}
		m_subcontroller.getDeviceRealtime().lsubcontroller.removeAll(lremoveRealtime);
		
		
		// Computed after filtering, so a subcontroller in flashing mode does not raise the
		// flashing alarm on its sibling devices.
		boolean alarm_off = false;
		boolean alarm_flashing = false;
		for(M_ControllerStatusSubcontroller statusSubcontroller: m_subcontroller.getDeviceStatus().lsubcontroller) {
			if(statusSubcontroller.colorsMode == 0)
				alarm_off = true;
			if(statusSubcontroller.colorsMode == 1)
				alarm_flashing = true;
		}
		m_subcontroller.setAlarm("alarm_off", alarm_off);
		m_subcontroller.setAlarm("alarm_flashing", alarm_flashing);
		
		// The manual-control alarm is read from the group input, so it applies to every
		// subcontroller device alike.
		if(controllerInput.getAlarm("alarm_manual_control") > 0) {
			for(M_ControllerStatusSubcontroller statusSubcontroller: m_subcontroller.getDeviceStatus().lsubcontroller) {
				statusSubcontroller.localControl = 1;
			}
		}
		else if(controllerInput.getAlarm("alarm_manual_control") <= 0) {
			for(M_ControllerStatusSubcontroller statusSubcontroller: m_subcontroller.getDeviceStatus().lsubcontroller) {
				if(statusSubcontroller.userControlManual == 0)
					statusSubcontroller.localControl = 0;
			}
		}
		
		return m_subcontroller;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//
	// INTERFACE FUNCTIONS
	//
	/////////////////////////////////////////////////////////////////////////////////////
	
	public DeviceAction[] sendCommands(int subcontroller, InteropParameters parameters) throws SerializationException, Exception {
		// Each field of the command body counts as requested when it is not -1, or not null for
		// objects, and each requested field gets its own command and its own action. The order
		// matters: state changes are sent before the plan commands, and the plan commands read the
		// userControlPlan that results from this same body.
		List<DeviceAction> result = new ArrayList<DeviceAction>();
		
		M_ControllerCommands m_controllerCommands = (M_ControllerCommands)parameters.getBodyContentValue(M_ControllerCommands.class);
		Shared.println(name, this.controller.getIdentifier() + " - Commands:");
		// Every command body is logged in full before any of it is carried out.
		Shared.println(name, Serialization.toPrettyString(m_controllerCommands));

		// Only sets the persistent forceCentralized flag. run acts on it during its next pass.
		if(m_controllerCommands.centralized != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.centralized = m_controllerCommands.centralized;
			result.add(this.centralized(subcontroller, parameters, command));
		}
		
		if(m_controllerCommands.specialDemandSelection != null) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.specialDemandSelection = m_controllerCommands.specialDemandSelection;
			result.add(this.selectSpecialDemandSubcontroller(subcontroller, parameters, command));
		}
		if(m_controllerCommands.specialDemandCancel != null) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.specialDemandCancel = m_controllerCommands.specialDemandCancel;
			result.add(this.cancelSpecialDemandSubcontroller(subcontroller, parameters, command));
		}

		// Colors mode, operation mode, manual control, SPTP operation mode and emergency travel
		// together in one setState message. planSelection -1 tells setStateSubcontroller to keep
		// the current selection.
		if(m_controllerCommands.colorsMode != -1 || m_controllerCommands.operationMode != -1 || m_controllerCommands.userControlManual != -1 || (m_controllerCommands.sptp != null && m_controllerCommands.sptp.operationMode != null) || m_controllerCommands.emergency != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.colorsMode = m_controllerCommands.colorsMode;
			command.operationMode = m_controllerCommands.operationMode;
			command.userControlManual = m_controllerCommands.userControlManual;
			command.emergency = m_controllerCommands.emergency;
			if(m_controllerCommands.sptp != null && m_controllerCommands.sptp.operationMode != null) {
				command.sptp = new M_ControllerCommands_SPTP();
				command.sptp.operationMode = new M_ControllerCommands_SPTP_OperationMode();
				command.sptp.operationMode.mode = m_controllerCommands.sptp.operationMode.mode;
			}
			
			int planSelection = -1;
			int coordinationMode = 2;
			int centralizedMode = 1;
			int controlComputerDirectGroups = 0;
			int adaptative = 0;
			int adaptativeDetectors =0;
			result.addAll(this.setStateSubcontroller(subcontroller, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, command));
		}
		
		// Starts from the subcontroller's current userControlPlan. A userControlPlan field in this
		// body overrides it, so later steps see the new value. For example, a body with
		// userControlPlan = 1 and localPlan = 4, sent while the status says 0, still sends plan 4.
		int userControlPlan = controller.getDeviceStatus().getStatusSubcontroller(subcontroller).userControlPlan;
		
		if(m_controllerCommands.userControlPlan != -1) {
			userControlPlan = m_controllerCommands.userControlPlan;
			M_ControllerCommands command = new M_ControllerCommands();
			command.userControlPlan = m_controllerCommands.userControlPlan;
			result.add(this.setUserControlPlan(subcontroller, parameters, command));
		}
		// With user plan control active, the recordable plan is sent and then selected. Otherwise
		// it is only stored in the controller.
		if(m_controllerCommands.recordablePlan != null && userControlPlan == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.recordablePlan = m_controllerCommands.recordablePlan;
			result.add(this.setRecordablePlanSubcontroller(subcontroller, parameters, command));
		}
		if(m_controllerCommands.recordablePlan != null && userControlPlan != 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.recordablePlan = m_controllerCommands.recordablePlan;
			result.add(this.saveRecordablePlanSubcontroller(subcontroller, parameters, command));
		}
		// A local plan is selected only under user plan control. Without it, the field is dropped
		// with no action.
		if(m_controllerCommands.localPlan != -1 && userControlPlan == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.localPlan = m_controllerCommands.localPlan;
			result.add(this.setLocalPlanSubcontroller(subcontroller, parameters, command));
		}
		
		if(m_controllerCommands.forceCycle != null && userControlPlan == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.forceCycle = m_controllerCommands.forceCycle;
			result.add(this.createForceCycleRecordablePlan(subcontroller, command, parameters));
			// createForceCycleRecordablePlan leaves command.recordablePlan null after any failure,
			// so only a successfully built plan is sent.
			if(command.recordablePlan != null)
				result.add(this.setRecordablePlanSubcontroller(subcontroller, parameters, command));
		}
			
		// Only the exact value 1 triggers a time update, unlike the -1 test used for other fields.
		if(m_controllerCommands.updateTime == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.updateTime = m_controllerCommands.updateTime;
			result.add(this.updateTime(parameters, command));
		}
		// Only records the one-shot forceRealtime, which cloneController applies.
		if(m_controllerCommands.realtime != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.realtime = m_controllerCommands.realtime;
			result.add(this.setRealtime(parameters, command));
		}

		if(m_controllerCommands.clearAlarms == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.clearAlarms = m_controllerCommands.clearAlarms;
			result.add(this.clearAlarms(parameters, command));
		}
		if(m_controllerCommands.shiftPhase == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.shiftPhase = m_controllerCommands.shiftPhase;
			result.add(this.shiftPhase(parameters, command));
		}
		
		// SPTP configuration and demand requests are only stored in fields here. Nothing is sent
		// to the controller by these two actions.
		if(m_controllerCommands.sptp != null && m_controllerCommands.sptp.configuration != null) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.sptp = new M_ControllerCommands_SPTP();
			command.sptp.configuration = m_controllerCommands.sptp.configuration;
			result.add(this.sendSPTPConfiguration(subcontroller, parameters, command));
		}
		if(m_controllerCommands.sptp != null && m_controllerCommands.sptp.demands != null) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.sptp = new M_ControllerCommands_SPTP();
			command.sptp.demands = m_controllerCommands.sptp.demands;
			result.add(this.getBusDemandsController(subcontroller, parameters, command));
		}
		
		
		// One entry per action created. setStateSubcontroller may add several actions, one per
		// requested state field.
		return result.toArray(new DeviceAction[result.size()]);
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// CONTROLLER MODE ACTION
	//  
	///////////////////////////////////////////////////////////////////////
	
	public DeviceAction centralized(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		// Validates the subcontroller, then sets forceCentralized: 1 resumes the connection and 0
		// stops it on run's next pass. Any other value leaves the flag unchanged but still reports
		// success.
		String language = (String)parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(this.controller, parameters, command);
		action.actionName = command.getActionName();
		try {
			// An unknown subcontroller turns into a result-2 action carrying the message.
			M_SubcontrollerConfiguration subcontrollerConfiguration = this.controller.getDeviceConfiguration().getSubcontroller(subcontroller);
			if(subcontrollerConfiguration == null)
				throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
			
			if(command.centralized == 1) {
				Shared.println(name, "CENTRALIZED!!!!!!");
				this.forceCentralized = 1;
			}
			else if(command.centralized == 0) {
				Shared.println(name, "NOT CENTRALIZED!!!!!!");
				this.forceCentralized = 0;
			}

			// Result code 1 is success and 2 is failure with a message. Every path adds the action
			// to the model before returning it.
			DeviceActionResult actionResult = new DeviceActionResult((byte)1);
			action.setResult(actionResult);
			Shared.model.addAction(action);
			return action;
		}
		catch(Exception exception) {
			Shared.printstack(name, exception);
			DeviceActionResult actionResult = new DeviceActionResult((byte)2, exception.getMessage());
			action.setResult(actionResult);
			Shared.model.addAction(action);
			return action;
		}
	}
	
	
	/**
	 * Activate sending of SPTP configuration tables
	 * @param subcontroller Subcontroller index
	 * @param parameters List of parameters
	 * @param command Command to activate sending of SPTP configuration tables
	 * @throws SerializationException
	 */
	public DeviceAction sendSPTPConfiguration(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException
	{		
		// Parses the configuration text from the command into commandsConfiguration and logs it.
		// No message goes to the controller here. sendSPTPConfigurationToController clears the
		// field after a successful write.
		String language = (String)parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller, parameters, command);
		action.actionName = command.getActionName();
		try
		{
			M_SubcontrollerConfiguration subcontrollerConfiguration = controller.getDeviceConfiguration().getSubcontroller(subcontroller);
			if(subcontrollerConfiguration==null)
				throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
			
			Shared.println(name, command.sptp.configuration);
			// If parsing throws, the assignment does not happen, so any earlier configuration
			// stays in the field and the action reports failure.
			commandsConfiguration = (M_SPTP_Configuration)Serialization.deserialize(M_SPTP_Configuration.class, command.sptp.configuration);
			
			String resource = Serialization.toPrettyString(commandsConfiguration);
			Shared.traceInformation(name, "Activate sending of SPTP configuration tables",resource);
			
			DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
			action.setResult(actionResult);
			Shared.model.addAction(action);
			return action;
		}
		catch(Exception exception)
		{
			Shared.traceError(name, "Activate sending of SPTP configuration tables",exception);
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			Shared.model.addAction(action);
			return action;
		}
	}
	
	
	/**
	 * Start getting bus demands by controller
	 * @param subcontroller Subcontroller index
	 * @param parameters List of parameters
	 * @param command Command to Start getting bus demands by controller
	 * @throws SerializationException
	 */
	public DeviceAction getBusDemandsController(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException
	{		
		// Stores the requested demand period in commandsDemands and logs it.
		// getBusDemandsControllerReal performs the query later and clears the field on success.
		String language = (String)parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller, parameters, command);
		action.actionName = command.getActionName();
		try
		{
			SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			M_SubcontrollerConfiguration subcontrollerConfiguration = controller.getDeviceConfiguration().getSubcontroller(subcontroller);
			if(subcontrollerConfiguration==null)
				throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
			
			String resource = Serialization.toPrettyString(command.sptp.demands);
			Shared.traceInformation(name, "Activate the request for bus demands",resource);
			
			commandsDemands =  command.sptp.demands;
			
			DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
			action.setResult(actionResult);
			Shared.model.addAction(action);
			return action;
		}
		catch(Exception exception)
		{
			Shared.traceError(name, "Activate the request for bus demands",exception);
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			Shared.model.addAction(action);
			return action;
		}
	}
	
	
	/**
	 * Queries the controller for the bus demands between commandsDemands.starttime and endtime,
	 * and hands the reply to the analyser. On success commandsDemands is cleared. On any failure,
	 * including a null commandsDemands, the error is logged and the field keeps its value, so a
	 * later call asks again.
	 */
	public void getBusDemandsControllerReal(int subcontroller) throws SerializationException
	{		
		try
		{
			SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			M_SubcontrollerConfiguration subcontrollerConfiguration = controller.getDeviceConfiguration().getSubcontroller(subcontroller);
			if(subcontrollerConfiguration==null)
				throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
			// The start and end times are epoch milliseconds, converted to calendars for the
			// message builder and the log.
			Calendar calendarStart = Calendar.getInstance();
			calendarStart.setTimeInMillis(commandsDemands.starttime);
			Calendar calendarEnd = Calendar.getInstance();
			calendarEnd.setTimeInMillis(commandsDemands.endtime);
			String resource = "From: "+sdfh.format(calendarStart.getTimeInMillis())+", To: "+sdfh.format(calendarEnd.getTimeInMillis());
			Shared.traceInformation(name, "Asking for bus demands",resource);
			M_Message command = M_ProtocolConstructor.getBusDetectionsPeriod(subcontroller, calendarStart, calendarEnd, hasCRC);
			M_Request request = new M_Request();
			request.controller = this;
			request.request =command;
			
			// Test mode: nothing goes to the controller. The request and a generated reply are
			// logged as hex, and the generated reply is analysed like a real one.
			if(ColorsServer.TEST_SPTP)
			{
				String s = "Get Bus detections >> ";
				byte buffer[] = command.toByteArray();
				for (int i = 0; i < buffer.length; i++)
				{
					// Each byte is printed as two upper-case hex digits after a space, so bytes 2
					// and 60 give " 02 3C".
					s = s  + String.format(" %02X", buffer[i]);
				}
				Shared.traceInformation(name, s);
				
				request.response = generateExampleResponse(subcontroller, calendarStart, calendarEnd, hasCRC);
				s = "Get Bus detections << ";
				buffer = request.response.toByteArray();
				for (int i = 0; i < buffer.length; i++)
				{
					s = s  + String.format(" %02X", buffer[i]);
				}
				Shared.println(name,s);
			}
			else
			{
				// The request is queued on the shared connection, and this thread blocks up to the
				// device timeout for the reply.
				getControllerConnection().addM_Request(request);
				request.waitResponse(controller.getDeviceInformation().timeout);
			}
			Shared.traceInformation(name, "Received response for bus demands",resource);
			M_ProtocolAnalyser.analyseGetBusDemandsResponse(controller.getIdentifier(), request.response, subcontroller);
			Shared.traceInformation(name, "Analysed correctly response for bus demands",resource);
			// The request is cleared only after the analysis succeeds.
			commandsDemands = null;
		}
		catch(Exception exception)
		{
			Shared.printstack(name, exception);
			Shared.traceError(name, "Get Bus demands from controller",exception);
		}
	}
	
	/**
	 * Writes the SPTP tables through an M_ControllerComunicator, using this device's
	 * configurationCode and controllerNumber. commandsConfiguration is cleared only when the write
	 * succeeds. A failure is logged and leaves the field set.
	 */
	public void sendSPTPConfigurationToController(int subcontroller, M_SPTP_Configuration configuration) throws SerializationException
	{		
		try
		{
			String resource = Serialization.toPrettyString(configuration);
			Shared.traceInformation(name, "Sending SPTP configuration",resource);
			M_ControllerComunicator comunicator = new M_ControllerComunicator(controller, this);
			comunicator.writeSPTPTables(subcontroller, controller.getDeviceInformation().configurationCode,controller.getDeviceInformation().controllerNumber,configuration);
			Shared.traceInformation(name, "Sent SPTP configuration",resource);
			commandsConfiguration = null;
		}
		catch(Exception exception)
		{
			Shared.traceError(name, "Sending SPTP configuration tables to Controller",exception);
		}
	}
	
	/**
	 * Get the stored bus demands activated between the requested dates
	 * @param parameters List of parameters (from, to, offset, limit)
	 * @param result Result that receives the total count and the demands
	 * @throws SerializationException
	 */
	public void getBusDemands(InteropParameters parameters, M_SPTP_Demand_Result result) throws SerializationException
	{
		// Fills result from the SPTP_DEMANDS table of the first historical persistence. It runs
		// two queries on the same activation range: one for the total count and one for the
		// requested page.
		PreparedStatement statement = null;
        ResultSet resultSet = null;
		try
		{
			SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// Defaults: from the epoch to now, with no offset and no limit. Each bound applies
			// only when its parameter is present.
			long from = 0;
			long to = System.currentTimeMillis();
			int offset = -1;
			int limit = -1;
			if(parameters.hasParameter("from"))
				from = art.servers.controller.ListenerImplementation.getTimestamp((String)parameters.getParameterValue("from"));
			if(parameters.hasParameter("to"))
				to = art.servers.controller.ListenerImplementation.getTimestamp((String)parameters.getParameterValue("to"));
			if(parameters.hasParameter("offset"))
				offset = Integer.parseInt((String)parameters.getParameterValue("offset"));
			if(parameters.hasParameter("limit"))
				limit = Integer.parseInt((String)parameters.getParameterValue("limit"));
				
			String resource = "From: "+sdfh.format(from)+", To: "+sdfh.format(to)+", Offset: "+offset+", Limit: "+limit;
			Shared.traceInformation(name, "Getting bus demands",resource);
			
			// Only the first historical persistence is consulted.
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			
	        //Execute count query to know the results
	        try 
	        {
	            String query = "SELECT COUNT(*) FROM SPTP_DEMANDS WHERE activation>=? AND activation<=?";
	            statement = persistence.getPreparedStatement(query);
	            statement.setLong(1, from);
	            statement.setLong(2, to);
	            
	            Shared.traceInformation(name,"Getting bus demands - count query", statement.toString());
	            
	            resultSet = statement.executeQuery();
	            if(resultSet.next())
	            {
	                // The total covers the whole range and not the page, so a client can page
	                // through the demands.
	                result.total = resultSet.getInt(1) ;
	            }
	        }
	        finally
	        {
	            //Close resources
	            try{ resultSet.close(); }catch(Exception ex){};
	            // Each query closes its own result set and statement in its finally block. The
	            // outer finally closes the last pair again, and any error from that is ignored.
	            try{ statement.close(); }catch(Exception ex){};
	        }
	        
	        //Execute query
	        try 
	        {
	            String query = "SELECT value FROM SPTP_DEMANDS WHERE activation>=? AND activation<=?";
	            // Ordering by activation keeps pages consistent between calls. For example, offset
	            // "20" and limit "10" append " OFFSET 20 LIMIT 10". offset 0 is added, but limit 0
	            // is not.
	            query += " ORDER BY activation ASC";
	            if(offset >= 0) 
	                query += " OFFSET " + offset;
	            if(limit > 0)
	            	query += " LIMIT " + limit;
	            
	            statement = persistence.getPreparedStatement(query);
	            statement.setLong(1, from);
	            statement.setLong(2, to);
	
	            Shared.traceInformation(name,"Getting bus demands - results query", statement.toString());
	
	            resultSet = statement.executeQuery();
	            // Each row holds a serialized demand. A row that fails to deserialize aborts the
	            // whole call.
	            while(resultSet.next())
	            {
	                // Get value
	                String value = resultSet.getString(1);
	                // Deserialize value
	                M_SPTP_Demand demand = (M_SPTP_Demand)Serialization.deserialize(M_SPTP_Demand.class, value);
	                
	                result.demands.add(demand);
	            }
	        }
	        finally
	        {
	            //Close resources
	            try{ resultSet.close(); }catch(Exception ex){};
	            try{ statement.close(); }catch(Exception ex){};
	        }
		}
		catch(Exception exception)
		{
			Shared.traceError(name, "Get bus demands", exception);
			// Every failure reaches the caller as a SerializationException wrapping the cause.
			throw new SerializationException(Shared.getMessage("Error getting bus demands"), exception);
		}
		finally 
	    {
	        //Close resources
	        try{ resultSet.close(); }catch(Exception ex){};
	        try{ statement.close(); }catch(Exception ex){};
	    }
	}
	
	/**
	 * Stores each demand from the body in the historical database, in array order. The first
	 * failure stops the loop, and demands stored before it remain.
	 */
	public void addBusDemands(InteropParameters parameters) throws SerializationException
	{
		try
		{
			M_SPTP_Demand[] demands = parameters.getBodyContentValue(M_SPTP_Demand[].class);
			
			for(M_SPTP_Demand demand : demands)
			{
				Shared.controllerDatabase.historical_addObject(demand);
			}
			
		}
		catch(Exception exception)
		{
			Shared.traceError(name, "Get bus demands", exception);
			throw new SerializationException(Shared.getMessage("Error getting bus demands"), exception);
		}
	}
	
	/**
	 * Merges the locally queued desired states into the clone's lsubcontrollerUpdate and leaves at
	 * most one entry per subcontroller number. Each entry is completed from the real status, and
	 * the result is stored. Any exception abandons the merge silently. If it happens before the
	 * local list is cleared, those entries stay queued for the next call.
	 */
	public void checkNewUpdateCommands(M_Controller controllerclone)
	{
		try
		{
			List<M_ControllerStatusSubcontroller> lremove = new ArrayList<M_ControllerStatusSubcontroller>();			
			// For each local entry, the first clone entry with the same number is merged with
			// updateStatusSubcontroller: local non -1 fields overwrite it, and remaining -1 fields
			// are filled from the real status. Later clone entries with that number are marked for
			// removal.
			for(M_ControllerStatusSubcontroller statusSubcontroller : lsubcontrollerUpdate)
			{
				boolean found = false;
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate!=null)
				{
					for(M_ControllerStatusSubcontroller statusSubcontrollerUpdate : controllerclone.getDeviceStatus().lsubcontrollerUpdate)
					{
						if(statusSubcontrollerUpdate.number==statusSubcontroller.number)
						{
							if(found)
							{
								lremove.add(statusSubcontrollerUpdate);
							}
							else
							{
								found = true;
								M_ControllerStatusSubcontroller currentStatusSubcontroller = controllerclone.getDeviceStatus().getStatusSubcontroller(statusSubcontroller.number);
								updateStatusSubcontroller(currentStatusSubcontroller, statusSubcontrollerUpdate, statusSubcontroller);
							}
						}
					}
				}
				// No clone entry for that subcontroller yet, so the local entry itself is added,
				// creating the list if needed.
				if(found==false)
				{
					if(controllerclone.getDeviceStatus().lsubcontrollerUpdate==null)
					{
						controllerclone.getDeviceStatus().lsubcontrollerUpdate= new ArrayList<M_ControllerStatusSubcontroller>();
					}
					controllerclone.getDeviceStatus().lsubcontrollerUpdate.add(statusSubcontroller);
				}
			}
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate!=null)
			{
				controllerclone.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremove);
			}
			
			// The local queue is emptied once its entries have been handed to the clone.
			lsubcontrollerUpdate.clear();
			lremove.clear();
			// Second pass over the clone's list: keeps the first entry per subcontroller number
			// and drops the rest. For example, entries numbered 1, 2, 1 leave 1 and 2.
			HashMap<Integer, Integer> hsubcontrollers = new HashMap<Integer, Integer>();
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate!=null)
			{
				for(M_ControllerStatusSubcontroller statusSubcontrollerUpdate : controllerclone.getDeviceStatus().lsubcontrollerUpdate)
				{
					if(hsubcontrollers.containsKey(statusSubcontrollerUpdate.number))
					{
						lremove.add(statusSubcontrollerUpdate);
					}
					else
					{
						hsubcontrollers.put(statusSubcontrollerUpdate.number, statusSubcontrollerUpdate.number);
					}
				}
				controllerclone.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremove);
				// An empty list is stored as null. Otherwise every survivor is completed again
				// from the real status, with nothing from a local entry.
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size()==0)
				{
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
				}
				else
				{
					for(M_ControllerStatusSubcontroller statusSubcontrollerUpdate : controllerclone.getDeviceStatus().lsubcontrollerUpdate)
					{
						M_ControllerStatusSubcontroller currentStatusSubcontroller = controllerclone.getDeviceStatus().getStatusSubcontroller(statusSubcontrollerUpdate.number);
						updateStatusSubcontroller(currentStatusSubcontroller, statusSubcontrollerUpdate, null);
					}
				}
			}
			// With subcontroller devices, the clone only becomes controller here. The per-device
			// models are updated elsewhere, for example in online.
			if(lcontroller.size()==0)
			{			
				Shared.model.updateDevice(controller, controllerclone);
			}
			else if(lcontroller.size()>0)
			{
				controller = controllerclone;
			}
		}
		catch(Exception exception)
		{
		}
	}
	
	/**
	 * Compares, for each configured subcontroller numbered 1 to n, the desired state in
	 * lsubcontrollerUpdate with the reported status, and resends whatever differs. Each
	 * subcontroller has its own try, so a missing entry, such as a null update, only skips that
	 * subcontroller. The update entry is removed only when nothing differed, so differences are
	 * resent on each call until the controller reports the desired state.
	 */
	public void checkUpdateStatus(M_Controller controllerclone)
	{
		try
		{
			for(int i=1; i<=controllerclone.getDeviceConfiguration().lsubcontroller.size(); i++)
			{
				try
				{
					boolean remove = true;
					M_ControllerStatusSubcontroller currentStatusSubcontroller = controllerclone.getDeviceStatus().getStatusSubcontroller(i);
					M_ControllerStatusSubcontroller statusSubcontrollerUpdate =  controllerclone.getDeviceStatus().getStatusSubcontrollerUpdate(i);
					
					
					// Recordable plans are compared field by field through Serialization.equals. A
					// difference rebuilds the plan from the configuration and routes it through
					// sendCommands, which either sends and selects it or only stores it, depending
					// on userControlPlan.
					if(statusSubcontrollerUpdate.recordablePlan!=null && currentStatusSubcontroller.recordablePlan!=null)
					{
						if(!Serialization.equals(statusSubcontrollerUpdate.recordablePlan, currentStatusSubcontroller.recordablePlan))
						{
							remove = false;
							M_ControllerCommands command = new M_ControllerCommands();
							command.recordablePlan = new ALUVISA_Plan();
							command.recordablePlan.initialise(controllerclone.getDeviceConfiguration().getSubcontroller(currentStatusSubcontroller.number), statusSubcontrollerUpdate.recordablePlan);
							InteropParameters parameters = new InteropParameters();
							parameters.addParameter("language", "en-GB");
							parameters.addParameter("username","system");
							parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
							parameters.addBodycontent(command);
							sendCommands(currentStatusSubcontroller.number, parameters);
						}
					}
					else if(statusSubcontrollerUpdate.recordablePlan!=null && currentStatusSubcontroller.recordablePlan==null)
					{
						remove = false;
						M_ControllerCommands command = new M_ControllerCommands();
						command.recordablePlan = new ALUVISA_Plan();
						command.recordablePlan.initialise(controllerclone.getDeviceConfiguration().getSubcontroller(currentStatusSubcontroller.number), statusSubcontrollerUpdate.recordablePlan);
						InteropParameters parameters = new InteropParameters();
						parameters.addParameter("language", "en-GB");
						parameters.addParameter("username","system");
						parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
						parameters.addBodycontent(command);
						sendCommands(currentStatusSubcontroller.number, parameters);
					}
					
					// Any differing state field triggers a full setState carrying every desired
					// value. The -1 ones fall back to current status inside setStateSubcontroller.
					if(stateSubcontrollerDifferent(currentStatusSubcontroller, statusSubcontrollerUpdate))
					{
						remove = false;
						M_ControllerCommands command = new M_ControllerCommands();
						int activation = 0;
						int adaptativeDetectors = statusSubcontrollerUpdate.adaptativeDetectors;
						int centralizedMode = statusSubcontrollerUpdate.centralizedMode;
						command.colorsMode = statusSubcontrollerUpdate.colorsMode;
						int controlComputerDirectGroups = statusSubcontrollerUpdate.controlComputerDirectGroups;
						int coordinationMode = statusSubcontrollerUpdate.coordinationMode;
						command.emergency = statusSubcontrollerUpdate.emergency;
						command.userControlManual = statusSubcontrollerUpdate.userControlManual;
						command.operationMode = statusSubcontrollerUpdate.operationMode;
						int planSelection = statusSubcontrollerUpdate.planSelection;
						InteropParameters parameters = new InteropParameters();
						parameters.addParameter("language", "en-GB");
						parameters.addParameter("username","system");
						parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
						parameters.addBodycontent(command);
						setStateSubcontroller(statusSubcontrollerUpdate.number, activation, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, command);
					}
					// Plans are compared only when neither side has planSelection 0. For example,
					// desired plan 5, current plan 3 and both selections at 3 send local plan 5,
					// while desired plan 0 selects the recordable plan through
					// setPlanSubcontroller.
					if((statusSubcontrollerUpdate.plan!=currentStatusSubcontroller.plan  && currentStatusSubcontroller.planSelection!=0 && statusSubcontrollerUpdate.planSelection!=0) )
					{
						remove = false;
						if(statusSubcontrollerUpdate.plan==0)
						{
							M_ControllerCommands command = new M_ControllerCommands();
							InteropParameters parameters = new InteropParameters();
							parameters.addParameter("language", "en-GB");
							parameters.addParameter("username","system");
							parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
							parameters.addBodycontent(command);
							setPlanSubcontroller(currentStatusSubcontroller.number, parameters, command);
						}
						else if(statusSubcontrollerUpdate.plan>0)
						{
							M_ControllerCommands command = new M_ControllerCommands();
							command.localPlan = statusSubcontrollerUpdate.plan;
							InteropParameters parameters = new InteropParameters();
							parameters.addParameter("language", "en-GB");
							parameters.addParameter("username","system");
							parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
							parameters.addBodycontent(command);
							setLocalPlanSubcontroller(currentStatusSubcontroller.number, parameters, command);
						}
					}
					// Only an entry already in sync is dropped, which stops further resends for
					// that subcontroller.
					if(remove)
					{
						if(controllerclone.getDeviceStatus().lsubcontrollerUpdate!=null)
						{
							controllerclone.getDeviceStatus().lsubcontrollerUpdate.remove(statusSubcontrollerUpdate);
						}
					}
					
				}
				catch(Exception exception)
				{
				}
			}
		}
		catch(Exception exception)
		{		
		}
	}
	
	/* set plan */
	
	private DeviceAction createForceCycleRecordablePlan (int number, M_ControllerCommands command,InteropParameters parameters) {
		// the recordable plan is built from the current plan of the subcontroller, then its cycle and splits are forced
		
		DeviceAction result = null;
		// Every failure gives a result-2 action added to the model and leaves
		// command.recordablePlan null, the signal sendCommands checks before sending. On success
		// the action is returned to the caller without being added to the model.
		String language = (String) parameters.getParameterValue("language");
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		try {
			
			M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			M_SubcontrollerConfiguration configurationSubcontroller = controller.getDeviceConfiguration().getSubcontroller(number);
			
			// Starts from the plan the subcontroller is currently running, so the cycle and splits
			// are forced on that plan.
			command.recordablePlan = configurationSubcontroller.getAluvisaPlan(statusSubcontroller.plan);
			
			// The forced cycle must be for the same structure as the running plan. Otherwise the
			// request is refused.
			if (command.recordablePlan.structure != command.forceCycle.structure){
				command.recordablePlan = null;
				DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Structure not valid"));
				result.setResult(actionresult);	
				Shared.model.addAction(result);
				return result;
			}
			
			// based on the command recreate the recordablePlan
			if (!command.recordablePlan.changeCycle(command.forceCycle.cycle)){
				command.recordablePlan = null;
				DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Error forcing cycle time"));
				result.setResult(actionresult);	
				Shared.model.addAction(result);
				return result;
			}
			
			// Split percentages arrive as a list of numbers and are passed as floats, in list
			// order.
			float[] filteredList = new float[command.forceCycle.lphases.size()];
			for (int i=0; i<filteredList.length;i++)
				filteredList[i] = (float) command.forceCycle.lphases.get(i).doubleValue();
			
			if (!command.recordablePlan.changeSplitPercentages(filteredList)){
				command.recordablePlan = null;
				DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Error forcing split percentages"));
				result.setResult(actionresult);	
				Shared.model.addAction(result);
				return result;
			}
			
		} catch (ServerException se) {
			command.recordablePlan = null;
			DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se);
			result.setResult(actionresult);	
			Shared.model.addAction(result);
			return result;			
		} catch (Exception e){
			command.recordablePlan = null;
			DeviceActionResult actionresult = new DeviceActionResult((byte) 2,e);
			result.setResult(actionresult);	
			Shared.model.addAction(result);
			return result;
		}
		
		return result;
	}
	/**
	 * Validates the recordable plan against the subcontroller configuration, records it as the
	 * desired recordable plan, sends it, and then selects it with setPlanSubcontroller. Each
	 * validation failure returns a result-2 action before anything is sent.
	 */
	public DeviceAction setRecordablePlanSubcontroller(int number, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		
		DeviceAction result = null;
				
		String language = (String) parameters.getParameterValue("language");
		
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		 try {
			 
			 M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			 
			 ALUVISA_Plan aluvisaplan = command.recordablePlan;
			 
			 // verify if the definitions are correct
			 if (aluvisaplan.offset>256){
				 // An offset of up to 256 passes, and 257 is refused.
				 DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Offset value is not valid"));
				 result.setResult(actionresult);	
				 Shared.model.addAction(result);
				 return result;
			 }
			 
				M_ControllerConfiguration cc=controller.getDeviceConfiguration();
				M_SubcontrollerConfiguration sc=cc.getSubcontroller(number);
				
				// Thrown rather than returned, so it reaches the catch below and is logged with
				// its stack trace.
				if (sc == null) {
					throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
				}
				
				// verify the structure of the recordable plan exists -- if it doesn't return an error
				try {
					// getStructure throws when the structure number is not configured. That
					// exception's message becomes the action's error.
					sc.getStructure(aluvisaplan.structure);						
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);	
					Shared.model.addAction(result);
					return result;
				}
				
				// get the first link of the phases
				ALUVISA_Link aluvisalink = command.recordablePlan.lLink.get(0);
				
				// get the transitions tables
				M_Intergreen tit = sc.getIntergreenPositionsTime(aluvisalink);
				// The intergreen table comes from the plan's first link, and its number is what
				// goes into the message. A plan without links throws here and fails the action.
				M_IntergreensPositionTimes itt = sc.getIntergreensPositionTimes(tit);
				int nTransitionTables = itt.number;
				try {
					// Only checks that a transitions-to-times table with that number exists.
					sc.getIntergreenToTimeTable(nTransitionTables);
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);	
					Shared.model.addAction(result);
					return result;
				}
				
				// get the minimum and extension times tables
				M_MinimumExtension mex = sc.getMinimumExtension(command.recordablePlan);
				// The minimum and extension table chosen for the plan is reloaded by number, so
				// its minimum times can be checked below.
				int mexDefaultTable = mex.number;
				M_MinimumExtension mext = null; 
				try {
					mext = sc.getMinimumExtension(mexDefaultTable);
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);	
					Shared.model.addAction(result);
					return result;
				}
				
				// check phase times
				for (int i=0; i<aluvisaplan.lPhase.size();i++){
					// Each phase must last at most 120 and at least the table minimum at the same
					// index. For example, 8 against a minimum of 10 is refused, while exactly 120
					// passes. A plan with more phases than minimums throws and fails the action.
					int phase_time = aluvisaplan.lPhase.get(i).maximumTime;
					// verify if the value is higher than the maximum allowed
					if (phase_time>120){
						DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Phase duration is not valid"));
						result.setResult(actionresult);	
						Shared.model.addAction(result);
						return result;
					}
					// verify if the value is lower than the minimum defined in the table
					if (phase_time<mext.lMinimum.get(i)){
						DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Phase duration lower than minimum time defined"));
						result.setResult(actionresult);	
						Shared.model.addAction(result);
						return result;
					}
				}
				
				// update the status subcontroller with the recordable plan being sent to the intersection
				boolean found = false;
				// Records what is being sent, so later status merges and checkUpdateStatus can
				// compare it with what the controller reports. Plan number 0 marks it as the
				// recordable plan.
				for (M_ControllerStatusSubcontroller cstatus : lsubcontrollerUpdate){
					if (cstatus.number == number){
						found = true;
						if (cstatus.recordablePlan == null)
							cstatus.recordablePlan = new M_Plan();
						cstatus.recordablePlan.controlMode = aluvisaplan.controlMode;
						cstatus.recordablePlan.minimumAndExtensionTimesTable = mexDefaultTable;
						cstatus.recordablePlan.offset = aluvisaplan.offset;
						cstatus.recordablePlan.number = 0;
						cstatus.recordablePlan.structure = aluvisaplan.structure;
						cstatus.recordablePlan.transitionsToTimesTable = nTransitionTables;
						cstatus.recordablePlan.lPhaseTime.clear();
						for (ALUVISA_Phase phase : aluvisaplan.lPhase){
							// Only each phase's maximum time is kept, in phase order.
							cstatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
						}
					}				
				}
				if (!found){
					M_ControllerStatusSubcontroller cstatus = new M_ControllerStatusSubcontroller();
					cstatus.number = number;
					if (cstatus.recordablePlan == null)
						cstatus.recordablePlan = new M_Plan();
					cstatus.recordablePlan.controlMode = aluvisaplan.controlMode;
					cstatus.recordablePlan.minimumAndExtensionTimesTable = mexDefaultTable;
					cstatus.recordablePlan.offset = aluvisaplan.offset;
					cstatus.recordablePlan.number = 0;
					cstatus.recordablePlan.structure = aluvisaplan.structure;
					cstatus.recordablePlan.transitionsToTimesTable = nTransitionTables;
					cstatus.recordablePlan.lPhaseTime.clear();
					for (ALUVISA_Phase phase : aluvisaplan.lPhase){
						cstatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
					}
					lsubcontrollerUpdate.add(cstatus);				
				}
				
				// send this recordable plan
				M_Message smessage = M_ProtocolConstructor.setRecordablePlan(aluvisaplan, number, nTransitionTables, mexDefaultTable, hasCRC);
				getControllerConnection().send(smessage.toByteArray());
				
				// send the set plan command
				setPlanSubcontroller(number,parameters,command);
				
				// Success is reported whatever setPlanSubcontroller returned. Its own actions are
				// added to the model separately.
				result.setResult(new DeviceActionResult((byte) 1));
				Shared.model.addAction(result);
				return result;
		} catch (Exception e) {
			Shared.printstack(name, e);
			result.setResult(new DeviceActionResult((byte) 2,e.getMessage()));
            Shared.model.addAction(result);
            return result;			
		}
	}

	/**
	 * Same checks and same recording as setRecordablePlanSubcontroller, but the plan is only sent
	 * to the controller and not selected. sendCommands uses this when user plan control is off.
	 */
	public DeviceAction saveRecordablePlanSubcontroller(int number, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		DeviceAction result = null;		
		String language = (String) parameters.getParameterValue("language");		
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		 try {
			 M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			 ALUVISA_Plan aluvisaplan = command.recordablePlan;
			 if (aluvisaplan.offset>256){
				 DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Offset value is not valid"));
				 result.setResult(actionresult);
				 Shared.model.addAction(result);
				 return result;
			 }
				M_ControllerConfiguration cc=controller.getDeviceConfiguration();
				M_SubcontrollerConfiguration sc=cc.getSubcontroller(number);
				
				if (sc == null) {
					throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
				}
				
				try {
					sc.getStructure(aluvisaplan.structure);						
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);
					Shared.model.addAction(result);
					return result;
				}
				
				ALUVISA_Link aluvisalink = command.recordablePlan.lLink.get(0);
				
				M_Intergreen tit = sc.getIntergreenPositionsTime(aluvisalink);
				M_IntergreensPositionTimes itt = sc.getIntergreensPositionTimes(tit);
				int nTransitionTables = itt.number;
				try {
					sc.getIntergreenToTimeTable(nTransitionTables);
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);
					Shared.model.addAction(result);
					return result;
				}
				
				M_MinimumExtension mex = sc.getMinimumExtension(command.recordablePlan);
				int mexDefaultTable = mex.number;
				M_MinimumExtension mext = null; 
				try {
					mext = sc.getMinimumExtension(mexDefaultTable);
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);
					Shared.model.addAction(result);
					return result;
				}
				
				for (int i=0; i<aluvisaplan.lPhase.size();i++){
					int phase_time = aluvisaplan.lPhase.get(i).maximumTime;
					if (phase_time>120){
						DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Phase duration is not valid"));
						result.setResult(actionresult);
						Shared.model.addAction(result);
						return result;
					}
					if (phase_time<mext.lMinimum.get(i)){
						DeviceActionResult actionresult = new DeviceActionResult((byte) 2,Shared.getMessage("Phase duration lower than minimum time defined"));
						result.setResult(actionresult);
						Shared.model.addAction(result);
						return result;
					}
				}
				
				boolean found = false;
				for (M_ControllerStatusSubcontroller cstatus : lsubcontrollerUpdate){
					if (cstatus.number == number){
						found = true;
						cstatus.recordablePlan.controlMode = aluvisaplan.controlMode;
						cstatus.recordablePlan.minimumAndExtensionTimesTable = mexDefaultTable;
						cstatus.recordablePlan.offset = aluvisaplan.offset;
						cstatus.recordablePlan.number = 0;
						cstatus.recordablePlan.structure = aluvisaplan.structure;
						cstatus.recordablePlan.transitionsToTimesTable = nTransitionTables;
						cstatus.recordablePlan.lPhaseTime.clear();
						for (ALUVISA_Phase phase : aluvisaplan.lPhase){
							cstatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
						}
					}				
				}
				if (!found){
					M_ControllerStatusSubcontroller cstatus = new M_ControllerStatusSubcontroller();
					cstatus.number = number;
					cstatus.recordablePlan = new M_Plan();
					cstatus.recordablePlan.controlMode = aluvisaplan.controlMode;
					cstatus.recordablePlan.minimumAndExtensionTimesTable = mexDefaultTable;
					cstatus.recordablePlan.offset = aluvisaplan.offset;
					cstatus.recordablePlan.number = 0;
					cstatus.recordablePlan.structure = aluvisaplan.structure;
					cstatus.recordablePlan.transitionsToTimesTable = nTransitionTables;
					cstatus.recordablePlan.lPhaseTime.clear();
					for (ALUVISA_Phase phase : aluvisaplan.lPhase){
						cstatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
					}
					lsubcontrollerUpdate.add(cstatus);				
				}
				
				// Sent without a reply, and without the plan-selection step of the setting
				// variant.
				M_Message smessage = M_ProtocolConstructor.setRecordablePlan(aluvisaplan, number, nTransitionTables, mexDefaultTable, hasCRC);
				getControllerConnection().send(smessage.toByteArray());
				result.setResult(new DeviceActionResult((byte) 1));
				Shared.model.addAction(result);
				return result;
		} catch (Exception e) {
			Shared.printstack(name, e);
			result.setResult(new DeviceActionResult((byte) 2,e.getMessage()));
            Shared.model.addAction(result);
            return result;			
		}
	}
	
	/* special demand */
	
	public DeviceAction selectSpecialDemandSubcontroller(int number, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		// Checks that the subcontroller is configured, then sends the special-demand selection
		// from the command without waiting for a reply. Result 1 means the message was sent.
		DeviceAction result = null;		
		String language = (String) parameters.getParameterValue("language");
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		 try {
			 M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			 M_ControllerConfiguration cc = controller.getDeviceConfiguration();
				// select the subcontroller for this controller
				M_SubcontrollerConfiguration sc=cc.getSubcontroller(number);
				
				if (sc == null) {
					throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
				}
				
				M_ControllerCommandsSpecialDemand demand = command.specialDemandSelection;
				M_Message smessage = M_ProtocolConstructor.selectSpecialDemand(demand,number, hasCRC);
				getControllerConnection().send(smessage.toByteArray());
				
				result.setResult(new DeviceActionResult((byte) 1));					
				Shared.model.addAction(result);
				return result;
		} catch (Exception e) {
			Shared.printstack(name, e);
			result.setResult(new DeviceActionResult((byte) 2,e.getMessage()));
            Shared.model.addAction(result);
            return result;			
		}
	}
	/**
	 * Mirrors selectSpecialDemandSubcontroller, and reads the demand to cancel from the
	 * specialDemandCancel field.
	 */
	public DeviceAction cancelSpecialDemandSubcontroller(int number, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		DeviceAction result = null;		
		String language = (String) parameters.getParameterValue("language");
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		 try {
			 M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			 M_ControllerConfiguration cc = controller.getDeviceConfiguration();
				// select the subcontroller for this controller
				M_SubcontrollerConfiguration sc=cc.getSubcontroller(number);
				
				if (sc == null) {
					throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
				}
						
				M_ControllerCommandsSpecialDemand demand = command.specialDemandCancel;
				// Built from specialDemandCancel, and sent without a reply, the same as the
				// selection.
				M_Message smessage = M_ProtocolConstructor.cancelSpecialDemand(demand,number, hasCRC);
				getControllerConnection().send(smessage.toByteArray());
				
				result.setResult(new DeviceActionResult((byte) 1));
				Shared.model.addAction(result);
				return result;
		} catch (Exception e) {
			Shared.printstack(name, e);
			result.setResult(new DeviceActionResult((byte) 2,e.getMessage()));
            Shared.model.addAction(result);
            return result;			
		}
	}
		

	

	
	/**
	 * Validates the subcontroller and plan, records the plan in lsubcontrollerUpdate, then
	 * delegates to sendLocalPlanSubcontroller. That method records the plan again and adds its own
	 * actions to the model. The result of its last action, the plan sent, is this action's result.
	 */
	public  DeviceAction setLocalPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
	 	String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller ,  parameters,commands);		
	 	action.actionName = commands.getActionName();
	 	try{
	 		
	 		M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
	 		M_SubcontrollerConfiguration subcontrollerConfiguration = 	controllerConfiguration.getSubcontroller(subcontroller); 
	 		if(subcontrollerConfiguration == null){
	 			throw new ServerException(Shared.getMessage("Subcontroller does not exist"));	
	 		}
	 		
	 		
	 		//Chequeamos que exista el plan
			try{
				// getMPlan throws when the plan number is not configured for this subcontroller.
				// The full exception text is returned and nothing is sent.
				subcontrollerConfiguration.getMPlan(commands.localPlan);
			}catch (Exception e) {
				DeviceActionResult result= new DeviceActionResult((byte) 2, e.toString());
				action.setResult(result);
				Shared.model.addAction(action);
				return action;
			}
			
			
			
			boolean find = false;
			for(M_ControllerStatusSubcontroller scontroller : lsubcontrollerUpdate){
				if(scontroller.number == subcontroller){
					find = true;
					scontroller.plan = commands.localPlan;
				}
			}
			if(find == false){
				M_ControllerStatusSubcontroller scontroller = new M_ControllerStatusSubcontroller();
				scontroller.number = subcontroller;
				scontroller.plan = commands.localPlan;
				lsubcontrollerUpdate.add(scontroller);
			}

			//Seteamos el plan solicitado
			List<DeviceAction> lsent = sendLocalPlanSubcontroller(subcontroller , parameters, commands);
			// sendLocalPlanSubcontroller appends its own action on every path, so the list is
			// never empty and its last element is the plan-send action.
			DeviceActionResult result= lsent.get(lsent.size() - 1).result;
			action.setResult(result);
			Shared.model.addAction(action);
			return action;			
		}catch(Exception e){
			Shared.printstack(name,e);
			DeviceActionResult result= new DeviceActionResult((byte) 2, e.getMessage());
			action.setResult(result);
			Shared.model.addAction(action);
			return action;
	 	}
		
		
		
	} 
	
	
	public  DeviceAction setUserControlPlan(int subcontroller, InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
	 	// Records the one-shot userControlPlan for cloneController. Turning it off also sends a
	 	// state with planSelection 0. Result 1 is reported even if that state send failed, because
	 	// the actions of setStateSubcontroller go into the model separately.
	 	String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller ,  parameters,commands);		
	 	action.actionName = commands.getActionName();
	 	
	 	try{
	 		// Slot subcontroller - 1, so subcontroller 1 uses slot 0. A number outside the array
	 		// throws and fails the action.
	 		this.forcedUserControlPlan[(subcontroller-1)] = commands.userControlPlan;
			// planSelection 0 is also the value that makes checkUpdateStatus and
			// stateSubcontrollerDifferent ignore plan and coordination differences.
			if(commands.userControlPlan ==0){
				M_ControllerCommands command = new M_ControllerCommands();
				int planSelection = 0;
				int coordinationMode =2;
				int centralizedMode =1;
				int controlComputerDirectGroups =0;
				int adaptative = 0;
				int adaptativeDetectors = 0;			
				setStateSubcontroller(subcontroller , adaptative , adaptativeDetectors ,centralizedMode ,controlComputerDirectGroups ,coordinationMode ,planSelection,parameters, command) ;				
			}			
			DeviceActionResult result= new DeviceActionResult((byte) 1);
			action.setResult(result);
			Shared.model.addAction(action);
			return action;	
		}catch(Exception e){
			Shared.printstack(name,e);
			DeviceActionResult result= new DeviceActionResult((byte) 2, e.getMessage());
			action.setResult(result);
			Shared.model.addAction(action);
			return action;
	 	}		
	} 
	
	
	/**
	 * Selects the recordable plan, which is plan 0. It first sends a state with planSelection 3,
	 * then requires a configured subcontroller and a stored recordable plan, records plan 0 with
	 * planSelectionComputer 2 as desired, and sends setPlan(0). The state message has already gone
	 * out when a later check fails.
	 */
	public  List<DeviceAction> setPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
		List<DeviceAction> lresult = new ArrayList<DeviceAction>();
	 	String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller ,  parameters,commands);		
	 	action.actionName = commands.getActionName();
	 	try{
	 		M_ControllerCommands command = new M_ControllerCommands();
			// Fixed state values for plan selection. The -1 fields of the empty command keep the
			// current colors, operation, manual and emergency values.
			int planSelection = 3;
			int coordinationMode =2;
			int centralizedMode =1;
			int controlComputerDirectGroups =0;
			int adaptative = 0;
			int adaptativeDetectors =0;			
			List<DeviceAction> laction = setStateSubcontroller(subcontroller , adaptative , adaptativeDetectors ,centralizedMode ,controlComputerDirectGroups ,coordinationMode ,planSelection,parameters, command) ;
			lresult.addAll(laction);
			
			
			M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
	 		M_SubcontrollerConfiguration subcontrollerConfiguration = 	controllerConfiguration.getSubcontroller(subcontroller); 
	 		if(subcontrollerConfiguration == null){
	 			DeviceActionResult result= new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
				action.setResult(result);
				Shared.model.addAction(action);
				lresult.add(action);
	 			return lresult;
	 		}
			
			//Chequeamos que exista el plan recordable
			M_ControllerStatus status = controller.getDeviceStatus();
			M_ControllerStatusSubcontroller statusSubcontroller = status.getStatusSubcontroller(subcontroller);
			// The controller can only switch to the recordable plan once one has been stored in
			// the status, for example by setRecordablePlanSubcontroller.
			if(statusSubcontroller.recordablePlan == null){
				DeviceActionResult result= new DeviceActionResult((byte) 2, Shared.getMessage("Recordable plan does not exist"));
				action.setResult(result);
				Shared.model.addAction(action);
				lresult.add(action);
				return lresult;
			}
			
			
			
			boolean find = false;
			for(M_ControllerStatusSubcontroller scontroller : lsubcontrollerUpdate){
				if(scontroller.number == subcontroller){
					find = true;
					scontroller.plan = 0;
					scontroller.planSelectionComputer = 2;
					scontroller.number = subcontroller;
				}
			}
			if(find == false){
				M_ControllerStatusSubcontroller scontroller = new M_ControllerStatusSubcontroller();
				scontroller.number = subcontroller;
				scontroller.plan = 0;
				scontroller.planSelectionComputer = 2;
				scontroller.number = subcontroller;
				lsubcontrollerUpdate.add(scontroller);
			}
			
			
			//Seteamos el plan solicitado
			long startCycle = 0;
			// Plan 0 with startCycle 0, sent without waiting for a reply.
			M_Message message = M_ProtocolConstructor.setPlan(0, startCycle, subcontroller, hasCRC);
			getControllerConnection().send(message.toByteArray());
			
			// Updates the live status at once, so it shows computer plan selection before the next
			// poll confirms it.
			controller.getDeviceStatus().getStatusSubcontroller(subcontroller).planSelectionComputer = 2;
			DeviceActionResult result= new DeviceActionResult((byte) 1);
			action.setResult(result);
			Shared.model.addAction(action);
			lresult.add(action);
			return lresult;			
		}catch(Exception e){
			DeviceActionResult result= new DeviceActionResult((byte) 2, e.getMessage());
			action.setResult(result);
			Shared.model.addAction(action);
			lresult.add(action);
			return lresult;
	 	}
	} 
	
	/**
	 * Same sequence as setPlanSubcontroller, but it selects commands.localPlan and does not
	 * require a recordable plan.
	 */
	public  List<DeviceAction> sendLocalPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
		List<DeviceAction> lresult = new ArrayList<DeviceAction>();
	 	String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller ,  parameters,commands);		
	 	action.actionName = commands.getActionName();
	 	try{
	 		M_ControllerCommands command = new M_ControllerCommands();
			int planSelection = 3;
			int coordinationMode =2;
			int centralizedMode =1;
			int controlComputerDirectGroups =0;
			int adaptative = 0;
			int adaptativeDetectors =0;			
			List<DeviceAction> laction = setStateSubcontroller(subcontroller , adaptative , adaptativeDetectors ,centralizedMode ,controlComputerDirectGroups ,coordinationMode ,planSelection,parameters, command) ;
			lresult.addAll(laction);
			
			
			M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
	 		M_SubcontrollerConfiguration subcontrollerConfiguration = 	controllerConfiguration.getSubcontroller(subcontroller); 
	 		if(subcontrollerConfiguration == null){
	 			DeviceActionResult result= new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
				action.setResult(result);
				Shared.model.addAction(action);
				lresult.add(action);
	 			return lresult;
	 		}
			
		
			
			
			boolean find = false;
			for(M_ControllerStatusSubcontroller scontroller : lsubcontrollerUpdate){
				if(scontroller.number == subcontroller){
					find = true;
					scontroller.plan = commands.localPlan;
					scontroller.planSelectionComputer = 2;
					scontroller.number = subcontroller;
				}
			}
			if(find == false){
				M_ControllerStatusSubcontroller scontroller = new M_ControllerStatusSubcontroller();
				scontroller.number = subcontroller;
				scontroller.plan = commands.localPlan;
				scontroller.planSelectionComputer = 2;
				scontroller.number = subcontroller;
				lsubcontrollerUpdate.add(scontroller);
			}
			
			
			//Seteamos el plan solicitado
			long startCycle = 0;
			// Sent without waiting for a reply, like setPlan(0) above.
			M_Message message = M_ProtocolConstructor.setPlan(commands.localPlan, startCycle, subcontroller, hasCRC);
			getControllerConnection().send(message.toByteArray());
			
			controller.getDeviceStatus().getStatusSubcontroller(subcontroller).planSelectionComputer = 2;
			DeviceActionResult result= new DeviceActionResult((byte) 1);
			action.setResult(result);
			Shared.model.addAction(action);
			lresult.add(action);
			return lresult;			
		}catch(Exception e){
			DeviceActionResult result= new DeviceActionResult((byte) 2, e.getMessage());
			action.setResult(result);
			Shared.model.addAction(action);
			lresult.add(action);
			return lresult;
	 	}
	} 	

	
	public  DeviceAction updateTime(InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller , parameters, commands);		
	 	action.actionName = commands.getActionName();
	 	try{
			// The time sent is one second ahead of the server clock. Both messages are sent
			// without waiting for a reply, and the time message goes first.
			M_Message messageSetCurrentTime = M_ProtocolConstructor.setDateTime(0, System.currentTimeMillis() + 1000,hasCRC);
			getControllerConnection().send(messageSetCurrentTime.toByteArray());
			M_Message messageHTR = M_ProtocolConstructor.HTR();
			getControllerConnection().send(messageHTR .toByteArray());
			
		    DeviceActionResult result= new DeviceActionResult((byte) 1);
			action.setResult(result);
			Shared.model.addAction(action);
			return action;
		}catch(Exception e){
			DeviceActionResult result= new DeviceActionResult((byte) 2,e.getMessage());
			action.setResult(result);
			Shared.model.addAction(action);
			return action;
	 	}
	}
		
	
	/**
	 * Only sets the one-shot forceRealtime. Values other than 0 or 1 change nothing but are still
	 * reported as success.
	 */
	public  DeviceAction setRealtime(InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller , parameters, commands);		
	 	action.actionName = commands.getActionName();
	 	try{
	 		if(commands.realtime ==1){
	 			forceRealtime = 1;
	 		}else if(commands.realtime ==0){
	 			forceRealtime = 0;
	 		}
		    DeviceActionResult result= new DeviceActionResult((byte) 1);
			action.setResult(result);
			Shared.model.addAction(action);
			return action;
		}catch(Exception e){
			DeviceActionResult result= new DeviceActionResult((byte) 2,e.getMessage());
			action.setResult(result);
			Shared.model.addAction(action);
			return action;
	 	}		
	}

    /**
     * Builds and sends one setState message that combines the requested state fields with the
     * current subcontroller status, and returns one action per field requested in command. Checks
     * run in order: subcontroller exists, colorsMode in 0..2, operationMode in 0..2. A failing
     * check gives the failing field result 2, other requested fields result 3, and sends nothing.
     * Other out-of-range values are quietly reset to defaults. The final values are recorded in
     * lsubcontrollerUpdate.
     */
    public List<DeviceAction> setStateSubcontroller(
            int subcontroller,
            int adaptative,
            int adaptativeDetectors,
            int centralizedMode,
            int controlComputerDirectGroups,
            int coordinationMode,
            int planSelectionReceived,
            InteropParameters parameters,
            M_ControllerCommands command) throws SerializationException {
        String language=(String)parameters.getParameterValue("language");

        List<DeviceAction> laction=new ArrayList<DeviceAction>();

        try {

        DeviceActionResult actionResult;
        DeviceAction action;
        M_ControllerCommands specificCommand;

        // Local copies take the fallbacks, while the actions below report the values originally
        // requested in command.
        int colorsMode = command.colorsMode;
        int operationMode = command.operationMode;
        int userControlManual = command.userControlManual;
        int emergency = command.emergency;

        int sptpOperationMode = -1;
        if (command.sptp != null && command.sptp.operationMode != null)
            sptpOperationMode = command.sptp.operationMode.mode;

        M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
        M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);
        // With no such subcontroller, each requested field gets its own failure action and nothing
        // is sent.
        if (subcontrollerConfiguration == null) {
            if (command.colorsMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.colorsMode = command.colorsMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.operationMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.operationMode = command.operationMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return (laction);
        }

        M_ControllerStatusSubcontroller subcontrollerStatus = controller.getDeviceStatus().getStatusSubcontroller(subcontroller);

        // A value of -1 means "not requested": the current subcontroller status is kept
        boolean allNothing = true;
        if (colorsMode == -1) colorsMode = subcontrollerStatus.colorsMode;
        else allNothing = false;
        if (userControlManual == -1) userControlManual = subcontrollerStatus.userControlManual;
        else allNothing = false;
        if (operationMode == -1) operationMode = subcontrollerStatus.operationMode;
        else allNothing = false;
        if (emergency == -1) emergency = subcontrollerStatus.emergency;
        else allNothing = false;
        if (sptpOperationMode == -1) sptpOperationMode = subcontrollerStatus.sptpOperation;
        else allNothing = false;

        // A negative planSelection falls back to the current one, and to 3 when that is also
        // negative. For example, -1 with status 2 gives 2, -1 with status -1 gives 3, and 0 stays
        // 0.
        int planSelection = planSelectionReceived;
        if (planSelection < 0) {
            planSelection = subcontrollerStatus.planSelection;
            if (planSelection < 0)
                planSelection = 3;
        }

        // Check if colors mode value is valid
        if (colorsMode < 0 || colorsMode > 2) {
            // The range test runs after the fallback, so an unrequested colorsMode also fails when
            // the status holds -1. For example, colorsMode 3 gives this action result 2 and a
            // requested operation mode result 3.
            specificCommand = new M_ControllerCommands();
            specificCommand.colorsMode = command.colorsMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Colors mode value is not valid"));
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
            if (command.operationMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.operationMode = command.operationMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return (laction);
        }

        // Check if operation mode value is valid
        if (operationMode < 0 || operationMode > 2) {
            // Reached only when colors mode passed, so a requested colors mode is reported with
            // result 3 here.
            if (command.colorsMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.colorsMode = command.colorsMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            specificCommand = new M_ControllerCommands();
            specificCommand.operationMode = command.operationMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Operation mode value is not valid"));
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);

            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                // The emergency action gets a localized on/off name in this branch.
                switch (command.emergency) {
                    case 0:
                        action.actionName = Shared.getMessage(language, "Emergency (off)");
                        break;
                    case 1:
                        action.actionName = Shared.getMessage(language, "Emergency (on)");
                        break;
                }
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return (laction);
        }

        // Out-of-range values are reset without error. For example, centralizedMode 5 becomes 1,
        // and userControlManual 2 or emergency -3 become 0.
        if (centralizedMode < 0 || centralizedMode > 1)
            centralizedMode = 1;

        if (userControlManual < 0 || userControlManual > 1)
            userControlManual = 0;

        if (controlComputerDirectGroups < 0 || controlComputerDirectGroups > 1)
            controlComputerDirectGroups = 0;

        if (emergency < 0 || emergency > 1)
            emergency = 0;

        // Replaces every state field of an existing entry for this subcontroller, or adds a new
        // entry, so the desired state matches the message about to be sent.
        boolean found = false;
        for (M_ControllerStatusSubcontroller statusSubcontroller : lsubcontrollerUpdate) {
            if (statusSubcontroller.number == subcontroller) {
                found = true;
                statusSubcontroller.adaptativeDetectors = adaptativeDetectors;
                statusSubcontroller.centralizedMode = centralizedMode;
                statusSubcontroller.colorsMode = colorsMode;
                statusSubcontroller.controlComputerDirectGroups = controlComputerDirectGroups;
                statusSubcontroller.coordinationMode = coordinationMode;
                statusSubcontroller.emergency = emergency;
                statusSubcontroller.userControlManual = userControlManual;
                statusSubcontroller.operationMode = operationMode;
                statusSubcontroller.planSelection = planSelection;
                statusSubcontroller.number=subcontroller;
            }
        }
        if (!found) {
            M_ControllerStatusSubcontroller statusSubcontroller = new M_ControllerStatusSubcontroller();
            statusSubcontroller.number = subcontroller;
            statusSubcontroller.adaptativeDetectors = adaptativeDetectors;
            statusSubcontroller.centralizedMode = centralizedMode;
            statusSubcontroller.colorsMode = colorsMode;
            statusSubcontroller.controlComputerDirectGroups = controlComputerDirectGroups;
            statusSubcontroller.coordinationMode = coordinationMode;
            statusSubcontroller.emergency = emergency;
            statusSubcontroller.userControlManual = userControlManual;
            statusSubcontroller.operationMode = operationMode;
            statusSubcontroller.planSelection = planSelection;
            statusSubcontroller.number=subcontroller;

            lsubcontrollerUpdate.add(statusSubcontroller);
        }

        M_Message request = M_ProtocolConstructor.setState(subcontroller, colorsMode, planSelection, adaptative, adaptativeDetectors, coordinationMode, centralizedMode, userControlManual, controlComputerDirectGroups, operationMode, sptpOperationMode, emergency, hasCRC);

        // Test mode only logs the message as hex here. The message is still sent on the next line.
        if (ColorsServer.TEST_SPTP) {
            String s = "Set State >> ";
            byte[] data = request.toByteArray();
            for (int i = 0; i < data.length; i++) {
                s += String.format(" %02X", data[i]);
            }
            Shared.traceInformation(name, s);
        }

        // No reply is awaited, so the result-1 actions below mean sent, not confirmed.
        getControllerConnection().send(request.toByteArray());

        if (command.colorsMode != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.colorsMode = command.colorsMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.operationMode != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.operationMode = command.operationMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.userControlManual != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.userControlManual = command.userControlManual;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.emergency != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.emergency = command.emergency;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.sptp != null && command.sptp.operationMode != null) {
            specificCommand = new M_ControllerCommands();
            specificCommand.sptp = new M_ControllerCommands_SPTP();
            specificCommand.sptp.operationMode = new M_ControllerCommands_SPTP_OperationMode();
            specificCommand.sptp.operationMode.mode = command.sptp.operationMode.mode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        return (laction);

        } catch (Exception exception) {

            // A failure after validation, such as a failing send, gives every requested colors,
            // operation, manual or emergency field a result-2 action carrying the exception.
            Shared.printstack(name, exception);
            DeviceAction action;
            DeviceActionResult actionResult;
            M_ControllerCommands specificCommand;

            if (command.colorsMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.colorsMode = command.colorsMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            if (command.operationMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.operationMode = command.operationMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            return (laction);
        }

    }

    public DeviceAction shiftPhase(
            InteropParameters parameters,
            M_ControllerCommands command) throws SerializationException {
        String language=(String)parameters.getParameterValue("language");

        // The action is stored with result 3 and no message goes to the controller.
        DeviceAction action = new DeviceAction(controller, parameters, command);
        DeviceActionResult actionResult;
        action.actionName = command.getActionName();

        try {

            // Shift phase is not sent to the controller; the result is reported as unknown
            actionResult = new DeviceActionResult((byte) 3);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);

        } catch (Exception exception) {
            actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);
        }

    }

    public DeviceAction clearAlarms(
            InteropParameters parameters,
            M_ControllerCommands command) throws SerializationException {
        String language=(String)parameters.getParameterValue("language");

        DeviceAction action = new DeviceAction(controller, parameters, command);
        DeviceActionResult actionResult;
        action.actionName = command.getActionName();

        try {

            // Clear alarms
            M_Message request = M_ProtocolConstructor.clearAlarms(0, hasCRC);
            // Uses 0 as the subcontroller argument, as the alarm queries do. No reply is awaited.
            getControllerConnection().send(request.toByteArray());

            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);

        } catch (Exception exception) {
            actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);
        }

    }

    /**
     * If no status entries exist yet, they are created by probing the controller. Otherwise the
     * entries are renumbered 1..n in list order and each one is refreshed. For example, a list
     * with three entries gets numbers 1, 2 and 3 whatever they held before.
     */
    protected void getCurrentSubcontrollersState(M_Controller m_controllerClone) throws ServerException, Exception {

        if (m_controllerClone.getDeviceStatus().lsubcontroller.size() == 0)
            createStatusSubcontrollers(m_controllerClone);
        else {
            int number = 1;
            for (M_ControllerStatusSubcontroller m_controllerStatusSubcontroller : m_controllerClone.getDeviceStatus().lsubcontroller) {
                m_controllerStatusSubcontroller.number = (number++);
                M_Message command = M_ProtocolConstructor.getCurrentState(m_controllerStatusSubcontroller.number, hasCRC);
                M_Request request = new M_Request();
                request.controller = this;
                request.request = command;
                this.getControllerConnection().addM_Request(request);
                // Blocks up to the device timeout for the reply, which the analyser then writes
                // into the entry.
                request.waitResponse(m_controllerClone.getDeviceInformation().timeout);
                M_ProtocolAnalyser.analyseCurrentStateResponse(m_controllerStatusSubcontroller, request.response, m_controllerStatusSubcontroller.number);
            }
        }

    }

    /**
     * This method sends the command to retrieve the alarms
     * @param clonedController the controller information
     * @return the result of analysing the alarms response
     * @throws ServerException
     * @throws Exception
     */
    protected int getAlarms(M_Controller clonedController) throws ServerException, Exception {


        // The analyser needs group status entries to fill, so one empty entry per configured
        // traffic group is created the first time.
        if (clonedController.getDeviceStatus().lgroup.isEmpty() == true) {

            M_ControllerConfiguration configuration = clonedController.getDeviceConfiguration();
            for(M_TrafficGroup group:configuration.ltrafficGroup) {

                M_ControllerStatusGroup groupd = new M_ControllerStatusGroup();
                groupd.number = group.number;

                clonedController.getDeviceStatus().lgroup.add(groupd);

            }

        }

        M_Message command = M_ProtocolConstructor.getAlarms(0, this.hasCRC);

        // Requests use the same pattern throughout: mark this object as owner, queue the request
        // on the shared connection, block up to the timeout, then analyse request.response.
        M_Request request = new M_Request();
        request.controller = this;
        request.request = command;
        
        this.getControllerConnection().addM_Request(request);

        request.waitResponse(clonedController.getDeviceInformation().timeout);
        
        //analyses the response
        return M_ProtocolAnalyser.analyseAlarmsResponse(clonedController, request.response, 0);

    }

    /**
     * This method sends the command to retrieve the blown lamps alarms
     * @param clonedController the controller information
     * @throws ServerException
     * @throws Exception
     */
    protected void getBlownLampAlarms(M_Controller clonedController) throws ServerException, Exception {

        M_Message command = M_ProtocolConstructor.getBlownLampsAlarms(0, this.hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = command;
        
        this.getControllerConnection().addM_Request(request);

        request.waitResponse(clonedController.getDeviceInformation().timeout);
        
        //analyses the response
        M_ProtocolAnalyser.analyseBlownLampsAlarmsResponse(clonedController, request.response, 0);
        
    }

    /**
     * This method sends the command to retrieve the damaged group alarm
     * @param clonedController the controller information
     * @throws ServerException
     * @throws Exception
     */
    protected void getDamagedGroupAlarms(M_Controller clonedController) throws ServerException, Exception {

        M_Message command = M_ProtocolConstructor.getDamagedGroupAlarms(0, this.hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = command;
        
        this.getControllerConnection().addM_Request(request);

        request.waitResponse(clonedController.getDeviceInformation().timeout);
        
        //analyses the response
        M_ProtocolAnalyser.analyseDamagedGroupAlarmsResponse(clonedController, request.response, 0);

    }

    /**
     * This method sends the command to retrieve the incompatibility alarms
     * @param clonedController the controller information
     * @throws ServerException
     * @throws Exception
     */
    protected void getIncompatibilityAlarms(M_Controller clonedController) throws ServerException, Exception {

        M_Message command = M_ProtocolConstructor.getIncompatibilityAlarms(0, this.hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = command;
        
        this.getControllerConnection().addM_Request(request);

        request.waitResponse(clonedController.getDeviceInformation().timeout);
        
        //analyses the response
        M_ProtocolAnalyser.analyseIncompatibilityAlarmsResponse(clonedController, request.response, 0);

    }
    
    /**
     * This method sends the command to retrieve the current recordable plan
     * @param subcontroller the subcontroller
     * @return the current recordable plan
     * @throws ServerException
     * @throws Exception
     */
    protected M_Plan getCurrentRecordablePlan(int subcontroller) throws ServerException, Exception {

        // Reads the recordable plan stored in the controller and returns it with a computed
        // cycleTime. If the controller reports none but a desired one is known in the status, that
        // plan is resent through sendCommands and this call still throws, so callers treat this
        // round as failed.
        M_ControllerConfiguration configuration = controller.getDeviceConfiguration();

        M_SubcontrollerConfiguration subcontroller_configuration = configuration.getSubcontroller(subcontroller);

        if (subcontroller_configuration == null) {
            throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
        }

        M_Message command = M_ProtocolConstructor.getRecordablePlan(subcontroller, this.hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = command;

        this.getControllerConnection().addM_Request(request);

        request.waitResponse(controller.getDeviceInformation().timeout);

        //analyses the response
        //the protocol analyser does not set the recordable plan information if the plan is not configured

        M_Plan plan = M_ProtocolAnalyser.analyseGetRecordablePlanResponse(request.response, subcontroller, subcontroller_configuration.lphaseStable.size());

        //if the plan is not configured it has to send the commands to configure
        if (plan == null) {

            // The desired recordable plan comes from the live status, usually recorded earlier by
            // the recordable-plan methods.
            M_Plan plands = controller.getDeviceStatus().getStatusSubcontroller(subcontroller).recordablePlan;

            //if it is not configured
            if (plands == null) {
                throw new ServerException(Shared.getMessage("Recordable plan is not configured") + ", " + Shared.getMessage("Subcontroller") + " : " + subcontroller);
            }

            try {

                M_ControllerCommands commands = new M_ControllerCommands();

                commands.recordablePlan = new ALUVISA_Plan();
                commands.recordablePlan.initialise(subcontroller_configuration, plands);

                InteropParameters parameters = new InteropParameters();
                parameters.addParameter("language", "en-GB");
                parameters.addParameter("username", "system");
                parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);

                parameters.addBodycontent(commands);

                this.sendCommands(subcontroller, parameters);

            } catch (Exception ex) {

                Shared.printstack(this.name, ex);
                // A failure while resending is logged and rethrown instead of the "not configured"
                // error.
                throw ex;
            }

            throw new ServerException(Shared.getMessage("Recordable plan is not configured") + ", " + Shared.getMessage("Subcontroller") + " : " + subcontroller);

        }

        // cycleTime is the sum of the phase maximum times plus the transition phases of each
        // distinct link destination, counted once. For example, phases 30, 5 and 25 give 60. Links
        // to destinations 2, 2 and 3 with transitions (3, 2), (3, 2) and (4) add 5 and 4, so
        // cycleTime is 69.
        ALUVISA_Plan calculated_plan = new ALUVISA_Plan();
        calculated_plan.initialise(controller.getDeviceConfiguration().getSubcontroller(subcontroller), plan);

        int cycleTime = 0;

        for (ALUVISA_Phase phase : calculated_plan.lPhase) {

            cycleTime += phase.maximumTime;

        }

        HashMap<Integer, Integer> hdestination = new HashMap<>();

        for (ALUVISA_Link link : calculated_plan.lLink) {

            //if the link has not been taken into account
            if (hdestination.containsKey(link.destination) == false) {

                hdestination.put(link.destination, link.destination);

                for (ALUVISA_Phase phase : link.lTransition) {

                    cycleTime += phase.maximumTime;

                }

            }

        }

        plan.cycleTime = cycleTime;

        return plan;


    }    

    /**
     * This method sends the command to retrieve the current plan
     * @throws ServerException
     * @throws Exception
     */
    protected void getCurrentPlan(M_Controller clonedController) throws ServerException, Exception {

        // An empty realtime list is built by probing subcontrollers 1..4. Otherwise each known
        // subcontroller is queried, and its status and realtime entries are updated.
        if (clonedController.getDeviceRealtime().lsubcontroller.isEmpty() == true) {
            
            this.createRealtimeSubcontrollers(clonedController);

        } else {

            for (M_ControllerRealtimeSubcontroller subcontroller : clonedController.getDeviceRealtime().lsubcontroller) {

                M_Message command = M_ProtocolConstructor.getCurrentPlan(subcontroller.number, this.hasCRC);

                M_Request request = new M_Request();
                request.controller = this;
                request.request = command;

                this.getControllerConnection().addM_Request(request);

                request.waitResponse(clonedController.getDeviceInformation().timeout);

                //analyses the response and update the status
                M_ProtocolAnalyser.analyseCurrentPlanResponse(clonedController.getDeviceStatus().getStatusSubcontroller(subcontroller.number), subcontroller, request.response, subcontroller.number);

            }

        }

    }

    /**
     * This method sends the command to retrieve the current presence detectors
     * @throws ServerException
     * @throws Exception
     */
    protected void getCurrentPresenceDetectors(M_Controller clonedController) throws ServerException, Exception {

        M_Message command = M_ProtocolConstructor.getCurrentPresenceDetectors(0, this.hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = command;
        
        this.getControllerConnection().addM_Request(request);

        request.waitResponse(clonedController.getDeviceInformation().timeout);
        
        //analyses the response and update the status
        try {

            // Analysis errors are ignored, but send and wait errors still reach the caller.
            M_ProtocolAnalyser.analyseCurrentPresenceDetectorsResponse(clonedController, request.response, 0);

        } catch (Exception ex) {
        }

    }

    /**
     * This method sends the command to retrieve the current time
     * @throws ServerException
     * @throws Exception
     */
    protected long[] getCurrentTime(M_Controller clonedController) throws ServerException, Exception {
        
        try {
            
            // For type-2 devices, the first call sends PRH and remembers whether any reply came
            // back. Later calls use PRH or the standard query accordingly. That first call
            // analyses the PRH reply even when there is none.
            if (clonedController.getDeviceInformation().type == 2) {
                
                M_Message command = null;
                
                if (this.checkedPRH == false) {
                    
                    command = M_ProtocolConstructor.PRH();

                    M_Request request = new M_Request();
                    request.controller = this;
                    request.request = command;

                    this.getControllerConnection().addM_Request(request);

                    request.waitResponse(clonedController.getDeviceInformation().timeout);
                    
                    this.checkedPRH = true;
                    
                    if (request.response == null) {
                        this.usePRH = false;
                    } else {
                        this.usePRH = true;
                    }
                    
                    //analyses the response
                    return M_ProtocolAnalyser.analyseCurrentTimeResponse(clonedController, request.response, 0);
                    
                } else {
                    
                    if (this.usePRH == true) {
                        command = M_ProtocolConstructor.PRH();
                    } else {
                        command = M_ProtocolConstructor.getCurrentTime(0, this.hasCRC);
                    }

                    M_Request request = new M_Request();
                    request.controller = this;
                    request.request = command;

                    this.getControllerConnection().addM_Request(request);

                    request.waitResponse(clonedController.getDeviceInformation().timeout);

                    //analyses the response
                    return M_ProtocolAnalyser.analyseCurrentTimeResponse(clonedController, request.response, 0);
                    
                }
                
            } else {
                
                M_Message command = null;
                
                if (clonedController.getDeviceInformation().type == 2) {
                    command = M_ProtocolConstructor.PRH();
                } else {
                    // Devices of any other type use the standard time query.
                    command = M_ProtocolConstructor.getCurrentTime(0, this.hasCRC);
                }

                M_Request request = new M_Request();
                request.controller = this;
                request.request = command;

                this.getControllerConnection().addM_Request(request);

                request.waitResponse(clonedController.getDeviceInformation().timeout);
                
                //analyses the response
                return M_ProtocolAnalyser.analyseCurrentTimeResponse(clonedController, request.response, 0);
                
            }
            
        } catch (Exception ex) {

            // Rethrown unchanged, so callers see the original failure.
            throw ex;
        }

    }
    
    /**
     * This method sends the command to retrieve the current status groups
     * @param clonedController the controller information
     * @throws ServerException
     * @throws Exception
     */
    protected void getCurrentStatusGroups(M_Controller clonedController) throws ServerException, Exception {

        // Every failure, including a timeout, is ignored, and the groups keep their previous
        // values.
        try {

            M_Message command = M_ProtocolConstructor.getCurrentStatusGroups(0, this.hasCRC);

            M_Request request = new M_Request();
            request.controller = this;
            request.request = command;
            
            this.getControllerConnection().addM_Request(request);

            request.waitResponse(clonedController.getDeviceInformation().timeout);
            
            //analyses the response and update the status
            M_ProtocolAnalyser.analyseCurrentStatusGroupsResponse(clonedController, request.response, 0);

        } catch (Exception ex) {
        }

    }
    
    /**
     * This method sends the command to retrieve the current counting detectors
     * @throws ServerException
     * @throws Exception
     */
    protected void getCurrentCountingDetectors(M_Controller clonedController) throws ServerException, Exception {
        
        try {
            // This request is built without the hasCRC argument, unlike the other queries.
            M_Message command = M_ProtocolConstructor.getCurrentCountingDetectors(0);
            
            M_Request request = new M_Request();
            request.controller = this;
            request.request = command;
            
            this.getControllerConnection().addM_Request(request);

            request.waitResponse(clonedController.getDeviceInformation().timeout);
            
            // A fresh status shaped from the configuration is filled by the analyser and published
            // only afterwards, so readers of etdStatus never see a half-filled object.
            EtdStatus tetdStatus = this.createEtdStatus();
            
            M_ProtocolAnalyser.analyseCurrentCountingDetectorsResponse(clonedController, request.response, 0, tetdStatus);
            Shared.println(this.name, "1.EtdStatus: " + tetdStatus.getMeasurementTimestamp() + ", " + tetdStatus.status + ", " + tetdStatus.period + ", " + tetdStatus.total + ", " + tetdStatus.llane.size());
            Shared.println(this.name, "2.EtdStatus: " + tetdStatus.getMeasurementTimestamp() + ", " + tetdStatus.total.correctMeasurements + ", " + tetdStatus.total.totalMeasurements);
            Shared.println(this.name, "3.EtdStatus: " + tetdStatus.getMeasurementTimestamp() + ", " + tetdStatus.total.counting + ", " + tetdStatus.total.occupancy + ", " + tetdStatus.total.status);
            // Replaced only after the analysis and the logging before it succeed. A failed read
            // keeps the previous measurement.
            this.etdStatus = tetdStatus;
            Shared.println(this.name, "4.EtdStatus: " + this.etdStatus.getMeasurementTimestamp() + ", " + this.etdStatus.status + ", " + this.etdStatus.period + ", " + this.etdStatus.total + ", " + this.etdStatus.llane.size());
            Shared.println(this.name, "5.EtdStatus: " + this.etdStatus.getMeasurementTimestamp() + ", " + this.etdStatus.total.correctMeasurements + ", " + this.etdStatus.total.totalMeasurements);
            Shared.println(this.name, "6.EtdStatus: " + this.etdStatus.getMeasurementTimestamp() + ", " + this.etdStatus.total.counting + ", " + this.etdStatus.total.occupancy + ", " + this.etdStatus.total.status);

        } catch (Exception ex) {

            Shared.printstack(this.name, ex);

        }

    }

    /**
     * This method checks if it updated
     * @param timestamp the timestamp of the last received data
     * @return the measurements
     * @throws ServerException
     * @throws Exception
     */
    public EtdStatus getRealtimeTrafficData(long timestamp) throws ServerException, Exception {
        
        // Returns the measurement only when it is newer than the caller's timestamp. Otherwise a
        // positive measurement timestamp is moved one minute later before throwing. For example,
        // stored 12:00 with caller 12:00 moves it to 12:01 and throws, and a repeat call with
        // 12:00 then gets it. Before the first successful read, etdStatus is null and this throws.
        if (this.etdStatus.measurementTimestamp > timestamp) {
            return this.etdStatus;
        } else {
            
            if (this.etdStatus.measurementTimestamp > 0) {
                this.etdStatus.measurementTimestamp = this.etdStatus.measurementTimestamp + 1000 * 60;
            }
                
            throw new ServerException(Shared.getMessage("Not new information"));
        }

    }

    /**
     * This method update the status with the new data
     * @param currentRealStatus the current real status
     * @param currentStatus the final status
     * @param newStatus the data received
     */
    private void updateStatusSubcontroller(M_ControllerStatusSubcontroller currentRealStatus, M_ControllerStatusSubcontroller currentStatus, M_ControllerStatusSubcontroller newStatus) throws Exception {

        //it updates the status
        if (newStatus != null) {

            // -1 means "not set" for every field. First, fields of newStatus that are set
            // overwrite currentStatus. Then fields of currentStatus still at -1 take the real
            // status value. For example, plan -1 in both and real plan 3 gives 3, while newStatus
            // plan 4 gives 4.
            if (newStatus.adaptativeDetectors != -1) {
                currentStatus.adaptativeDetectors = newStatus.adaptativeDetectors;
            }

            if (newStatus.centralizedMode != -1) {
                currentStatus.centralizedMode = newStatus.centralizedMode;
            }

            if (newStatus.colorsMode != -1) {
                currentStatus.colorsMode = newStatus.colorsMode;
            }

            if (newStatus.controlComputerDirectGroups != -1) {
                currentStatus.controlComputerDirectGroups = newStatus.controlComputerDirectGroups;
            }

            if (newStatus.coordinationMode != -1) {
                currentStatus.coordinationMode = newStatus.coordinationMode;
            }

            if (newStatus.emergency != -1) {
                currentStatus.emergency = newStatus.emergency;
            }

            if (newStatus.userControlManual != -1) {
                currentStatus.userControlManual = newStatus.userControlManual;
            }

            if (newStatus.operationMode != -1) {
                currentStatus.operationMode = newStatus.operationMode;
            }
            
            if (newStatus.plan != -1) {
                currentStatus.plan = newStatus.plan;
            }
            
            if (newStatus.planSelection != -1) {
                currentStatus.planSelection = newStatus.planSelection;
            }

            if (newStatus.localControl != -1) {
                currentStatus.localControl = newStatus.localControl;
            }

            if (newStatus.userControlPlan != -1) {
                currentStatus.userControlPlan = newStatus.userControlPlan;
            }

            if (newStatus.planSelectionComputer != -1) {
                currentStatus.planSelectionComputer = newStatus.planSelectionComputer;
            }
            
            // An existing recordable plan is updated in place, so other references to it see the
            // change. Its number is forced to 0, marking the recordable plan.
            if (newStatus.recordablePlan != null) {
                
                if (currentStatus.recordablePlan == null) {
                    currentStatus.recordablePlan = newStatus.recordablePlan;
                } else {

                    //update the local copy but don't replace the object reference
                    currentStatus.recordablePlan.controlMode = newStatus.recordablePlan.controlMode;
                    currentStatus.recordablePlan.minimumAndExtensionTimesTable = newStatus.recordablePlan.minimumAndExtensionTimesTable;
                    currentStatus.recordablePlan.offset = newStatus.recordablePlan.offset;
                    currentStatus.recordablePlan.number = 0;
                    currentStatus.recordablePlan.structure = newStatus.recordablePlan.structure;
                    currentStatus.recordablePlan.transitionsToTimesTable = newStatus.recordablePlan.transitionsToTimesTable;
                    currentStatus.recordablePlan.lPhaseTime.clear();
                    currentStatus.recordablePlan.lPhaseTime.addAll(newStatus.recordablePlan.lPhaseTime);
                }

                // Cycle time is recomputed from this object's controller configuration, even when
                // the plan was just copied in.
                currentStatus.recordablePlan.cycleTime = calculateCycleTime(currentStatus.recordablePlan, controller, currentStatus.number);
            }

        }

        //create the final status with the data

        if (currentStatus.adaptativeDetectors == -1) {
            currentStatus.adaptativeDetectors = currentRealStatus.adaptativeDetectors;
        }

        if (currentStatus.centralizedMode == -1) {
            currentStatus.centralizedMode = currentRealStatus.centralizedMode;
        }

        if (currentStatus.colorsMode == -1) {
            currentStatus.colorsMode = currentRealStatus.colorsMode;
        }

        if (currentStatus.controlComputerDirectGroups == -1) {
            currentStatus.controlComputerDirectGroups = currentRealStatus.controlComputerDirectGroups;
        }

        if (currentStatus.coordinationMode == -1) {
            currentStatus.coordinationMode = currentRealStatus.coordinationMode;
        }

        if (currentStatus.emergency == -1) {
            currentStatus.emergency = currentRealStatus.emergency;
        }

        if (currentStatus.userControlManual == -1) {
            currentStatus.userControlManual = currentRealStatus.userControlManual;
        }

        if (currentStatus.operationMode == -1) {
        	currentStatus.operationMode = currentRealStatus.operationMode;
        }
        
        if (currentStatus.plan == -1) {
            currentStatus.plan = currentRealStatus.plan;
        }
        
        if (currentStatus.planSelection == -1) {
            currentStatus.planSelection = currentRealStatus.planSelection;
        }

        if (currentStatus.localControl == -1) {
            currentStatus.localControl = currentRealStatus.localControl;
        }

        if (currentStatus.userControlPlan == -1) {
            currentStatus.userControlPlan = currentRealStatus.userControlPlan;
        }

        if (currentStatus.planSelectionComputer == -1) {
            currentStatus.planSelectionComputer = currentRealStatus.planSelectionComputer;
        }

        if (currentStatus.recordablePlan == null) {
            // Shares the real status's plan object rather than copying it.
            currentStatus.recordablePlan = currentRealStatus.recordablePlan;
        }

    }
    
    /**
     * Refreshes the converted configuration of the given controller, then builds the plan for
     * subcontroller sub and returns its cycle time. online calls this once per plan, so the
     * refresh repeats each time.
     */
    protected int calculateCycleTime(M_Plan plan, M_Controller controller, int sub) throws Exception{
        
        controller.getDeviceConfiguration().toAluvisa();
        
        ALUVISA_Plan aluvisaPlan = new ALUVISA_Plan();
        
        aluvisaPlan.initialise(controller.getDeviceConfiguration().getSubcontroller(sub),plan);
        
        return aluvisaPlan.getCycleTime();
    }    
    
   protected void recreateStatus(M_Controller m_controllerClone) throws ServerException, Exception{
        if (m_controllerClone.getDeviceStatus().lsubcontroller.size()>m_controllerClone.getDeviceConfiguration().lsubcontroller.size()){//se ha eliminado de la configuracion algun ciclo
            // Too many status entries: the last ones are removed until the counts match. For
            // example, four entries against two configured subcontrollers drop entries 4 and 3.
            int statusSize=m_controllerClone.getDeviceStatus().lsubcontroller.size();
            for(int i=m_controllerClone.getDeviceConfiguration().lsubcontroller.size();i<statusSize;i++){
                m_controllerClone.getDeviceStatus().lsubcontroller.remove(m_controllerClone.getDeviceStatus().lsubcontroller.size()-1);
            }
        }else if (m_controllerClone.getDeviceStatus().lsubcontroller.size()<m_controllerClone.getDeviceConfiguration().lsubcontroller.size()){//se ha añadido alguno
            // Queries the current state of the configured subcontrollers after those already in the
            // status list and appends each state read to it.
            for(int i=m_controllerClone.getDeviceStatus().lsubcontroller.size()+1;i<=m_controllerClone.getDeviceConfiguration().lsubcontroller.size();i++){//Se lee el estado actual de los ciclos
                // Too few: each missing subcontroller is read from the controller and appended. On
                // the first failure, i = 5 ends the loop, so entries after it are not added. For
                // example, one entry with three configured queries 2 and then 3.
                try {
                    M_ControllerStatusSubcontroller statusSubcontroller;
                    M_Message command;
                    M_Request request;
                    statusSubcontroller = new M_ControllerStatusSubcontroller();
                    statusSubcontroller.number=i;                

                    command= M_ProtocolConstructor.getCurrentState(i,hasCRC);
                    request = new M_Request();
                    request.controller=this;
                    request.request=command;                                        
                    getControllerConnection().addM_Request(request);                                                                                 
                    request.waitResponse(m_controllerClone.getDeviceInformation().timeout);
                    
                    M_ProtocolAnalyser.analyseCurrentStateResponse(statusSubcontroller, request.response, i);                
                    m_controllerClone.getDeviceStatus().lsubcontroller.add(statusSubcontroller);    
                     
                } catch (Exception e) {        
                    i=5;
                }                               
            }        
        }
    }
    
   protected void createStatusSubcontrollers(M_Controller m_controllerClone) throws ServerException, Exception{
         // Probes subcontrollers 1 to 4 in order and stops at the first one that fails, so a
         // controller answering for 1 and 2 only ends up with two entries.
         for(int i=1;i<=4;i++){//Se lee el estado actual de los ciclos
            try {                
                M_ControllerStatusSubcontroller statusSubcontroller;
                M_Message command;
                M_Request request;
                statusSubcontroller = new M_ControllerStatusSubcontroller();
                statusSubcontroller.number=i;                
                
                command= M_ProtocolConstructor.getCurrentState(i,hasCRC);
                request = new M_Request();
                request.controller=this;
                request.request=command;                                        
                getControllerConnection().addM_Request(request);                                                                                 
                request.waitResponse(m_controllerClone.getDeviceInformation().timeout);
                
                M_ProtocolAnalyser.analyseCurrentStateResponse(statusSubcontroller, request.response, i);                
                m_controllerClone.getDeviceStatus().lsubcontroller.add(statusSubcontroller);                
            } catch (Exception e) {        
                i=5;
            }    
        }                
    }
    
    protected void createRealtimeSubcontrollers(M_Controller m_controllerClone) throws ServerException, Exception{                                    
        // Same probing as createStatusSubcontrollers, but for current plans. The analyser writes
        // into the status entry with the same number, so status entries should exist first.
        for(int i=1;i<=4;i++){
            try {                
                M_ControllerRealtimeSubcontroller realtimeSubcontroller = new M_ControllerRealtimeSubcontroller();
                realtimeSubcontroller.number=i;
                
                M_Message command= M_ProtocolConstructor.getCurrentPlan(i,hasCRC);
                M_Request request = new M_Request();
                request.controller=this;
                request.request=command;                                        
                getControllerConnection().addM_Request(request);                                                                                 
                request.waitResponse(m_controllerClone.getDeviceInformation().timeout);
                
                M_ProtocolAnalyser.analyseCurrentPlanResponse(m_controllerClone.getDeviceStatus().getStatusSubcontroller(realtimeSubcontroller.number), realtimeSubcontroller, request.response, i);
                m_controllerClone.getDeviceRealtime().lsubcontroller.add(realtimeSubcontroller);  
                
            } catch (Exception e) {
                i=5;
            }                    
        }
    }
    
    /**
     * One empty lane per strategical detector, in configuration order, plus a total lane. The
     * analyser fills them by position, and the period is the device's traffic polling interval.
     */
    protected EtdStatus createEtdStatus() throws ServerException, Exception{
        EtdStatus result = new EtdStatus();
        
        result.period = controller.getDeviceInformation().pollingTrafficData;
        result.llane = new ArrayList<EtdStatusLane>();
        for(M_PhysicalDetectorStrategical strategicalDetector:  controller.getDeviceConfiguration().lstrategicalDetector){
            EtdStatusLane lane = new EtdStatusLane();          
            result.llane.add(lane);                    
        }    
        result.total = new EtdStatusLane();         
        return result;
        
    }
    
    protected void clearBlownLampsGroupAlarms(M_Controller m_controllerClone){
   
        // Resets the blown-output flags of every group before fresh alarm data is applied.
        for(M_ControllerStatusGroup m_controllerStatusGroup: m_controllerClone.getDeviceStatus().lgroup){
            m_controllerStatusGroup.redOutputBlown=0;
            m_controllerStatusGroup.yellowOutputBlown=0;
            m_controllerStatusGroup.greenOutputBlown=0; 
        }    
    }    

    protected void clearDamagedGroupAlarms(M_Controller m_controllerClone){
   
        // Resets the damaged-output flags of every group in the same way.
        for(M_ControllerStatusGroup m_controllerStatusGroup: m_controllerClone.getDeviceStatus().lgroup){
            m_controllerStatusGroup.redOutputDamaged=0;
            m_controllerStatusGroup.yellowOutputDamaged=0;
            m_controllerStatusGroup.greenOutputDamaged=0; 
        }    
    }    

    protected void clearIncompatibilityGroupAlarms(M_Controller m_controllerClone){
   
        // Empties each group's incompatibility list.
        for(M_ControllerStatusGroup m_controllerStatusGroup: m_controllerClone.getDeviceStatus().lgroup){
            m_controllerStatusGroup.lincompatibility.clear();    
        }    
    }    
    
    /**
     * Reads all tables from the controller
     * @return All tables
     * @throws Exception Caught error
     */
    public M_ControllerConfiguration readAllTables() throws ServerException, Exception{
        ControllerConnection controllerRead=null;                                                
        try{                    
            // Type 0 opens a dedicated socket for this read, with its own reading thread, and the
            // finally block closes both. Any other type reuses the shared connection, which is left open.
            if (controller.getDeviceInformation().type==0){//by socket                                                                                 
                controllerRead = new ControllerConnection(controller.getDeviceInformation().address, controller.getDeviceInformation().portM, controller.getDeviceInformation().timeout, hasCRC);            
                controllerRead.connect();                     
                controllerRead.start();
            }else{ //shared connection                                                                                                            
                // The numbered diagnostic prints in this method and in readTable appear only for
                // one hard-coded controller identifier.
                if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"1.ReadAllTables");                    
                
                controllerRead=getControllerConnection();                
                                
                if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"2.ReadAllTables");
                           
            }

            List<Byte> lTableData=new ArrayList<Byte>();                                            
                
            if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"3.ReadAllTables");
            
            // Global tables 1 to 9 are read in order. All table bytes are appended in reading
            // order and parsed as one buffer by M_ControllerReader, so the order of the reads
            // matters.
            lTableData.addAll(readTable(controllerRead,0,1));
            
            if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"4.ReadAllTables");
            
            lTableData.addAll(readTable(controllerRead,0,2));
            lTableData.addAll(readTable(controllerRead,0,3));
            lTableData.addAll(readTable(controllerRead,0,4));
            lTableData.addAll(readTable(controllerRead,0,5));
            lTableData.addAll(readTable(controllerRead,0,6));
            lTableData.addAll(readTable(controllerRead,0,7));
            lTableData.addAll(readTable(controllerRead,0,8));
            lTableData.addAll(readTable(controllerRead,0,9));
                        
            // A short table 15 reply means there are no more subcontrollers
            int numberOfSubcontrollers=0;
            // Table 15 is probed for subcontrollers 1 to 4. For example, if 1 and 2 return more
            // than 5 bytes and 3 returns 5 or fewer, numberOfSubcontrollers is 2 and i = 4 ends
            // the loop.
            for(int i=0;i<4;i++){
                List<Byte> ldata=readTable(controllerRead,i+1,15);
                if (ldata.size()>5){
                    lTableData.addAll(ldata);
                    numberOfSubcontrollers++;
                }else{
                    i=4;
                }
            }            
                   
            // Tables 16 to 27 follow, grouped by table: table 16 for every subcontroller, then
            // table 17, and so on.
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,16));
            }   
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,17));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,18));
            }   
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,19));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,20));
            }             
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,21));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,22));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,23));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,24));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,25));
            }
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,26));
            }            
            for(int i=0;i<numberOfSubcontrollers;i++){        
                lTableData.addAll(readTable(controllerRead,i+1,27));                
            }                        
            // Table 28 is optional. If it fails, the data read so far is still used.
            try{
                for(int i=0;i<numberOfSubcontrollers;i++){        
                    lTableData.addAll(readTable(controllerRead,i+1,28));                        
                }  
            }catch(Exception e){
                
            }
            
            byte[] result=new byte[lTableData.size()];
            for(int i=0;i<result.length;i++){
                result[i]=lTableData.get(i);
            }
            
            M_ControllerReader m_ControllerReader = new M_ControllerReader();
            M_ControllerConfiguration controllerConfiguration = m_ControllerReader.load(result);
            
            // A plan's cycle time is the sum of its phase durations plus, for each assignment of
            // its transitions table, the times of the intergreen that matches. For example, phases
            // 20, 5 and 30 with one matching intergreen of times 3 and 2 give 60.
            for(M_SubcontrollerConfiguration subcontrollerConfiguration:controllerConfiguration.lsubcontroller){
                for(M_Plan m_plan: subcontrollerConfiguration.lplan){//por cada plan
                    int cycleTime=0;
                    for(Integer duration:m_plan.lPhaseTime){
                        cycleTime+=duration.intValue();
                    }
                    
                    // getStructure throws for an unknown structure, which fails the whole read.
                    subcontrollerConfiguration.getStructure(m_plan.structure);
                    M_IntergreenToTimeTable transitionsToTimeTable = subcontrollerConfiguration.getIntergreenToTimeTable(m_plan.transitionsToTimesTable); 
                    for(M_Assignment assignment: transitionsToTimeTable.lAssignment){    
                        M_IntergreensPositionTimes intergreensPositionTimes = subcontrollerConfiguration.getIntergreensPositionTimes(assignment.timetable);
                        for(M_IntergreenPositionTimes intergreen: intergreensPositionTimes.lIntegreenTimes){
                            if (intergreen.intergreen==assignment.intergreen){
                                for(Integer time:intergreen.times){
                                    cycleTime+=time.intValue();
                                }     
                            }
                        }                            
                    }                        
                    m_plan.cycleTime=cycleTime;    
                }    
            }
            
            return controllerConfiguration;
        }catch(Exception e){
            // Only failures on the shared connection are logged here. Any failure is rethrown.
            if (controller.getDeviceInformation().type!=0){//shared connection                                                
                Shared.printstack(name,e);
            }         
            throw e;
        }finally{        
            // Only the dedicated socket is closed. The shared connection stays open for polling.
            if (controller.getDeviceInformation().type==0){//by socket                                                                                 
                try{controllerRead.close();controllerRead.disconnect();}catch(Exception e){}
            }
        }
    }

    /**
     * The int parameter controller is the subcontroller number, and this.controller is the model.
     * A valid reply is acknowledged and its table bytes returned. Otherwise the same message is
     * resent, and after six failed checks the method throws.
     */
    public List<Byte> readTable(ControllerConnection controllerRead,int controller,int tableCode) throws ServerException, Exception{
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"1.ReadTable: "+controller+" - "+tableCode);
        
        
        M_Message message = M_ProtocolConstructor.readTableMessage(controller, tableCode,hasCRC);
        
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"2.ReadTable: "+controller+" - "+tableCode);
        
        M_Request request = new M_Request();
        request.controller=this;
        request.request=message;                                        
        // The request goes through the connection passed in.
        controllerRead.addM_Request(request);                                                                                 
        // Blocks up to the device timeout. A missing reply fails the check below and leads to a
        // resend.
        request.waitResponse(this.controller.getDeviceInformation().timeout);
        M_Message response = request.response; 
        
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"3.ReadTable: "+controller+" - "+tableCode+" - "+response);
        
        
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"4.ReadTable: "+controller+" - "+tableCode+" - "+response);
        
        
        {
            boolean salir=false;
            for(int retries=0;!salir && retries<6;retries++){                
                 // The check covers both the subcontroller and the table code, so a late reply to
                 // another table is not accepted.
                 if (M_ProtocolAnalyser.isReadTableMessage(this.controller,response, controller, tableCode)){
                     if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"5.ReadTable: "+controller+" - "+tableCode+" - "+response);
                     
                    List<Byte> lTableData = M_ProtocolAnalyser.analyseReadTable(response, tableCode,hasCRC);
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"6.ReadTable: "+controller+" - "+tableCode+" - "+lTableData.size());
                    
                    // The acknowledgement is sent only after the data is extracted.
                    controllerRead.ack();
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"7.ReadTable: "+controller+" - "+tableCode+" - "+lTableData.size());
                    
                    return lTableData;
                }else {
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"8.ReadTable: "+controller+" - "+tableCode+" - "+retries);
                    
                    
                    request = new M_Request();
                    request.controller=this;
                    request.request=message;                                        
                    controllerRead.addM_Request(request);                                                                                 
                    request.waitResponse(this.controller.getDeviceInformation().timeout);            
                    response = request.response;
                    
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"9.ReadTable: "+controller+" - "+tableCode+" - "+retries);
                    
                     if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"10.ReadTable: "+controller+" - "+tableCode+" - "+retries);
            
                }                         
            }
        }
        // Reached once every check has failed, naming the subcontroller and the table.
        throw new Exception("Error reading table "+controller+" - "+tableCode);                 
    }

    /**
     * This method write all the configuration in the controller using tables
     */
    public void writeAllTables(M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {

        // One recording session on a new connection: start recording, write global tables 1 to 9,
        // the extra tables 0x41 to 0x45 when the device type is 0, and tables 0x0F to 0x1C for
        // each subcontroller. It then writes empty tables for the remaining numbers up to 4 and
        // always ends the recording.
        ControllerConnection controllerWrite = null;

        try {

            controllerWrite = new ControllerConnection(controller.getDeviceInformation().address, controller.getDeviceInformation().portM, controller.getDeviceInformation().timeout, hasCRC);
            controllerWrite.connect();

            // Start recording
            startRecordingTables(controllerWrite, controllerConfiguration);

            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x01);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x02);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x03);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x04);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x05);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x06);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x07);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x08);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x09);

            // The extra tables are best effort, so a failure there does not stop the session.
            try {
                if (controller.getDeviceInformation().type == 0)
                {
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x41);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x42);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x43);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x44);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x45);
                }
            } catch (Exception ex) {}

            int number = 0;
            for (M_SubcontrollerConfiguration subcontrollerConfiguration: controllerConfiguration.lsubcontroller)
            {
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x0F);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x10);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x11);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x12);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x13);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x14);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x15);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x16);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x17);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x18);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x19);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x1A);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x1B);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x1C);

                number = subcontrollerConfiguration.number;
            }

            // The last listed subcontroller number decides where blanking starts. For example,
            // subcontrollers 1 and 2 blank 3 and 4, and an empty list blanks nothing.
            if (number > 0) {
                number++;
                for (int i = number; i <= 4; i++) {
                    writeEmptyTable(controllerWrite, i, 0x0F);
                    writeEmptyTable(controllerWrite, i, 0x10);
                    writeEmptyTable(controllerWrite, i, 0x11);
                    writeEmptyTable(controllerWrite, i, 0x12);
                    writeEmptyTable(controllerWrite, i, 0x13);
                    writeEmptyTable(controllerWrite, i, 0x14);
                    writeEmptyTable(controllerWrite, i, 0x15);
                    writeEmptyTable(controllerWrite, i, 0x16);
                    writeEmptyTable(controllerWrite, i, 0x17);
                    writeEmptyTable(controllerWrite, i, 0x18);
                    writeEmptyTable(controllerWrite, i, 0x19);
                    writeEmptyTable(controllerWrite, i, 0x1A);
                    writeEmptyTable(controllerWrite, i, 0x1B);
                    writeEmptyTable(controllerWrite, i, 0x1C);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {

            // Ending the recording runs even after a failed write, and the inner finally
            // disconnects even if ending throws.
            try { endRecordingTables(controllerWrite, controllerConfiguration); }
            finally {
                try { controllerWrite.disconnect(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * This method writes in the controller the table of the subcontroller number because of the controllerConfiguration
     */
    public void writeTable(ControllerConnection controllerWrite, int controller, M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration subcontrollerConfiguration, int tableCode) throws ServerException, Exception {

        List<Byte> lTableContent = null;
        // A table with no content produces no message and counts as written.
        if (subcontrollerConfiguration == null) lTableContent = M_ControllerWriter.getTableController       (controllerConfiguration, tableCode);
        else                                    lTableContent = M_ControllerWriter.getTableSubcontroller    (controllerConfiguration, subcontrollerConfiguration, tableCode);
        if (lTableContent.size() <= 0) return;

        M_Message message = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        // The write is queued on the shared connection and waited for up to the device timeout.
        getControllerConnection().addM_Request(request);
        request.waitResponse(this.controller.getDeviceInformation().timeout);

        M_Message response = request.response;
        boolean salir = false;

        // The same message is resent up to 6 more times. ACK returns and NACK throws. Any other
        // response, including none within the timeout, causes a resend, and the last one throws.
        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            if (M_ProtocolAnalyser.isACKMessage(response) == true)
            {
                // No analisis necesario
                // writeTable success
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Register error response
                throw new Exception (Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", "" + tableCode));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(this.controller.getDeviceInformation().timeout);
            response = request.response;
        }
        throw new Exception (Shared.getMessage("Error sending table %1 (invalid)").replaceAll("%1", "" + tableCode));
    }

    /**
     * This method writes in the controller an empty table of the tableCode
     */
    public void writeEmptyTable(ControllerConnection controllerWrite, int controller, int tableCode) throws ServerException, Exception {
        // A minimal table: start, subcontroller number, table code, end of block, end of text. It
        // is sent to clear a subcontroller that is not configured.
        List<Byte> lTableContent = new ArrayList<Byte>();
        M_TableWriter writer = new M_TableWriter();
        writer.STX();
        writer.write(controller);
        writer.write(tableCode);
        writer.EOB12();
        writer.ETX();

        byte[] content = writer.toByteArray();
        for (int i = 0; i < content.length; i++) lTableContent.add(new Byte(content[i]));

        M_Message message = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(this.controller.getDeviceInformation().timeout);
        M_Message response = request.response;
        boolean salir = false;

        // Same resend rule as writeTable: ACK returns, NACK throws, anything else is resent, and
        // the last attempt throws.
        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            if (M_ProtocolAnalyser.isACKMessage(response) == true)
            {
                // No analisis necesario
                // writeTable success
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Register error response
                throw new Exception (Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", "" + tableCode));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(this.controller.getDeviceInformation().timeout);
            response = request.response;
        }
        throw new Exception (Shared.getMessage("Error sending table %1 (invalid)").replaceAll("%1", "" + tableCode));
    }

    /**
     * Start recording tables
     */
    protected void startRecordingTables(ControllerConnection controllerWrite, M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {

        // The configuration code and controller number come from the configuration being written,
        // not from the device information.
        M_Message message = M_ProtocolConstructor.startRecordingTablesMessage(0, controllerConfiguration.propietary.configurationCode, controllerConfiguration.propietary.controllerNumber, hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(this.controller.getDeviceInformation().timeout);
        M_Message response = request.response;
        boolean salir = false;

        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            // Success here is a start-recording reply, not a plain ACK.
            if (M_ProtocolAnalyser.isStartRecordingResponse(response) == true)
            {
                // No analisis necesario
                // Recording started
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Register error response
                throw new Exception (Shared.getMessage("Error starting recording (nack)"));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(this.controller.getDeviceInformation().timeout);
            response = request.response;
        }

        throw new Exception (Shared.getMessage("Error starting recording (invalid)"));
    }

    /**
     * End recording tables
     */
    protected void endRecordingTables(ControllerConnection controllerWrite, M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {

        M_Message message = M_ProtocolConstructor.endRecordingTablesMessage(0, hasCRC);

        // This sets 60 s on the session connection, and the waits below allow the controller as long.
        controllerWrite.setTimeout(60000);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(60000);
        M_Message response = request.response;
        boolean salir = false;

        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            // The end-recording reply is analysed before returning, and any error from that
            // analysis reaches the caller.
            if (M_ProtocolAnalyser.isEndRecordingResponse(response) == true)
            {
                // End Recording
                M_ProtocolAnalyser.analyseEndRecordingResponse(response);
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Fallo
                // Nack end recording tables
                throw new Exception (Shared.getMessage("End recording response is NACK"));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(60000);
            response = request.response;
        }

        throw new Exception (Shared.getMessage("Error ending recording (invalid)"));
    }

    /**
     * Get the traffic records between from and to
     */
    public M_ControllerRealtimeCountingDetector[][] getTrafficDataPeriod (long from, long to) throws ServerException, Exception
    {
        // Always throws. Traffic records for a period are not served here.
        throw new ServerException("Not supported");
    }

    /*
     * Remove the subcontroller update when it is equal to the current subcontroller status
     */
    private void removeSubcontrollerUpdate(M_Controller controllerclone, int subcontroller)
    {
        // Removes the first pending update for this subcontroller that is equal in every
        // serialized field to the current status, meaning it has been applied. Any failure, such
        // as a null list, is ignored.
        try
        {
            // Obtener el estado actual del subcontrolador
            M_ControllerStatusSubcontroller statusSubcontroller = controllerclone.getDeviceStatus().getStatusSubcontroller(subcontroller);

            Iterator iterator = controllerclone.getDeviceStatus().lsubcontrollerUpdate.iterator();
            M_ControllerStatusSubcontroller updateSubcontroller;
            while (iterator.hasNext() == true)
            {
                updateSubcontroller = (M_ControllerStatusSubcontroller) iterator.next();
                if (updateSubcontroller.number == statusSubcontroller.number &&
                    Serialization.equals(statusSubcontroller, updateSubcontroller) == true)
                {
                    // Coincide alguno, quitarlo y retornar
                    controllerclone.getDeviceStatus().lsubcontrollerUpdate.remove(updateSubcontroller);
                    // Returning right after remove means the iterator is not used again after the
                    // list changes.
                    return;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Check whether the subcontroller states are different or not
     */
    private boolean stateSubcontrollerDifferent (M_ControllerStatusSubcontroller currentStatus, M_ControllerStatusSubcontroller updateStatus)
    {
        try
        {
            // Update fields at -1 do not count. userControlManual, plan and the recordable plan
            // are not compared here.
            if (updateStatus.adaptativeDetectors != -1 && updateStatus.adaptativeDetectors != currentStatus.adaptativeDetectors) return true;
            if (updateStatus.centralizedMode != -1 && updateStatus.centralizedMode != currentStatus.centralizedMode) return true;
            if (updateStatus.colorsMode != -1 && updateStatus.colorsMode != currentStatus.colorsMode) return true;
            if (updateStatus.controlComputerDirectGroups != -1 && updateStatus.controlComputerDirectGroups != currentStatus.controlComputerDirectGroups) return true;
            // Coordination mode counts only when neither side has planSelection 0. For example,
            // desired 2 against current 1 is not a difference while the current planSelection is
            // 0.
            if (updateStatus.coordinationMode != -1 && updateStatus.coordinationMode != currentStatus.coordinationMode)
                if (currentStatus.planSelection != 0 && updateStatus.planSelection != 0)
                    return true;
            if (updateStatus.emergency != -1 && updateStatus.emergency != currentStatus.emergency) return true;
            if (updateStatus.operationMode != -1 && updateStatus.operationMode != currentStatus.operationMode) return true;
            if (updateStatus.planSelection != -1 && updateStatus.planSelection != currentStatus.planSelection) return true;
        }
        catch (Exception ex) {}
        return false;
    }

    /**
     * Get the M_Controller connection
     * @return the ControllerConnection for M protocol
     */
    public ControllerConnection getControllerConnection()
    {
        // Connections are looked up by address and M port joined with a colon, so devices on the
        // same address and port share one connection.
        return Shared.getControllerConnection(controller.getDeviceInformation().address + ":" + controller.getDeviceInformation().portM);
    }

    /**
     * Builds a sample traffic demand response, starting at calendarStart
     */
    private M_Message generateExampleResponse (int subcontroller, Calendar calendarStart, Calendar calendarEnd, boolean hasCRC)
    {
        // Builds a synthetic bus-demand reply for test mode. If building fails, the empty message
        // created first is returned.
        M_Message response = new M_Message();

        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendarStart.getTimeInMillis());

            M_ProtocolWriter writer = new M_ProtocolWriter();
            writer.STX();
            writer.write(subcontroller);
            writer.write(0x3C); // message type 0x3C
            int numDemands = 10;
            for (int i = 0; i < numDemands; i++)
            {
                int line = i + 1;
                // Each value is split into two 7-bit bytes, high part first. For example, 300
                // gives (300 >> 7) & 0x7F = 2 and 300 & 0x7F = 44, while every value here is under
                // 128 and gives 0 and the value.
                int trackAngle = (i + 1) * 5;
                int vehicle = (i + 2) * 5;
                int delay = (i + 3) * 5;
                writer.write(line);
                writer.write((trackAngle >> 7) & 0x7F);
                writer.write((trackAngle >> 0) & 0x7F);
                writer.write((vehicle >> 7) & 0x7F);
                writer.write((vehicle >> 0) & 0x7F);
                writer.write((delay >> 7) & 0x7F);
                writer.write((delay >> 0) & 0x7F);

                writer.write(calendar.get(Calendar.DATE));
                writer.write(calendar.get(Calendar.MONTH) + 1);
                // Each date is written as day, month (1-based), two-digit year, hour, minute and
                // second.
                writer.write(calendar.get(Calendar.YEAR) - 2000);
                writer.write(calendar.get(Calendar.HOUR_OF_DAY));
                writer.write(calendar.get(Calendar.MINUTE));
                writer.write(calendar.get(Calendar.SECOND));

                long millis = (i + 1) * 60 * 1000;
                // The calendar is not reset between records, so each record starts where the last
                // one ended: record 0 covers start to +1 min, and record 1 covers +1 to +3 min.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);
                writer.write(calendar.get(Calendar.DATE));
                writer.write(calendar.get(Calendar.MONTH) + 1);
                writer.write(calendar.get(Calendar.YEAR) - 2000);
                writer.write(calendar.get(Calendar.HOUR_OF_DAY));
                writer.write(calendar.get(Calendar.MINUTE));
                writer.write(calendar.get(Calendar.SECOND));

                // Even records are granted (1, 0). Odd records are refused with a reason of 2^(i
                // mod 5): i = 1 gives 2, 3 gives 8, 5 gives 1, 7 gives 4 and 9 gives 16.
                boolean granted = (i % 2 == 0);
                if (granted == true)
                {
                    writer.write(0x01);
                    writer.write(0x00);
                }
                else
                {
                    writer.write(0x00);
                    int reason = (i % 5);
                    reason = (int) Math.pow(2, reason);
                    writer.write(reason);
                }

                // A block separator goes between records but not after the last one, which is
                // followed by the end marker instead.
                if (i < numDemands - 1) writer.EOB14();
            }

            writer.EOB12();
            writer.ETX(hasCRC);

            response = writer.createMessage(subcontroller);
        }
        catch (Exception ex)
        {
        }

        return response;
    }
}
