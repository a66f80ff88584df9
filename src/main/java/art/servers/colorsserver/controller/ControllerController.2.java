package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP_OperationMode;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;
import java.util.ArrayList;
import java.util.List;

public class ControllerController extends ControllerDevice {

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
	 * Current name, primarily used for logging purposes.
	 */
	protected String name = null;
	
	/**
	 * Current 'centralized' state mode of the controller.
	 */
	protected int forceCentralized = -1;

	/**
	 * Array of subcontroller controllers.
	 * <p>This collections of controllers contains instances of controllers that represent each individual
	 * subcontroller.</p>
	 */
	protected List<M_Controller> lcontroller = new ArrayList<M_Controller>();

	/**
	 * Set until the first "Controller online" message has been printed.
	 */
	protected boolean firstTime = true;

	/**
	 * Marks the controller online from a freshly read clone. Without subcontroller controllers the
	 * clone is merged into the current controller; otherwise each subcontroller device is updated
	 * from its own slice and the clone becomes the current controller.
	 */
	public void online(M_Controller controllerclone) throws ServerException, Exception {
		if(lcontroller.size() == 0) {
			// The online message is printed only on a transition out of offline, or on the very
			// first call.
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
			// Any one subcontroller in mode 0 raises alarm_off and any in mode 1 raises
			// alarm_flashing; with several subcontrollers both alarms can be set at once.
			for(M_ControllerStatusSubcontroller statusSubcontroller: controllerclone.getDeviceStatus().lsubcontroller) {
				if(statusSubcontroller.colorsMode == 0)
					alarm_off = true;
				if(statusSubcontroller.colorsMode == 1)
					alarm_flashing = true;
			}
			controllerclone.setAlarm("alarm_off", alarm_off);
			controllerclone.setAlarm("alarm_flashing", alarm_flashing);
			
			// Manual control forces local control on every subcontroller. Once it clears, local
			// control is reset only where userControlManual is 0, so a subcontroller under manual
			// user control stays local.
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
			
			for(M_SubcontrollerConfiguration subcontrollerConfiguration: controllerclone.getDeviceConfiguration().lsubcontroller) {
				// The cycle time is stored before converting, and numberOfPaths is the path count
				// of that converted plan, so both match the plan being published.
				for(M_Plan m_plan: subcontrollerConfiguration.lplan) {
					m_plan.cycleTime = this.calculateCycleTime(m_plan, controllerclone, subcontrollerConfiguration.number);
					ALUVISA_Plan plan = m_plan.toAluvisaPlan(subcontrollerConfiguration);
					m_plan.numberOfPaths = plan.getPaths().size();
				}
			}			
			
			// An empty update list is stored as null before the model update.
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null && controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
				controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			Shared.model.updateDevice(controller, controllerclone);
			
			// A conversion failure is ignored, so it never blocks or undoes the online update
			// already applied.
			try { controller.getDeviceConfiguration().toAluvisa(); } catch(Exception exception) { }
		}
		else if(lcontroller.size() > 0) {
			if(controllerclone.alarms.alarm_offline > 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.println(name, message);
			}
			controllerclone.setAlarm("alarm_offline", false);
			controllerclone.setAlarm("alarm_disabled", false);
			controllerclone.setAlarm("alarm_invalid", false);
			
			// Server addresses are written on the parent clone only; subcontroller copies replace
			// the information object and so do not take these values.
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
				// Each subcontroller device receives a filtered copy of the full clone, so its
				// configuration, status and realtime only hold the entries whose number matches
				// its own subcontroller.
				M_Controller m_subcontroller = this.getSubcontrollerOnline(controllerclone, m_controllerSubcontroller);
				M_Controller m_subcontrollerCurrent = (M_Controller)Shared.model.getDevice(m_controllerSubcontroller.getIdentifier());
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate != null && controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0)
					controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
				Shared.model.updateDevice(m_subcontrollerCurrent, m_subcontroller);
				
				try { m_subcontrollerCurrent.getDeviceConfiguration().toAluvisa(); } catch(Exception exception) { }
			}			
			
			// In this branch the clone replaces the controller object outright, after every
			// subcontroller device has been updated from it. The branch without subcontrollers
			// instead merges the clone into the existing object through updateDevice.
			this.controller = controllerclone;

