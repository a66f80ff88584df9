package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.etd.EtdStatus;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;
import java.util.HashMap;

/**
 * Driver for one traffic light controller. Each query follows the same steps: build a protocol
 * message, queue it on the shared controller connection, wait using the device's configured
 * timeout, then pass the response to M_ProtocolAnalyser. The analyser writes its results into the
 * controller object it is given.
 */
public class ControllerController extends ControllerDevice {
        
    protected M_Controller controller = null;
    public boolean hasCRC = false;
    protected String name = null;

    //ETD
    protected EtdStatus etdStatus = null;

    // whether the current time is read with the PRH command, and whether that was already probed
    private boolean usePRH = false;
    private boolean checkedPRH = false;

    /**
     * This method sends the command to retrieve the alarms
     * @param clonedController the controller information
     * @return the result of analysing the alarms response
     * @throws ServerException
     * @throws Exception
     */
    protected int getAlarms(M_Controller clonedController) throws ServerException, Exception {


        // Status groups are created only while the list is empty, one per configured traffic group
        // and holding just its number. A non-empty list is never rebuilt, even if the
        // configuration changes.
        if (clonedController.getDeviceStatus().lgroup.isEmpty() == true) {

            M_ControllerConfiguration configuration = clonedController.getDeviceConfiguration();
            for(M_TrafficGroup group:configuration.ltrafficGroup) {

                M_ControllerStatusGroup groupd = new M_ControllerStatusGroup();
                groupd.number = group.number;

                clonedController.getDeviceStatus().lgroup.add(groupd);

            }

        }

        // Alarm, lamp, group and incompatibility requests are all addressed to subcontroller 0 and
        // use the controller's CRC setting.
        M_Message command = M_ProtocolConstructor.getAlarms(0, this.hasCRC);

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

        M_ControllerConfiguration configuration = controller.getDeviceConfiguration();

        // An unknown subcontroller number is rejected before anything is sent.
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

            // The controller returned no recordable plan, so the plan held in the stored status is
            // used to configure it.
            M_Plan plands = controller.getDeviceStatus().getStatusSubcontroller(subcontroller).recordablePlan;

            //if it is not configured
            if (plands == null) {
                throw new ServerException(Shared.getMessage("Recordable plan is not configured") + ", " + Shared.getMessage("Subcontroller") + " : " + subcontroller);
            }

            try {

                M_ControllerCommands commands = new M_ControllerCommands();

                commands.recordablePlan = new ALUVISA_Plan();
                commands.recordablePlan.initialise(subcontroller_configuration, plands);

                // Commands sent from here are made in the name of the system user, with the server
                // address as the computer.
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter("language", "en-GB");
                parameters.addParameter("username", "system");
                parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);

                parameters.addBodycontent(commands);

                this.sendCommands(subcontroller, parameters);

            } catch (Exception ex) {

                // The send failure is logged and rethrown. The caller then sees the real error
                // rather than the "not configured" message below.
                Shared.printstack(this.name, ex);
                throw ex;
            }

