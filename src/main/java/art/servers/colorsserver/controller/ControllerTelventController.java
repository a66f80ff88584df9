/*
 * Polls one traffic-light junction controller over its connection, with the CRC flag chosen at
 * construction. On each update() call the timestamps of the last realtime, status, traffic-data
 * and table queries are compared with the device's polling periods in seconds. The work is done on
 * a clone of the controller model. For a status query, the clone is filled with clock,
 * subcontroller, plan, alarm and recordable-plan data, the device is marked online, offline or
 * disabled, and checkUpdateStatus hands the clone on. Pending configuration and demand commands
 * are sent before any query.
 */
package art.servers.colorsserver.controller;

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

public class ControllerTelventController extends ControllerController
{
    /////////////////////////////////
    //Attributes
    /////////////////////////////////
    private static final int MAX_RETRIES = 6;
    private SimpleDateFormat sdh;
    private long lastTimestamp;
    private int status;
    private String name;
    
    /////////////////////////////////
    //Constructors
    /////////////////////////////////
    public ControllerTelventController(M_Controller controller, boolean hasCRC)
    {
        super(controller, hasCRC);
        this.sdh = new SimpleDateFormat("HH:mm");
        this.lastTimestamp = 0L;
        this.status = 3;
        this.name = null;
        // The display name joins the localized prefix, the junction name and its number, and is
        // passed to the parent thread name so log lines from printstack can be told apart.
        this.name = Shared.getMessage("Controller junction ")+" "+controller.information.name+" - "+controller.information.number;
        super.setName(this.name);
    }
    public ControllerTelventController(M_Controller controller, List<M_Controller> lcontroller, boolean hasCRC)
    {
        super(controller, lcontroller, hasCRC);
        this.sdh = new SimpleDateFormat("HH:mm");
        this.lastTimestamp = 0L;
        this.status = 3;
        this.name = null;
        this.name = Shared.getMessage("Controller junction ")+" "+controller.information.name+" - "+controller.information.number;
        super.setName(this.name);
    }
    /////////////////////////////////
    //Methods
    /////////////////////////////////
    @Override
    public void update()
    throws ServerException, Exception
    {
        // Each flag compares elapsed milliseconds with a period in seconds: with pollingRealtime
        // 2, detectors are due once 2000 ms have passed since the last query, and only while the
        // status reports detectorsRealtime as 1.
        boolean queryDetectorsRealtime = (System.currentTimeMillis()-lastQueryDetectorsRealtime >= controller.getDeviceInformation().pollingRealtime*1000L) && controller.getDeviceStatus().detectorsRealtime==1;
        boolean queryGroupsRealtime = (System.currentTimeMillis()-lastQueryGroupsRealtime >= controller.getDeviceInformation().pollingRealtime*1000L) && controller.getDeviceStatus().groupsRealtime==1;
        boolean queryStatus = System.currentTimeMillis()-lastQueryStatus >= controller.getDeviceInformation().pollingStatus*1000L;
        boolean queryTrafficData = System.currentTimeMillis()-lastQueryTrafficData >= controller.getDeviceInformation().pollingTrafficData*1000L;
        boolean queryTables = System.currentTimeMillis()-lastQueryTables >= controller.getDeviceInformation().pollingTables*1000L;
	M_Controller controllerclone = null;
	if(queryDetectorsRealtime || queryGroupsRealtime || queryStatus || queryTrafficData || queryTables)
	    controllerclone = this.cloneController();
        // Any exception here, including the one thrown when no query was due and the clone is
        // null, is discarded.
        try{controllerclone.getDeviceConfiguration().toAluvisa();}catch(Exception e){}
	// The polling block runs when nothing is due or when forceCentralized is nonzero; a due query
	// with forceCentralized at 0 skips it and goes straight to disable below.
	if((!queryDetectorsRealtime && !queryGroupsRealtime && !queryStatus && !queryTrafficData && !queryTables) || this.forceCentralized!=0)
	{
	try
	{
		if(this.commandsConfiguration != null)this.sendSPTPConfigurationToController(controllerclone.getDeviceInformation().subcontroller, this.commandsConfiguration);
		if(this.commandsDemands != null)this.getBusDemandsControllerReal(controllerclone.getDeviceInformation().subcontroller);
                if(queryDetectorsRealtime)
                {
                    this.lastQueryDetectorsRealtime = System.currentTimeMillis();
                    // Detector polling only refreshes the realtime timestamps; no detector message
                    // is sent here.
                    controllerclone.getDeviceRealtime().timestamp = this.lastQueryDetectorsRealtime;
                    controllerclone.getDeviceRealtime().lastTimestampUpdate = this.lastQueryDetectorsRealtime;
                }
                if(queryGroupsRealtime)
                {
                    try
                    {
                        this.getCurrentStatusGroups(controllerclone);
                        // The group timestamp is stored only after getCurrentStatusGroups
                        // succeeds, so a failed read is retried on the next call instead of
                        // waiting a full period.
                        this.lastQueryGroupsRealtime = System.currentTimeMillis();
                        controllerclone.getDeviceRealtime().timestamp = this.lastQueryGroupsRealtime;
                        controllerclone.getDeviceRealtime().lastTimestampUpdate = this.lastQueryGroupsRealtime;
                    }
                    catch(Exception e){Shared.printstack(this.name, e);}
                }
		if(queryStatus)
                {
                    try
                    {
                        // The first element of the returned array is the controller clock in epoch
                        // milliseconds.
                        long[] result = this.getCurrentTime(controllerclone);
                        long currenttime =  result[0];
                        Calendar c1 = Calendar.getInstance();
                        Calendar c2 = Calendar.getInstance();
                        c1.setTimeInMillis(currenttime);
                        c2.setTimeInMillis(System.currentTimeMillis());
                        long dif = c2.getTimeInMillis() - c1.getTimeInMillis();
                        if (dif < 0)dif=-dif;
                        // The drift is compared as an absolute value: a controller running 5000 ms
                        // behind or ahead gives 5000, and if that exceeds maximumDifferenceTime
                        // the clock is set to now plus one second, followed by an HTR message.
                        if(dif > ((Configuration)Shared.configuration).detail.maximumDifferenceTime)
                        {
                            M_Message request = M_ProtocolConstructor.setDateTime(0, System.currentTimeMillis()+1000L, this.hasCRC);
                            this.getControllerConnection().send(request.toByteArray());
                            M_Message requestHTR = M_ProtocolConstructor.HTR();
                            this.getControllerConnection().send(requestHTR.toByteArray());
                        }
                    }
                    catch(Exception e){}
                    this.getCurrentSubcontrollersState(controllerclone);
                    this.getCurrentPlan(controllerclone);
                    long current = System.currentTimeMillis();
                    controllerclone.getDeviceRealtime().timestamp = current;
                    controllerclone.getDeviceRealtime().lastTimestampUpdate = current;
                    // Alarm bitmask: 0x01 blown lamps, 0x02 damaged groups, 0x04 incompatibilities
                    int result = this.getAlarms(controllerclone);
                    // Each alarm type is either read in detail or cleared, so a flag that drops to
                    // zero removes the stale alarms from the clone.
                    if((result & 0x01) != 0)
                    {
                        this.getBlownLampAlarms(controllerclone);
                    }
                    else
                    {
                        this.clearBlownLampsGroupAlarms(controllerclone);
                    }
                    if((result & 0x02) != 0)
                    {
                        this.getDamagedGroupAlarms(controllerclone);
                    }
                    else
                    {
                        this.clearDamagedGroupAlarms(controllerclone);
                    }
                    
                    if((result & 0x04) != 0)
                    {
                        this.getIncompatibilityAlarms(controllerclone);
                    }
                    else
                    {
                        this.clearIncompatibilityGroupAlarms(controllerclone);
                    }
                    
                    for(M_SubcontrollerConfiguration subcontrollerConfiguration : controllerclone.getDeviceConfiguration().lsubcontroller)
                    {
                        try
                        {
                            // A failed read for one subcontroller sets only its recordable plan to
                            // null and leaves the others intact.
                            controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan = this.getCurrentRecordablePlan(subcontrollerConfiguration.number);
                        }
                        catch(Exception e)
                        {
                            controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan = null;
                        }
                    }
                    
                    // The status timestamp is set only after the whole status poll has finished
                    // without throwing.
                    this.lastQueryStatus = System.currentTimeMillis();
                }
		if(queryTrafficData)
                {
                    this.lastQueryTrafficData = System.currentTimeMillis();
                }
		// New update commands are checked on every pass through this block, even when no query was
		// due.
		this.checkNewUpdateCommands(controllerclone);
                if(queryDetectorsRealtime || queryGroupsRealtime || queryStatus || queryTrafficData || queryTables)
                {
                    if(this.forceCentralized == 0) this.disable(controllerclone);
                    else this.online(controllerclone);
                }
                this.checkUpdateStatus(controllerclone);
	}
	catch(Exception exception)
        {this.offline(controllerclone);}
	return;
	}
	this.disable(controllerclone);
    }
}
