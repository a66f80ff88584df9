package art.servers.colorsserver.controller;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.M.M_ControllerStatus;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP_Demands;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_Configuration;
import art.library.model.devices.etd.EtdStatus;
import art.servers.ColorsServer;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDevice;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ControllerController
				extends ControllerDevice
{
	public class ControllerTrafficData
					extends Controller
	{
		public void run()
		{
			boolean second0Found = false;
			boolean query = false;
			while(exit == false)
			{
				try
				{
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int second = c.get(Calendar.SECOND);

					// Query counting detectors once per minute, retrying until it succeeds
					if((second == 0) || query)
					{
						// The loop wakes every 100 ms, so second 0 is seen about ten times; this
						// flag limits the query to the first of them.
						if(second0Found == false)
						{
							second0Found = true;
							query = true;

							if(ControllerController.this.controller.getDeviceConfiguration().lstrategicalDetector.size() > 0)
							{
								ControllerController.this.getCurrentCountingDetectors(ControllerController.this.controller);
								query = false;
							}
						}
					}
					else
					{
						// Re-arms the query once the minute has moved past second 0.
						second0Found = false;
					}
				}
				catch(Exception ex)
				{
				}

				try
				{
					sleep(100);
				}
				catch(Exception ex)
				{
				}
			}
		}
	};

	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

	public final static int MAX_RETRIES = 6;

	protected M_Controller controller = null;
	public boolean hasCRC = false;

	protected String name = null;

	protected EtdStatus etdStatus = null;

	protected int forceRealtime = -1;
	/**
	 * Holds one slot per subcontroller, filled with -1, which means no pending request.
	 */
	protected int[] forcedUserControlPlan = new int[1];	// Index by subcontroller, 0 -> subcontroller 1, 1 -> subcontroller 2,...
	protected int forceCentralized = -1;
	protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>();

	protected List<M_Controller> lcontroller = new ArrayList<M_Controller>();

	protected long lastQueryDetectorsRealtime = 0;
	protected long lastQueryGroupsRealtime = 0;
	protected long lastQueryStatus = 0;
	protected long lastQueryTrafficData = 0;
	protected long lastQueryTables = 0;

	protected boolean firstTime = true;
	
	private boolean usePRH = false;
	private boolean checkedPRH = false;

	private ControllerTrafficData controllerTrafficData = null;

	public M_ControllerCommands_SPTP_Demands commandsDemands = null;
	public M_SPTP_Configuration commandsConfiguration = null;

	public ControllerController(M_Controller controller,
																boolean hasCRC)
	{
		super(controller);
		this.controller = controller;
		forcedUserControlPlan[0] = -1;
		this.hasCRC = hasCRC;

		// The name prefixes every trace line; the list-based constructor also appends the
		// subcontroller count.
		name = "Controller " +
									controller.getIdentifier();
	}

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

		// Sized to the subcontroller list, so an empty list leaves no slots and no plan request
		// can be applied.
		forcedUserControlPlan = new int[lcontroller.size()];
		for(int i = 0;i < forcedUserControlPlan.length;i++)
		{
			forcedUserControlPlan[i] = -1;
		}
	}

	public M_Controller getController()
	{
		return controller;
	}

	public void run()
	{
		Shared.traceInformation(name, Shared.getMessage("Starting"));
		while(isInterrupted() == false && exit == false)
		{
			long startTimestamp = System.currentTimeMillis();
			try
			{
				if(art.servers.Shared.isServerEnabled())
				{
					// The traffic-data thread is only created once the server is enabled, and only
					// once; it is closed when this loop ends.
					if(controllerTrafficData == null)
					{
						controllerTrafficData = new ControllerTrafficData();
						controllerTrafficData.start();
					}

					//Stop controllers that are paused.
					if (forceCentralized == 0)stopController();
					
					else resumeController();			
					
					
					update();

				}
			}
			catch(Exception ex)
			{
			}

			try
			{
				// If the clock went backwards during update, the start is moved to now so the wait
				// below does not stretch by the size of the jump.
				if(startTimestamp > System.currentTimeMillis())
					startTimestamp = System.currentTimeMillis();
				// Each cycle starts about one second after the previous one began, plus the extra
				// 50 ms sleep; exit is checked every 50 ms during the wait.
				long stopTimestamp = startTimestamp + 1000;
				while(System.currentTimeMillis() < stopTimestamp)
				{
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
					sleep(1000);
				}
				catch(Exception ex2)
				{
				}
			}
		}

		if(controllerTrafficData != null)
			controllerTrafficData.close();
		Shared.traceInformation(name, Shared.getMessage("Finishing"));
	}
	//Stops the controller connection.
	public void stopController()
	{
		try
		{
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
		   getControllerConnection().resumeconnection();
		}
		catch(Exception ex)
		{
		}	
				
	}	
	
	
	/**
	 * Empty here; run calls it once per second while the server is enabled, and any exception it
	 * throws is swallowed.
	 */
	protected void update()
			throws ServerException,
					Exception
	{
	}	
	
	public M_Controller cloneController()
	{
		// The model is cloned so it can be changed without changing the model in memory.
		M_Controller controllerclone = (M_Controller)Serialization.clone(controller);
		if(controller.realtime == null)
			controller.realtime = new M_ControllerRealtime();
		// The clone receives the same realtime object as the in-memory controller, not a copy, so
		// clearing lpresence or lgroup below also empties the lists of the model's controller.
		controllerclone.realtime = controller.realtime;

		controllerclone.getDeviceRealtime().identifier = controllerclone.getIdentifier();

		if(controllerclone.getDeviceRealtime().lastTimestampUpdate <= 0)
			controllerclone.getDeviceRealtime().lastTimestampUpdate = System.currentTimeMillis();

		// While ACTIVATE_REALTIME is set this overrides any pending request, so a request to
		// switch realtime off never takes effect.
		if(ColorsServer.ACTIVATE_REALTIME == true)
			forceRealtime = 1;

		// forceRealtime is a one-shot request: -1 means none, 0 switches detector and group
		// realtime off, and 1 switches them on. It is reset to -1 once applied to a clone.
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

		if(controllerclone.getDeviceStatus().detectorsRealtime != 1)
			controllerclone.getDeviceRealtime().lpresence.clear();
		if(controllerclone.getDeviceStatus().groupsRealtime != 1)
			controllerclone.getDeviceRealtime().lgroup.clear();

		// Any value other than 0 or 1 is reduced to 0 so the published status holds only those two
		// states.
		if((controllerclone.getDeviceStatus().detectorsRealtime != 0) &&
						(controllerclone.getDeviceStatus().detectorsRealtime != 1))
			controllerclone.getDeviceStatus().detectorsRealtime = 0;
		if((controllerclone.getDeviceStatus().groupsRealtime != 0) &&
						(controllerclone.getDeviceStatus().groupsRealtime != 1))
			controllerclone.getDeviceStatus().groupsRealtime = 0;

		for(M_ControllerStatusSubcontroller subcontrollerStatus : controllerclone.getDeviceStatus().lsubcontroller)
		{
			// Same rule for each subcontroller: manual and plan user control are forced into 0 or
			// 1.
			if((subcontrollerStatus.userControlManual != 0) && (subcontrollerStatus.userControlManual != 1))
				subcontrollerStatus.userControlManual = 0;
			if((subcontrollerStatus.userControlPlan != 0) && (subcontrollerStatus.userControlPlan != 1))
				subcontrollerStatus.userControlPlan = 0;
		}
		// Slot i holds a one-shot request for subcontroller i + 1. A value of 0 or 1 is written to
		// that subcontroller's userControlPlan and the slot goes back to -1.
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

	public void offline(M_Controller controllerclone)
			throws Exception
	{
		// Without a subcontroller list only this device is updated in the model; the held
		// controller reference stays unchanged.
		if(lcontroller.size() == 0)
		{
			// firstTime is shared with disable, so the first of the two calls always logs. After
			// that the message is logged only when the offline alarm was not already set.
			if((controllerclone.alarms.alarm_offline <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.println(name, message);
			}

			controllerclone.setAlarm("alarm_offline", System.currentTimeMillis());

			// An empty update list is published as null rather than as an empty list.
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null)
			{
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			}

			M_ControllerStatus statusController = controllerclone.getDeviceStatus();
			if(statusController.lsubcontroller != null)
			{
				// A status with no subcontrollers gets one entry numbered after the device's own
				// subcontroller.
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
						// numberOfPaths is recomputed from the converted plan so it matches the
						// current configuration.
						ALUVISA_Plan plan = m_plan.toAluvisaPlan(configurationSubcontroller);
						m_plan.numberOfPaths = plan.getPaths().size();
					}
				}
			}

			// Realtime data is dropped while offline; a failure here, such as a missing list, must
			// not stop the model update below.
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
			if((controllerclone.alarms.alarm_offline <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.println(name, message);
			}

			controllerclone.setAlarm("alarm_offline", System.currentTimeMillis());

			// The listener address, ports and service name of this server are written into the
			// device information before the subcontroller devices are published.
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

			// Each subcontroller device in the model is replaced by an offline copy derived from
			// this clone.
			for(M_Controller m_controllerSubcontroller : lcontroller)
			{
				M_Controller m_subcontroller = getSubcontrollerOffline(controllerclone, m_controllerSubcontroller);
				M_Controller m_subcontrollerCurrent = (M_Controller)Shared.model.getDevice(m_controllerSubcontroller.getIdentifier());
				Shared.model.updateDevice(m_subcontrollerCurrent, m_subcontroller);
			}

			// From here on this object holds the clone, so later clones start from the offline
			// state.
			controller = controllerclone;

			try
			{
				// Conversion failures are ignored so the query timestamps below are still reset.
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception ex)
			{
			}
		}

		// Zeroing every timestamp makes all queries due at once when the controller is next
		// polled.
		lastQueryDetectorsRealtime = 0;
		lastQueryGroupsRealtime = 0;
		lastQueryStatus = 0;
		lastQueryTrafficData = 0;
		lastQueryTables = 0;	
	}

	public void disable(M_Controller controllerclone)
			throws Exception
	{
		if(lcontroller.size() == 0)
		{
			// As in offline, firstTime makes the first call log even if the disabled alarm is
			// already set.
			if((controllerclone.alarms.alarm_disabled <= 0) || (firstTime == true))
			{
				firstTime = false;

				String message = art.servers.Shared.getMessage("Controller disabled");
				art.servers.Shared.println(name, message);
			}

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

			// Only this device is updated in the model; the held controller reference stays
			// unchanged.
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

			for(M_Controller m_controllerSubcontroller : lcontroller)
			{
				M_Controller m_subcontroller = getSubcontrollerOffline(controllerclone, m_controllerSubcontroller);
				M_Controller m_subcontrollerCurrent = (M_Controller)Shared.model.getDevice(m_controllerSubcontroller.getIdentifier());
				Shared.model.updateDevice(m_subcontrollerCurrent, m_subcontroller);
			}

			// Replaces the held controller, as offline does, so later clones start from the
			// disabled state.
			controller = controllerclone;

			try
			{
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception ex)
			{
			}
		}

		lastQueryDetectorsRealtime = 0;
		lastQueryGroupsRealtime = 0;
		lastQueryStatus = 0;
		lastQueryTrafficData = 0;
		lastQueryTables = 0;
	}

}