            // This is reached even after the configuration commands were sent successfully. The
            // caller therefore always gets an exception on this call, and a configured plan can
            // only come back from a later call.
            throw new ServerException(Shared.getMessage("Recordable plan is not configured") + ", " + Shared.getMessage("Subcontroller") + " : " + subcontroller);

        }

        ALUVISA_Plan calculated_plan = new ALUVISA_Plan();
        // The plan is expanded with this subcontroller's configuration to get its phases and
        // links.
        calculated_plan.initialise(controller.getDeviceConfiguration().getSubcontroller(subcontroller), plan);

        int cycleTime = 0;

        // The cycle time starts as the sum of the maximum times of every phase in the plan.
        for (ALUVISA_Phase phase : calculated_plan.lPhase) {

            cycleTime += phase.maximumTime;

        }

        HashMap<Integer, Integer> hdestination = new HashMap<>();

        // Transition times are added once per destination phase, using only the first link in
        // lLink order that leads there. Example: phases of 30 and 40, and two links to destination
        // 2 with transitions of 5 and 6, give 30 + 40 + 5 = 75.
        for (ALUVISA_Link link : calculated_plan.lLink) {

            //if the link has not been taken into account
            if (hdestination.containsKey(link.destination) == false) {

                hdestination.put(link.destination, link.destination);

                for (ALUVISA_Phase phase : link.lTransition) {

                    cycleTime += phase.maximumTime;

                }

            }

        }

        // Only the cycle time is written back. The returned object is the analysed plan, not the
        // calculated one.
        plan.cycleTime = cycleTime;

        return plan;


    }    

    /**
     * This method sends the command to retrieve the current plan
     * @throws ServerException
     * @throws Exception
     */
    protected void getCurrentPlan(M_Controller clonedController) throws ServerException, Exception {

        // On the first call no plans are requested; the realtime subcontrollers are only created.
        // Plans are read from the next call onward.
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
            
            if (clonedController.getDeviceInformation().type == 2) {
                
                M_Message command = null;
                
                // The PRH command is tried only once per instance. checkedPRH is set whatever the
                // answer, so a missing reply fixes usePRH to false for good.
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
                    
                    // After the probe, type 2 devices keep using whichever request the probe
                    // selected.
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
                
                // Devices whose type is not 2 are never probed.
                M_Message command = null;
                
                if (clonedController.getDeviceInformation().type == 2) {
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
            
        } catch (Exception ex) {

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

        // Every error, including send and timeout failures, is discarded, so a failed poll is
        // silent.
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
            // This request is built without the CRC flag, unlike the other requests.
            M_Message command = M_ProtocolConstructor.getCurrentCountingDetectors(0);
            
            M_Request request = new M_Request();
            request.controller = this;
            request.request = command;
            
            this.getControllerConnection().addM_Request(request);

            request.waitResponse(clonedController.getDeviceInformation().timeout);
            
            // A fresh status is filled and only then stored in the field. If analysis or the first
            // log lines throw, the previously stored measurements stay in place.
            EtdStatus tetdStatus = this.createEtdStatus();
            
            M_ProtocolAnalyser.analyseCurrentCountingDetectorsResponse(clonedController, request.response, 0, tetdStatus);
            Shared.println(this.name, "1.EtdStatus: " + tetdStatus.getMeasurementTimestamp() + ", " + tetdStatus.status + ", " + tetdStatus.period + ", " + tetdStatus.total + ", " + tetdStatus.llane.size());
            Shared.println(this.name, "2.EtdStatus: " + tetdStatus.getMeasurementTimestamp() + ", " + tetdStatus.total.correctMeasurements + ", " + tetdStatus.total.totalMeasurements);
            Shared.println(this.name, "3.EtdStatus: " + tetdStatus.getMeasurementTimestamp() + ", " + tetdStatus.total.counting + ", " + tetdStatus.total.occupancy + ", " + tetdStatus.total.status);
            this.etdStatus = tetdStatus;
            Shared.println(this.name, "4.EtdStatus: " + this.etdStatus.getMeasurementTimestamp() + ", " + this.etdStatus.status + ", " + this.etdStatus.period + ", " + this.etdStatus.total + ", " + this.etdStatus.llane.size());
            Shared.println(this.name, "5.EtdStatus: " + this.etdStatus.getMeasurementTimestamp() + ", " + this.etdStatus.total.correctMeasurements + ", " + this.etdStatus.total.totalMeasurements);
            Shared.println(this.name, "6.EtdStatus: " + this.etdStatus.getMeasurementTimestamp() + ", " + this.etdStatus.total.counting + ", " + this.etdStatus.total.occupancy + ", " + this.etdStatus.total.status);

        } catch (Exception ex) {

            // Errors are logged and not rethrown, so polling continues.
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
        
        // Data is returned only when it is strictly newer than the caller's timestamp. An equal
        // timestamp counts as old.
        if (this.etdStatus.measurementTimestamp > timestamp) {
            return this.etdStatus;
        } else {
            
            // When the data is not new, the stored timestamp is pushed one minute ahead (1000 * 60
            // ms). The next call with the same caller timestamp then returns the same
            // measurements. Example: stored 1000 and caller 1000 throws here and leaves 61000
            // stored; calling again with 1000 returns it. A timestamp of 0 or less is never moved.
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
            
            if (newStatus.recordablePlan != null) {
                
                // An existing recordable plan is updated in place so other holders of the same
                // object see the new values. Its number is always forced to 0.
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

                // The cycle time is recomputed from the merged plan whenever a new recordable plan
                // arrives.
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
            currentStatus.recordablePlan = currentRealStatus.recordablePlan;
        }

    }
    
    /**
     * The controller parameter hides the field of the same name, so this works on whatever
     * controller is passed in.
     */
    protected int calculateCycleTime(M_Plan plan, M_Controller controller, int sub) throws Exception{
        
        // The configuration is converted before the plan is initialised from the subcontroller's
        // configuration.
        controller.getDeviceConfiguration().toAluvisa();
        
        ALUVISA_Plan aluvisaPlan = new ALUVISA_Plan();
        
        aluvisaPlan.initialise(controller.getDeviceConfiguration().getSubcontroller(sub),plan);
        
        return aluvisaPlan.getCycleTime();
    }

}
