/*
 * Polls one traffic-light controller in its RTAC form, doing nothing at all unless
 * ColorsServer.REQUEST_RTAC is set. It computes the same due flags as the other controller types,
 * but only the groups-realtime and status polls query the device. The other due flags only cause
 * the clone to be made and decide the final disable or online call. The status pass compares both
 * the controller's time of day and its weekday with the server's, and on a mismatch calls setTime,
 * which sends a date/time message carrying the weekday followed by HTR. These mismatches are
 * written through writeLog to a per-controller log file when ColorsServer.LOG_TIME is on.
 */
package art.servers.colorsserver.controller;

import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.servers.ColorsServer;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.configuration.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ControllerRtacController extends ControllerController{
	private SimpleDateFormat sdh=new SimpleDateFormat("HH:mm");
	private long lastTimestamp=0;
	private int status=3;
	/**
	 * Writer for the time-sync log; it stays null until writeLog first needs it, and createLog
	 * then opens it.
	 */
	private BufferedWriter out=null;
	
	public ControllerRtacController(M_Controller controller,boolean hasCRC)
	{
		super(controller,hasCRC);
		name=Shared.getMessage("Controller junction ")+" "+controller.information.name+" - "+controller.information.number;
		super.setName(name);
	}

	public ControllerRtacController(M_Controller controller,List<M_Controller> lcontroller,boolean hasCRC)
	{
		super(controller,lcontroller,hasCRC);
		name=Shared.getMessage("Controller junction ")+" "+controller.information.name+" - "+controller.information.number;
		super.setName(name);
	}
	
	@Override
	public void update() throws ServerException,Exception
	{
		// When RTAC requests are switched off, nothing is polled and the controller's state is
		// left unchanged.
		if(!ColorsServer.REQUEST_RTAC) return;
		boolean queryDetectorsRealtime=(System.currentTimeMillis()-lastQueryDetectorsRealtime)>=(controller.getDeviceInformation().pollingRealtime*1000L)&&(controller.getDeviceStatus().detectorsRealtime==1);
		boolean queryGroupsRealtime=(System.currentTimeMillis()-lastQueryGroupsRealtime)>=(controller.getDeviceInformation().pollingRealtime*1000L)&&(controller.getDeviceStatus().groupsRealtime==1);
		boolean queryStatus=(System.currentTimeMillis()-lastQueryStatus)>=(controller.getDeviceInformation().pollingStatus*1000L);
		boolean queryTrafficData=(System.currentTimeMillis()-lastQueryTrafficData)>=(controller.getDeviceInformation().pollingTrafficData*1000L);
		boolean queryTables=(System.currentTimeMillis()-lastQueryTables)>=(controller.getDeviceInformation().pollingTables*1000L);
		M_Controller controllerclone=null;
		if((queryDetectorsRealtime)||(queryGroupsRealtime)||(queryStatus)||(queryTrafficData)||(queryTables))
			controllerclone=cloneController();
		try{controllerclone.getDeviceConfiguration().toAluvisa();}catch(Exception e){}
		// The query block runs only when forceCentralized is non-zero or no poll is due; in every
		// other case the clone is passed to disable.
		if(((!queryDetectorsRealtime)&&(!queryGroupsRealtime)&&(!queryStatus)&&(!queryTrafficData)&&(!queryTables))||(forceCentralized!=0))
		{
			try
			{
				if(queryGroupsRealtime)
				{
					getCurrentStatusGroups(controllerclone);
					lastQueryGroupsRealtime=System.currentTimeMillis();
					controllerclone.getDeviceRealtime().timestamp=lastQueryGroupsRealtime;
					controllerclone.getDeviceRealtime().lastTimestampUpdate=lastQueryGroupsRealtime;
				}
				if(queryStatus)
				{
					
					try
					{
						//get current time
						long[] result=getCurrentTime(controllerclone);
						long currenttime=result[0];
						// The second element of the time reply is taken as the controller's
						// weekday and is compared below with the server weekday mapped to 0..6.
						int weekdayController=(int)result[1];
						Calendar c1=Calendar.getInstance();
						Calendar c2=Calendar.getInstance();
						c1.setTimeInMillis(currenttime);
						c2.setTimeInMillis(System.currentTimeMillis());
						int weekdayCurrent=c2.get(Calendar.DAY_OF_WEEK);
						
						// Both calendars are moved to the same fixed date, so dif measures only
						// the difference in time of day; a date change is caught by the weekday
						// test instead.
						c1.set(Calendar.DAY_OF_MONTH,1);
						c1.set(Calendar.MONTH,1);
						c1.set(Calendar.YEAR,2008);
						c1.set(Calendar.MILLISECOND,0);
						
						c2.set(Calendar.DAY_OF_MONTH,1);
						c2.set(Calendar.MONTH,1);
						c2.set(Calendar.YEAR,2008);
						c2.set(Calendar.MILLISECOND,0);
						
						// Example: controller at 10:00:07 and server at 10:00:00 give dif = 7000
						// ms once the dates match.
						long dif=c2.getTimeInMillis()-c1.getTimeInMillis();
						if(dif<0) dif=-dif;
						
						// Maps Calendar.DAY_OF_WEEK to a Monday-first index: Monday (2) becomes 0,
						// Saturday (7) becomes 5, and Sunday (1) becomes 6.
						int current=0;
						if(weekdayCurrent==2) current=0;
						if(weekdayCurrent==3) current=1;
						if(weekdayCurrent==4) current=2;
						if(weekdayCurrent==5) current=3;
						if(weekdayCurrent==6) current=4;
						if(weekdayCurrent==7) current=5;
						if(weekdayCurrent==1) current=6;
						
						// A resync happens when the clock drift exceeds maximumDifferenceTime or
						// the weekdays differ, even if the time of day is close.
						if((dif>((Configuration)Shared.configuration).detail.maximumDifferenceTime)||(weekdayController!=current))
						{
							writeLog("\t"+controllerclone.getIdentifier()+" - 1.DIFTIME: "+dif+" - "+weekdayController+" - "+current+" - Controller: "+Device.getDate(c1.getTimeInMillis())+" - Server: "+Device.getDate(c2.getTimeInMillis()));
							//write weekday
							int currentWeekday=0;
							// The weekday is read again from a fresh calendar, using the same
							// Monday-first mapping, and that value is the one sent to the
							// controller.
							Calendar c3=Calendar.getInstance();
							c3.setTimeInMillis(System.currentTimeMillis());
							int weekday=c3.get(Calendar.DAY_OF_WEEK);
							if(weekday==2) currentWeekday=0;
							if(weekday==3) currentWeekday=1;
							if(weekday==4) currentWeekday=2;
							if(weekday==5) currentWeekday=3;
							if(weekday==6) currentWeekday=4;
							if(weekday==7) currentWeekday=5;
							if(weekday==1) currentWeekday=6;
							writeLog("\t"+controllerclone.getIdentifier()+" - 3.DIFTIME: "+dif+" - CurrentWeekday: "+currentWeekday);
							setTime(currentWeekday);
						}
					}
					catch(Exception exception)
					{
						Shared.printstack(name,exception);
					}
					
					//get subcontrollers state
					getCurrentSubcontrollersState(controllerclone);
					//get current plan
					getCurrentPlan(controllerclone);
					long current=System.currentTimeMillis();
					controllerclone.getDeviceRealtime().timestamp=current;
					controllerclone.getDeviceRealtime().lastTimestampUpdate=current;
					//ALARMS
					int result=getAlarms(controllerclone);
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
					// A failed recordable-plan read sets only that subcontroller's plan to null;
					// the other subcontrollers are still queried.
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
					// The status timestamp is set only after the whole status pass succeeds; if it
					// throws, the status poll stays due on the next update.
					lastQueryStatus=System.currentTimeMillis();
				}
				checkNewUpdateCommands(controllerclone);
				if((queryDetectorsRealtime)||(queryGroupsRealtime)||(queryStatus)||(queryTrafficData)||(queryTables))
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
				// The exception is printed only on the first update or when the clone has no
				// offline alarm yet, so repeated failures do not flood the log; offline is called
				// either way.
				if((controllerclone.alarms.alarm_offline>0)&&(!firstTime))
				{
				}
				else
				{
					Shared.println(name,controller.getIdentifier()+" - EXCEPTION RTAC OFFLINE: "+exception.toString());
					Shared.printstack(name,exception);
				}
				offline(controllerclone);
			}
		}
		else
		{
			disable(controllerclone);
		}
	}
	
	/**
	 * Sends the weekday-aware date/time message set one second ahead of now, then HTR; send
	 * failures are logged and not passed on to the caller.
	 */
	public void setTime(int weekday) throws SerializationException
	{
		try
		{
			M_Message request=M_ProtocolConstructor.setDateTimeRTAC(this,0,System.currentTimeMillis()+1000,weekday,hasCRC);
			getControllerConnection().send(request.toByteArray());
			M_Message requestHTR=M_ProtocolConstructor.HTR();
			getControllerConnection().send(requestHTR.toByteArray());
		}
		catch(Exception exception)
		{
			Shared.printstack(name,exception);
		}
	}
	
	/**
	 * Opens a new log file named by the current millisecond under Logs/<identifier>, creating the
	 * directory if needed; errors are ignored, and then out stays null.
	 */
	private void createLog()
	{
		try
		{
			if(ColorsServer.LOG_TIME)
			{
				File fdir=new File("Logs/"+controller.getIdentifier());
				fdir.mkdirs();
				out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fdir.getAbsolutePath()+"/"+System.currentTimeMillis()+".log")));
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Each line is prefixed with the current date and flushed at once; any write failure,
	 * including a log that could not be opened, is silently dropped.
	 */
	public void writeLog(String message)
	{
		try
		{
			if(ColorsServer.LOG_TIME)
			{
				if(out==null)
					createLog();
				String s=Device.getDate(System.currentTimeMillis())+" - "+message;
				out.write(s);
				out.newLine();
				out.flush();
			}
		}
		catch(Exception e)
		{
		}
	}
}