			try { controller.getDeviceConfiguration().toAluvisa(); } catch(Exception exception) { }
		}
	}
	
	/**
	 * Builds the slice of a controller for one subcontroller, like getSubcontrollerOnline but
	 * without recomputing alarms or local control.
	 */
	private M_Controller getSubcontrollerOffline(M_Controller controllerInput, M_Controller m_controllerSubcontroller) {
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
		
		return m_subcontroller;
	}

	/**
	 * Builds the slice of a controller for one subcontroller, keeping only configuration, status,
	 * pending update and realtime entries with that subcontroller number, and with realtime tagged
	 * with the subcontroller device identifier.
	 */
	private M_Controller getSubcontrollerOnline(M_Controller controllerInput, M_Controller m_controllerSubcontroller) {
		int subcontroller = m_controllerSubcontroller.getDeviceInformation().subcontroller;
		M_Controller m_subcontroller = (M_Controller)Serialization.clone(controllerInput);
		m_subcontroller.realtime = (DeviceRealtime)Serialization.clone(controllerInput.getDeviceRealtime());
		m_subcontroller.getDeviceRealtime().identifier = m_controllerSubcontroller.getIdentifier();
		// The information object is assigned, not cloned, so the copy keeps the subcontroller
		// device's own identity and server data instead of the parent's.
		m_subcontroller.information = m_controllerSubcontroller.getDeviceInformation();
		// Entries are gathered first and removed with removeAll afterwards, because removing
		// inside the for-each would throw ConcurrentModificationException. If no entry matches the
		// subcontroller number, the list ends up empty.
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
		
		
		// Alarms are computed from the filtered status list, so a subcontroller only reports off
		// or flashing for its own colors mode.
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
		
		if(controllerInput.getAlarm("alarm_manual_control") > 0) {
			for(M_ControllerStatusSubcontroller statusSubcontroller: controllerInput.getDeviceStatus().lsubcontroller) {
				statusSubcontroller.localControl = 1;
			}
		}
		else if(controllerInput.getAlarm("alarm_manual_control") <= 0) {
			for(M_ControllerStatusSubcontroller statusSubcontroller: controllerInput.getDeviceStatus().lsubcontroller) {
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
		// Splits the incoming command into single-purpose commands, each producing its own
		// DeviceAction; a field left at -1 or null is not requested. The returned array keeps the
		// order in which the actions were run.
		List<DeviceAction> result = new ArrayList<DeviceAction>();
		
		M_ControllerCommands m_controllerCommands = (M_ControllerCommands)parameters.getBodyContentValue(M_ControllerCommands.class);
		Shared.println(name, this.controller.getIdentifier() + " - Commands:");
		Shared.println(name, Serialization.toPrettyString(m_controllerCommands));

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

		// Colors mode, operation mode, manual user control, emergency and the SPTP operation mode
		// are sent together as one state change, which may return several actions.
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
			
			// These settings are fixed for every state change issued here, whatever the request
			// holds.
			int planSelection = -1;
			int coordinationMode = 2;
			int centralizedMode = 1;
			int controlComputerDirectGroups = 0;
			int adaptative = 0;
			int adaptativeDetectors =0;
			result.addAll(this.setStateSubcontroller(subcontroller, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, command));
		}
		
		// Starts from the subcontroller's current userControlPlan. A requested value replaces it
		// before the plan commands below, so it decides them within the same call. For example, a
		// current value of 0 with a request of 1 plus a recordable plan applies the plan instead
		// of saving it.
		int userControlPlan = controller.getDeviceStatus().getStatusSubcontroller(subcontroller).userControlPlan;
		
		if(m_controllerCommands.userControlPlan != -1) {
			userControlPlan = m_controllerCommands.userControlPlan;
			M_ControllerCommands command = new M_ControllerCommands();
			command.userControlPlan = m_controllerCommands.userControlPlan;
			result.add(this.setUserControlPlan(subcontroller, parameters, command));
		}
		// With userControlPlan at 1 a recordable plan is applied; otherwise it is only saved.
		// Local plans and forced cycles are skipped unless it is 1.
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
		if(m_controllerCommands.localPlan != -1 && userControlPlan == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.localPlan = m_controllerCommands.localPlan;
			result.add(this.setLocalPlanSubcontroller(subcontroller, parameters, command));
		}
		
		if(m_controllerCommands.forceCycle != null && userControlPlan == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.forceCycle = m_controllerCommands.forceCycle;
			result.add(this.createForceCycleRecordablePlan(subcontroller, command, parameters));
			// The force-cycle action may fill command.recordablePlan; only then is that plan
			// applied as a second action.
			if(command.recordablePlan != null)
				result.add(this.setRecordablePlanSubcontroller(subcontroller, parameters, command));
		}
			
		// updateTime, clearAlarms and shiftPhase only run for the value 1, while realtime runs for
		// any value other than -1.
		if(m_controllerCommands.updateTime == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.updateTime = m_controllerCommands.updateTime;
			result.add(this.updateTime(parameters, command));
		}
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
		
		
		return result.toArray(new DeviceAction[result.size()]);
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// CONTROLLER MODE ACTION
	//  
	///////////////////////////////////////////////////////////////////////
	
	public DeviceAction centralized(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		// Sets the controller-wide centralized mode. The subcontroller is only checked for
		// existence, since forceCentralized is a single field shared by all subcontrollers. Values
		// other than 0 or 1 change nothing but are still recorded as success.
		String language = (String)parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(this.controller, parameters, command);
		action.actionName = command.getActionName();
		try {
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

}
