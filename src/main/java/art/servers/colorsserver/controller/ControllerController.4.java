package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommandsSpecialDemand;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;
import java.util.ArrayList;
import java.util.List;

/**
 * Device controller that turns recordable plan and special demand commands into protocol messages
 * for one controller. Every public action ends by recording its DeviceAction with
 * Shared.model.addAction, with result code 1 on success and 2 on failure.
 */
public class ControllerController extends ControllerDevice {
	
	protected M_Controller controller=null;
	/**
	 * Passed to every M_ProtocolConstructor call, so all messages built here share the same CRC
	 * setting.
	 */
	public boolean hasCRC = false;
	protected String name = null;
	/**
	 * Holds at most one entry per subcontroller number. The find-or-add loops below keep this so,
	 * and each entry holds the recordable plan last sent to that subcontroller.
	 */
	protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller> (); // used to set plans
	
	/* set plan */
	
	private DeviceAction createForceCycleRecordablePlan (int number, M_ControllerCommands command,InteropParameters parameters) {
		// the recordable plan is built from the current plan of the subcontroller, then its cycle and splits are forced
		
		DeviceAction result = null;
		// The recordable plan is taken from the subcontroller's current plan. Its cycle is then
		// forced, and then its split percentages. Any failure sets command.recordablePlan back to
		// null, so callers never see a half-forced plan.
		String language = (String) parameters.getParameterValue("language");
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		try {
			
			M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			M_SubcontrollerConfiguration configurationSubcontroller = controller.getDeviceConfiguration().getSubcontroller(number);
			
			command.recordablePlan = configurationSubcontroller.getAluvisaPlan(statusSubcontroller.plan);
			
			// The forced split list is laid out for one structure, so it cannot be applied to a
			// plan with a different structure.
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
			
			// The split percentages arrive as boxed numbers and are narrowed to float for
			// changeSplitPercentages. This step runs after changeCycle, so the splits are applied
			// to the already forced cycle.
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
	 * Checks the recordable plan against the subcontroller's tables, stores a copy of its values
	 * in lsubcontrollerUpdate, sends it, and then sends the set plan command. A missing
	 * subcontroller or any unexpected exception is reported through the outer catch as result 2.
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
				
				// verify the structure of the recordable plan exists -- if it doesn't return an error
				try {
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
				M_IntergreensPositionTimes itt = sc.getIntergreensPositionTimes(tit);
				int nTransitionTables = itt.number;
				try {
					// Called only to confirm that a table with this number exists. An exception
					// from it becomes the failure message.
					sc.getIntergreenToTimeTable(nTransitionTables);
				} catch (Exception se) {
					DeviceActionResult actionresult = new DeviceActionResult((byte) 2,se.getMessage());
					result.setResult(actionresult);	
					Shared.model.addAction(result);
					return result;
				}
				
				// get the minimum and extension times tables
				M_MinimumExtension mex = sc.getMinimumExtension(command.recordablePlan);
				// This table number is sent with the plan, and its minimum times bound each phase
				// below.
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
				// The stored copy is updated before anything is sent. If a send then fails, the
				// copy still holds the new values.
				for (M_ControllerStatusSubcontroller cstatus : lsubcontrollerUpdate){
					if (cstatus.number == number){
						found = true;
						if (cstatus.recordablePlan == null)
							cstatus.recordablePlan = new M_Plan();
						cstatus.recordablePlan.controlMode = aluvisaplan.controlMode;
						cstatus.recordablePlan.minimumAndExtensionTimesTable = mexDefaultTable;
						cstatus.recordablePlan.offset = aluvisaplan.offset;
						// The stored recordable plan is always given number 0 and is not tied to a
						// numbered plan.
						cstatus.recordablePlan.number = 0;
						cstatus.recordablePlan.structure = aluvisaplan.structure;
						cstatus.recordablePlan.transitionsToTimesTable = nTransitionTables;
						// Phase times are rebuilt from scratch, in the same order as
						// aluvisaplan.lPhase.
						cstatus.recordablePlan.lPhaseTime.clear();
						for (ALUVISA_Phase phase : aluvisaplan.lPhase){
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
	 * Runs the same checks and the same bookkeeping as setRecordablePlanSubcontroller, but only
	 * sends the recordable plan. No set plan command follows, so the running plan is not switched.
	 */
	public DeviceAction saveRecordablePlanSubcontroller(int number, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
		DeviceAction result = null;		
		String language = (String) parameters.getParameterValue("language");		
		result = new DeviceAction(controller,parameters,command);
		result.actionName = command.getActionName();
		
		 try {
			 M_ControllerStatusSubcontroller statusSubcontroller = controller.getDeviceStatus().getStatusSubcontroller(number);
			 ALUVISA_Plan aluvisaplan = command.recordablePlan;
			 // 256 itself is accepted; only larger offsets are rejected.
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
				
				// Only the first link picks the intergreen table; an empty list ends in the
				// generic failure result.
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
					// Minimums are matched to phases by position, so a longer phase list fails in
					// the outer catch.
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
						// An existing entry's plan object is reused here, not recreated.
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
				
				M_Message smessage = M_ProtocolConstructor.setRecordablePlan(aluvisaplan, number, nTransitionTables, mexDefaultTable, hasCRC);
				// Success means only that the message was handed to the connection; no reply is
				// read here.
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
				// The demand is passed through unchecked, and its validation is left to the
				// message constructor.
				M_Message smessage = M_ProtocolConstructor.selectSpecialDemand(demand,number, hasCRC);
				getControllerConnection().send(smessage.toByteArray());
				
				// Reported as success as soon as the message is sent; no acknowledgement is
				// awaited.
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
	 * Mirrors selectSpecialDemandSubcontroller, and reads the demand to cancel from the same
	 * specialDemandSelection field.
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
						
				M_ControllerCommandsSpecialDemand demand = command.specialDemandSelection;
				M_Message smessage = M_ProtocolConstructor.cancelSpecialDemand(demand,number, hasCRC);
				getControllerConnection().send(smessage.toByteArray());
				
				// Reported as success as soon as the message is sent; no acknowledgement is
				// awaited.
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

}
