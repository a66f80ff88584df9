/*
 * Polls one traffic-light controller on several independent timers and writes the results into a
 * cloned controller model. Each update compares the current time with the last-query fields
 * inherited from ControllerController against the device's polling intervals, and clones the
 * controller when any poll is due. It then runs table, realtime, slow-status, fast-status and
 * traffic-data queries against that clone. The slow-status pass also compares the controller clock
 * with the server clock and resets it when it drifts too far. Afterwards, pending update commands
 * are checked, the clone is marked disabled or online depending on forceCentralized, and
 * checkUpdateStatus runs; an exception inside that sequence marks the clone offline instead.
 */
package art.servers.colorsserver.controller;

import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.configuration.Configuration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ControllerDynamicController extends ControllerController{
	private SimpleDateFormat sdh=new SimpleDateFormat("HH:mm");
	/**
	 * Time of the last slow-status poll; starting at 0 makes the slow poll due on the first
	 * update.
	 */
	private long lastTimestamp=0;
	private int status=3;
	
	/**
	 * Builds the display name from the localized "Controller junction " message plus the
	 * controller's name and number, and hands it to the base class through setName.
	 */
	public ControllerDynamicController(M_Controller controller,boolean hasCRC)
	{
		super(controller,hasCRC);
		name=Shared.getMessage("Controller junction ")+" "+controller.information.name+" - "+controller.information.number;
		super.setName(name);
	}

	public ControllerDynamicController(M_Controller controller,List<M_Controller> lcontroller,boolean hasCRC)
	{
		super(controller,lcontroller,hasCRC);
		name=Shared.getMessage("Controller junction ")+" "+controller.information.name+" - "+controller.information.number;
		super.setName(name);
	}
	
	@Override
	public void update() throws ServerException,Exception
	{
		long time=((Configuration)Shared.configuration).detail.statusTime;
		// Both realtime flags need the interval to have elapsed and the matching status flag to
		// equal 1, so a feed whose flag is not 1 is never polled however much time has passed.
		boolean queryDetectorsRealtime=(System.currentTimeMillis()-lastQueryDetectorsRealtime)>=(controller.getDeviceInformation().pollingRealtime*1000L)&&(controller.getDeviceStatus().detectorsRealtime==1);
		boolean queryGroupsRealtime=(System.currentTimeMillis()-lastQueryGroupsRealtime)>=(controller.getDeviceInformation().pollingRealtime*1000L)&&(controller.getDeviceStatus().groupsRealtime==1);
		// The slow status poll measures from lastTimestamp and the fast one from lastQueryStatus,
		// and each branch resets its own. With pollingStatus 5 and statusTime 12, the slow
		// threshold is 5*12*1000 = 60000 ms.
		boolean queryStatusSlow=(System.currentTimeMillis()-lastTimestamp)>=(controller.getDeviceInformation().pollingStatus*time*1000);
		boolean queryStatusFast=(System.currentTimeMillis()-lastQueryStatus)>=(controller.getDeviceInformation().pollingStatus*1000L);
		boolean queryTrafficData=(System.currentTimeMillis()-lastQueryTrafficData)>=(controller.getDeviceInformation().pollingTrafficData*1000L);
		boolean queryTables=(System.currentTimeMillis()-lastQueryTables)>=(controller.getDeviceInformation().pollingTables*1000L);
		// The clone is made only when some poll is due; every query below writes into the clone
		// rather than the live controller.
		M_Controller controllerclone=null;
		if((queryDetectorsRealtime)||(queryGroupsRealtime)||(queryStatusSlow)||(queryTrafficData)||(queryTables)||(queryStatusFast))
			controllerclone=cloneController();
		try{controllerclone.getDeviceConfiguration().toAluvisa();}catch(Exception e){}
		// The query block runs only when forceCentralized is non-zero or no poll is due; otherwise
		// the clone goes straight to disable.
		if(((!queryDetectorsRealtime)&&(!queryGroupsRealtime)&&(!queryStatusSlow)&&(!queryTrafficData)&&(!queryTables)&&(!queryStatusFast))||(forceCentralized!=0))
		{
			try
			{
				// Pending configuration commands are sent and bus demands are fetched before any
				// poll, so the queries that follow see the controller after those commands.
				if(commandsConfiguration!=null)
				{
					sendSPTPConfigurationToController(controllerclone.getDeviceInformation().subcontroller,commandsConfiguration);
				}
				if(commandsDemands!=null)
					getBusDemandsControllerReal(controllerclone.getDeviceInformation().subcontroller);
				// Tables are read first: readAllTables replaces the clone's configuration and
				// recreateStatus rebuilds its status to match, so the later steps in the same pass
				// use the new tables.
				if(queryTables)
				{
					controllerclone.configuration=readAllTables();
					lastQueryTables=System.currentTimeMillis();
					recreateStatus(controllerclone);
				}
				if(queryDetectorsRealtime)
				{
					getCurrentPresenceDetectors(controllerclone);
					lastQueryDetectorsRealtime=System.currentTimeMillis();
					controllerclone.getDeviceRealtime().timestamp=lastQueryDetectorsRealtime;
					controllerclone.getDeviceRealtime().lastTimestampUpdate=lastQueryDetectorsRealtime;
				}
				if(queryGroupsRealtime)
				{
					getCurrentStatusGroups(controllerclone);
					lastQueryGroupsRealtime=System.currentTimeMillis();
					controllerclone.getDeviceRealtime().timestamp=lastQueryGroupsRealtime;
					controllerclone.getDeviceRealtime().lastTimestampUpdate=lastQueryGroupsRealtime;
				}
				if(queryStatusSlow)
				{
					try
					{
						//get current time
						long[] result=getCurrentTime(controllerclone);
						
						// A controller at the loopback address still has its time read, but its
						// clock is never compared or reset.
						if(!getControllerConnection().address.equalsIgnoreCase("127.0.0.1"))
						{
							
							long currenttime=result[0];
							Calendar c1=Calendar.getInstance();
							Calendar c2=Calendar.getInstance();
							c1.setTimeInMillis(currenttime);
							c2.setTimeInMillis(System.currentTimeMillis());
							
							// The absolute difference is used, so a controller 5 s ahead or 5 s
							// behind both give dif = 5000 ms before the comparison with
							// maximumDifferenceTime.
							long dif=c2.getTimeInMillis()-c1.getTimeInMillis();
							if(dif<0) dif=-dif;
						
							if(dif>((Configuration)Shared.configuration).detail.maximumDifferenceTime)
							{
								// The new time is set one second ahead of now, and HTR is sent
								// right after it; any exception in this clock check is logged and
								// swallowed, so the subcontroller state is still read.
								M_Message request=M_ProtocolConstructor.setDateTime(0,System.currentTimeMillis()+1000,hasCRC);
								getControllerConnection().send(request.toByteArray());
								M_Message requestHTR=M_ProtocolConstructor.HTR();
								getControllerConnection().send(requestHTR.toByteArray());
							}
						}
					}
					catch(Exception exception)
					{
						Shared.printstack(name,exception);
					}
					
					getCurrentSubcontrollersState(controllerclone);
					// Each subcontroller's recordable plan is fetched separately; a failure sets
					// only that subcontroller's plan to null and the loop goes on with the rest.
					for(M_SubcontrollerConfiguration subcontrollerConfiguration:controllerclone.getDeviceConfiguration().lsubcontroller)
					{
						try
						{
							controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan=getCurrentRecordablePlan(subcontrollerConfiguration.number);
						}
						catch(Exception e)
						{
							controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan=null;
						}
					}
					lastTimestamp=System.currentTimeMillis();
				}
				if(queryStatusFast)
				{
					getCurrentPlan(controllerclone);
					
					long current=System.currentTimeMillis();
					controllerclone.getDeviceRealtime().timestamp=current;
					controllerclone.getDeviceRealtime().lastTimestampUpdate=current;
					
					//ALARMS
					int result=getAlarms(controllerclone);
					// Bits of the alarm mask choose fetch or clear for each kind: with result 5,
					// blown-lamp and incompatibility alarms are fetched and damaged-group alarms
					// are cleared.
					if((result&1)!=0)
						getBlownLampAlarms(controllerclone);
					else
						clearBlownLampsGroupAlarms(controllerclone);
					if((result&2)!=0)
						getDamagedGroupAlarms(controllerclone);
					else
						clearDamagedGroupAlarms(controllerclone);
					if((result&4)!=0)
						getIncompatibilityAlarms(controllerclone);
					else
						clearIncompatibilityGroupAlarms(controllerclone);
					lastQueryStatus=System.currentTimeMillis();
				}
				if(queryTrafficData)
				{
					// Counting data is read only when strategic detectors are configured and the
					// controller is not at the loopback address.
					if((controllerclone.getDeviceConfiguration().lstrategicalDetector.size()>0)&&(!controllerclone.getDeviceInformation().address.equalsIgnoreCase("127.0.0.1")))
					{
						if(controllerclone.getIdentifier().indexOf("286")>-1) Shared.println(name,"1.TrafficData");
						getCurrentCountingDetectors(controllerclone);
					}
					// The timestamp is reset even when the read was skipped, so a skipped poll
					// waits a full interval before it is tried again.
					lastQueryTrafficData=System.currentTimeMillis();
				}
				checkNewUpdateCommands(controllerclone);
				// The state change is applied only when a poll was due, and then depends only on
				// forceCentralized: zero gives disable, and any other value gives online.
				if((queryDetectorsRealtime)||(queryGroupsRealtime)||(queryStatusSlow)||(queryTrafficData)||(queryTables)||(queryStatusFast))
				{
					if(forceCentralized==0)
						disable(controllerclone);
					else
						online(controllerclone);
				}
				checkUpdateStatus(controllerclone);
				
			}
			catch(Exception exception)
			{
				Shared.printstack(name,exception);
				Shared.println(name,Device.getDate(System.currentTimeMillis())+" - "+controller.getIdentifier()+" - EXCEPTION DYNAMIC: "+exception.toString());
				// Any exception from the commands or queries leaves the clone offline after the
				// stack trace and a dated line are logged.
				offline(controllerclone);
			}
		}
		else
		{
			disable(controllerclone);
		}
	}

}
