package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP_Demands;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.SPTP.M_SPTP_Configuration;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand_Result;
import art.library.persistence.Persistence;
import art.servers.ColorsServer;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_ControllerComunicator;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ControllerController extends ControllerDevice
{	
	/**
	 * Device
	 */
	protected M_Controller controller = null;
	/**
	 * hasCRC
	 */
	public boolean hasCRC = false;
	/**
	 * Name
	 */
	protected String name = null;
	/**
	 * List of subcontrollers to Update
	 */
	protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>();	
	/**
	 * List of Commands
	 */
	protected List<M_Controller> lcontroller = new ArrayList<M_Controller>();
	/**
	 * Commands Demands
	 */
	public M_ControllerCommands_SPTP_Demands commandsDemands = null;
	/**
	 * Commands Configuration
	 */
	public M_SPTP_Configuration commandsConfiguration = null;
	
	
	/**
	 * Activate sending of SPTP configuration tables
	 * @param subcontroller Subcontroller index
	 * @param parameters List of parameters
	 * @param command Command to activate sending of SPTP configuration tables
	 * @throws SerializationException
	 */
	public DeviceAction sendSPTPConfiguration(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException
	{		
		String language = (String)parameters.getParameterValue("language");
		DeviceAction action = new DeviceAction(controller, parameters, command);
		action.actionName = command.getActionName();
		try
		{
			M_SubcontrollerConfiguration subcontrollerConfiguration = controller.getDeviceConfiguration().getSubcontroller(subcontroller);
			// The subcontroller index must exist in the device configuration, otherwise the action
			// is recorded with result 2.
			if(subcontrollerConfiguration==null)
				throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
			
			// The raw configuration is printed before deserializing, so it is visible even when
			// deserialization fails.
			Shared.println(name, command.sptp.configuration);
			// Only stores the configuration; the tables are written to the controller by
			// sendSPTPConfigurationToController.
			commandsConfiguration = (M_SPTP_Configuration)Serialization.deserialize(M_SPTP_Configuration.class, command.sptp.configuration);
			
			String resource = Serialization.toPrettyString(commandsConfiguration);
			Shared.traceInformation(name, "Activate sending of SPTP configuration tables",resource);
			
			// Result 1 means the request was accepted; result 2 carries the exception message.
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
			
			// Stores the same demands object held by the command, not a copy of it.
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
	 * Requires commandsDemands to be set by getBusDemandsController; start and end times are epoch
	 * milliseconds. Every failure is only traced, and commandsDemands stays set.
	 */
	public void getBusDemandsControllerReal(int subcontroller) throws SerializationException
	{		
		try
		{
			SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			M_SubcontrollerConfiguration subcontrollerConfiguration = controller.getDeviceConfiguration().getSubcontroller(subcontroller);
			if(subcontrollerConfiguration==null)
				throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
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
			
			// In SPTP test mode nothing is sent to the controller; a generated response is
			// analysed instead, and both frames are logged as hex.
			if(ColorsServer.TEST_SPTP)
			{
				String s = "Get Bus detections >> ";
				byte buffer[] = command.toByteArray();
				for (int i = 0; i < buffer.length; i++)
				{
					// A negative byte is printed unsigned, so 0xFF appears as " FF" and 0x1A as "
					// 1A".
					s = s  + String.format(" %02X", (byte) buffer[i]);
				}
				Shared.traceInformation(name, s);
				
				request.response = generateExampleResponse(subcontroller, calendarStart, calendarEnd, hasCRC);
				s = "Get Bus detections << ";
				buffer = request.response.toByteArray();
				for (int i = 0; i < buffer.length; i++)
				{
					s = s  + String.format(" %02X", (byte) buffer[i]);
				}
				Shared.println(name,s);
			}
			else
			{
				getControllerConnection().addM_Request(request);
				request.waitResponse(controller.getDeviceInformation().timeout);
			}
			Shared.traceInformation(name, "Received response for bus demands",resource);
			M_ProtocolAnalyser.analyseGetBusDemandsResponse(controller.getIdentifier(), request.response, subcontroller);
			Shared.traceInformation(name, "Analysed correctly response for bus demands",resource);
			// Cleared only after the response has been analysed without an exception.
			commandsDemands = null;
		}
		catch(Exception exception)
		{
			Shared.printstack(name, exception);
			Shared.traceError(name, "Get Bus demands from controller",exception);
		}
	}
	
	public void sendSPTPConfigurationToController(int subcontroller, M_SPTP_Configuration configuration) throws SerializationException
	{		
		try
		{
			String resource = Serialization.toPrettyString(configuration);
			Shared.traceInformation(name, "Sending SPTP configuration",resource);
			M_ControllerComunicator comunicator = new M_ControllerComunicator(controller, this);
			comunicator.writeSPTPTables(subcontroller, controller.getDeviceInformation().configurationCode,controller.getDeviceInformation().controllerNumber,configuration);
			Shared.traceInformation(name, "Sent SPTP configuration",resource);
			// Cleared only after the tables were written without an exception; on failure the
			// pending configuration remains set.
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
		PreparedStatement statement = null;
        ResultSet resultSet = null;
		try
		{
			SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// Defaults: from the epoch up to now, and offset and limit -1, which add no OFFSET or
			// LIMIT clause. A limit of 0 also means no limit.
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
			
			// Uses the first historical persistence; an empty list throws and is rethrown as
			// SerializationException.
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
			
	        //Execute count query to know the results
	        try 
	        {
	            // Both date bounds are inclusive. The total ignores offset and limit, so it gives
	            // the full size for paging.
	            String query = "SELECT COUNT(*) FROM SPTP_DEMANDS WHERE activation>=? AND activation<=?";
	            statement = persistence.getPreparedStatement(query);
	            statement.setLong(1, from);
	            statement.setLong(2, to);
	            
	            Shared.traceInformation(name,"Getting bus demands - count query", statement.toString());
	            
	            resultSet = statement.executeQuery();
	            if(resultSet.next())
	            {
	                result.total = resultSet.getInt(1) ;
	            }
	        }
	        finally
	        {
	            //Close resources
	            try{ resultSet.close(); }catch(Exception ex){};
	            try{ statement.close(); }catch(Exception ex){};
	        }
	        
	        //Execute query
	        try 
	        {
	            String query = "SELECT value FROM SPTP_DEMANDS WHERE activation>=? AND activation<=?";
	            // Sorting by activation keeps pages stable between calls with different offsets.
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
	            while(resultSet.next())
	            {
	                // Get value
	                String value = resultSet.getString(1);
	                // Deserialize value
	                M_SPTP_Demand demand = (M_SPTP_Demand)Serialization.deserialize(M_SPTP_Demand.class, value);
	                
	                // Appends to the caller's list without clearing it.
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
			throw new SerializationException(Shared.getMessage("Error getting bus demands"), exception);
		}
		finally 
	    {
	        //Close resources
	        try{ resultSet.close(); }catch(Exception ex){};
	        // The same statement and result set are closed again here; closing an already closed
	        // JDBC object has no effect.
	        try{ statement.close(); }catch(Exception ex){};
	    }
	}
	
	/**
	 * Stores each demand in the historical database in order. The first failure stops the loop,
	 * and demands already stored stay stored.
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
	 * Merges the pending subcontroller updates in lsubcontrollerUpdate into the clone's update
	 * list. The first clone entry with the same number is updated from the pending one, later
	 * entries with that number are dropped, and a pending entry with no match is appended. Any
	 * exception ends the method silently; if it comes before the pending list is cleared, the
	 * pending entries stay.
	 */
	public void checkNewUpdateCommands(M_Controller controllerclone)
	{
		try
		{
			List<M_ControllerStatusSubcontroller> lremove = new ArrayList<M_ControllerStatusSubcontroller>();			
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
								// Duplicates are collected in lremove and removed after the loops,
								// because removing from the list while iterating over it would
								// throw ConcurrentModificationException.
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
			
			lsubcontrollerUpdate.clear();
			lremove.clear();
			// Used as a set of subcontroller numbers so the first entry per number is kept. For
			// example, numbers 2, 3, 2 become 2, 3.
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
				// An empty update list is stored as null, so null means there are no pending
				// updates; checkUpdateStatus tests for null before removing.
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
			// With no entries in lcontroller the clone is published through the model; otherwise
			// only the local reference is replaced.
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
	 * Subcontrollers are numbered from 1 to the configured count, inclusive. For each one, every
	 * difference between the requested update and the current status is sent as a command. A
	 * failure for one subcontroller skips it and leaves its update entry in place.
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
					
					
					if(statusSubcontrollerUpdate.recordablePlan!=null && currentStatusSubcontroller.recordablePlan!=null)
					{
						if(!Serialization.equals(statusSubcontrollerUpdate.recordablePlan, currentStatusSubcontroller.recordablePlan))
						{
							remove = false;
							M_ControllerCommands command = new M_ControllerCommands();
							command.recordablePlan = new ALUVISA_Plan();
							command.recordablePlan.initialise(controllerclone.getDeviceConfiguration().getSubcontroller(currentStatusSubcontroller.number), statusSubcontrollerUpdate.recordablePlan);
							InteropParameters parameters = new InteropParameters();
							// Commands raised from pending updates are issued on the server's
							// behalf, with a fixed language and the user name "system".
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
					
					if(stateSubcontrollerDifferent(currentStatusSubcontroller, statusSubcontrollerUpdate))
					{
						remove = false;
						M_ControllerCommands command = new M_ControllerCommands();
						// Activation is always sent as 0 from this path.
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
					// A plan change is acted on only when both the current and the requested
					// planSelection are non-zero. Plan 0 sends a command with no local plan, and a
					// positive plan sends it as the local plan. A negative plan sends nothing but
					// still keeps the update entry.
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
					// The update entry is removed only when no difference was found, so it is
					// checked again on later passes until the status matches.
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
	
}
