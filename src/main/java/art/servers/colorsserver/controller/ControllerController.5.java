package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatus;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;
import java.util.ArrayList;
import java.util.List;

/**
 * Device-side handlers for plan, user-control, time and realtime commands. Each returns or appends
 * an action whose result is 1 on success and 2 on failure, and each action is also added to
 * Shared.model.
 */
public class ControllerController extends ControllerDevice{
	protected M_Controller controller = null;
	/**
	 * Passed to setPlan and setDateTime. HTR is built without it.
	 */
	public boolean hasCRC = false;
	protected String name = null;
	/**
	 * Stays -1 until setRealtime receives 0 or 1.
	 */
	protected int forceRealtime = -1;
	/**
	 * Holds a single slot, so only subcontroller 1 gives a valid index in setUserControlPlan.
	 */
	protected int forcedUserControlPlan[] = new int[1];
	/**
	 * At most one entry per subcontroller number, because a new entry is added only when no entry
	 * with that number exists.
	 */
	protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
		

	

	
	/**
	 * Validates the subcontroller and plan, records the plan in lsubcontrollerUpdate, then
	 * delegates to sendLocalPlanSubcontroller. That method records the plan again and adds its own
	 * actions to the model. Its returned list is not used here.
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
				// The returned plan is ignored. A missing plan is detected only by this call
				// throwing, and it is reported with e.toString().
				subcontrollerConfiguration.getMPlan(commands.localPlan);
			}catch (Exception e) {
				DeviceActionResult result= new DeviceActionResult((byte) 2, e.toString());
				action.setResult(result);
				Shared.model.addAction(action);
				return action;
			}
			
			
			
			boolean find = false;
			// Every entry matching the number is updated. By the rule on the list there is at most
			// one.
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
			sendLocalPlanSubcontroller(subcontroller , parameters, commands);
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
	 * Any subcontroller other than 1 overruns the one-slot array. The exception is caught and
	 * reported as result 2.
	 */
	public  DeviceAction setUserControlPlan(int subcontroller, InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
	 	String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller ,  parameters,commands);		
	 	action.actionName = commands.getActionName();
	 	
	 	try{
	 		this.forcedUserControlPlan[(subcontroller-1)] = commands.userControlPlan;
			// Only a zero plan resets the subcontroller state. Any other value is only stored.
			if(commands.userControlPlan ==0){
				M_ControllerCommands command = new M_ControllerCommands();
				int planSelection = 0;
				int coordinationMode =2;
				int centralizedMode =1;
				int controlComputerDirectGroups =0;
				int adaptative = 0;
				int adaptativeDetectors = 0;			
				// The actions returned by setStateSubcontroller are not added to this result.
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
	 * The state change is sent before the configuration and recordable-plan checks. If a check
	 * fails, the state actions remain in the returned list next to the failed action.
	 */
	public  List<DeviceAction> setPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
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
			
			//Chequeamos que exista el plan recordable
			M_ControllerStatus status = controller.getDeviceStatus();
			// If the status or this subcontroller's entry is null, the field access throws. The
			// catch reports this as result 2.
			M_ControllerStatusSubcontroller statusSubcontroller = status.getStatusSubcontroller(subcontroller);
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
					// Plan 0 is recorded here, matching the plan sent below.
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
			// Start cycle 0. The plan number is fixed at 0, not taken from commands.
			M_Message message = M_ProtocolConstructor.setPlan(0, startCycle, subcontroller, hasCRC);
			getControllerConnection().send(message.toByteArray());
			
			// This is set only after send returns. If sending throws, the local status keeps its
			// previous value.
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
	 * Does not check that commands.localPlan exists. setLocalPlanSubcontroller performs that check
	 * before calling this method.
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
			// Sends commands.localPlan with start cycle 0.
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
			// The time sent is one second ahead of now, e.g. a clock at 10:00:00.000 sends
			// 10:00:01.000. The time is sent before HTR.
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
		
	
	public  DeviceAction setRealtime(InteropParameters parameters, M_ControllerCommands commands) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller , parameters, commands);		
	 	action.actionName = commands.getActionName();
	 	try{
	 		// Values other than 0 or 1 leave forceRealtime unchanged but still report success.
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
}
