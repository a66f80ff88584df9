package art.servers.colorsserver.controller;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;

/**
 * Device driver for an M-protocol traffic light controller: it reads the controller's
 * configuration tables and builds its status, realtime and ETD objects. Every message it builds or
 * parses is framed according to hasCRC.
 */
public class ControllerController extends art.servers.controller.ControllerDevice{

    /**
     * Information about the controller
     */
    protected M_Controller controller=null;    

    /**
     * Whether the controller uses CRC
     */
    public boolean hasCRC=false;

    /**
     * Name used in log messages
     */        
    protected String name=null;    
    
   protected void recreateStatus(M_Controller m_controllerClone) throws art.servers.ServerException, java.lang.Exception{
        // Trims status subcontrollers from the end of the list until it is no longer than the
        // configured list, so the ones removed are the highest numbered.
        if (m_controllerClone.getDeviceStatus().lsubcontroller.size()>m_controllerClone.getDeviceConfiguration().lsubcontroller.size()){//se ha eliminado de la configuracion algun ciclo
            int statusSize=m_controllerClone.getDeviceStatus().lsubcontroller.size();
            for(int i=m_controllerClone.getDeviceConfiguration().lsubcontroller.size();i<statusSize;i++){
                m_controllerClone.getDeviceStatus().lsubcontroller.remove(m_controllerClone.getDeviceStatus().lsubcontroller.size()-1);
            }
        }else if (m_controllerClone.getDeviceStatus().lsubcontroller.size()<m_controllerClone.getDeviceConfiguration().lsubcontroller.size()){//se ha añadido alguno
            // Queries the current state of subcontrollers 1 to 4 and appends each state read to
            // the status list.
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
                     
                } catch (java.lang.Exception e) {        
                    // Setting i past 4 ends the loop at the first failed subcontroller. The
                    // exception is swallowed, so the method returns normally with fewer entries.
                    i=5;
                }                               
            }        
        }
    }
    
   /**
    * Builds one status entry per subcontroller, from 1 up to the first that fails or times out (at
    * most 4). The list keeps consecutive numbers starting at 1.
    */
   protected void createStatusSubcontrollers(M_Controller m_controllerClone) throws art.servers.ServerException, java.lang.Exception{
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
            } catch (java.lang.Exception e) {        
                // Stops at the first subcontroller whose state cannot be read. The exception does
                // not reach the caller.
                i=5;
            }    
        }                
    }
    
    /**
     * Looks up the status subcontroller with the same number, so it has to run after the status
     * subcontrollers exist. The loop stops at the first failing subcontroller.
     */
    protected void createRealtimeSubcontrollers(M_Controller m_controllerClone) throws art.servers.ServerException, java.lang.Exception{                                    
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
                
            } catch (java.lang.Exception e) {
                i=5;
            }                    
        }
    }
    
    /**
     * Creates one empty lane per strategical detector in the configuration, in the same order,
     * plus a separate total lane. The period is taken from the polling interval for traffic data.
     */
    protected EtdStatus createEtdStatus() throws art.servers.ServerException, java.lang.Exception{
        EtdStatus result = new EtdStatus();
        
        result.period = controller.getDeviceInformation().pollingTrafficData;
        result.llane = new java.util.ArrayList<EtdStatusLane>();
        for(M_PhysicalDetectorStrategical strategicalDetector:  controller.getDeviceConfiguration().lstrategicalDetector){
            EtdStatusLane lane = new EtdStatusLane();          
            result.llane.add(lane);                    
        }    
        result.total = new EtdStatusLane();         
        return result;
        
    }
    
    /**
     * Resets the blown-lamp counters of every group on the given clone. This method does not
     * affect the controller field.
     */
    protected void clearBlownLampsGroupAlarms(M_Controller m_controllerClone){
   
        for(M_ControllerStatusGroup m_controllerStatusGroup: m_controllerClone.getDeviceStatus().lgroup){
            m_controllerStatusGroup.redOutputBlown=0;
            m_controllerStatusGroup.yellowOutputBlown=0;
            m_controllerStatusGroup.greenOutputBlown=0; 
        }    
    }    

    /**
     * Resets the damaged-output counters of every group on the given clone.
     */
    protected void clearDamagedGroupAlarms(M_Controller m_controllerClone){
   
        for(M_ControllerStatusGroup m_controllerStatusGroup: m_controllerClone.getDeviceStatus().lgroup){
            m_controllerStatusGroup.redOutputDamaged=0;
            m_controllerStatusGroup.yellowOutputDamaged=0;
            m_controllerStatusGroup.greenOutputDamaged=0; 
        }    
    }    

    /**
     * Empties the incompatibility list of every group. The lists themselves are kept.
     */
    protected void clearIncompatibilityGroupAlarms(M_Controller m_controllerClone){
   
        for(M_ControllerStatusGroup m_controllerStatusGroup: m_controllerClone.getDeviceStatus().lgroup){
            m_controllerStatusGroup.lincompatibility.clear();    
        }    
    }    
    
    /**
     * Reads all tables from the controller
     * @return All tables
     * @throws Exception Caught error
     */
    public M_ControllerConfiguration readAllTables() throws art.servers.ServerException, java.lang.Exception{
        ControllerConnection controllerRead=null;                                                
        try{                    
            // Type 0 opens a dedicated socket for this read, and the finally block closes it. Any
            // other type reuses the shared connection, which is left open.
            if (controller.getDeviceInformation().type==0){//by socket                                                                                 
                controllerRead = new ControllerConnection(controller.getDeviceInformation().address, controller.getDeviceInformation().portM, controller.getDeviceInformation().timeout, hasCRC);            
                controllerRead.connect();                     
            }else{ //shared connection                                                                                                            
                if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"1.ReadAllTables");                    
                
                controllerRead=getControllerConnection();                
                                
                if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"2.ReadAllTables");
                           
            }

            java.util.List<java.lang.Byte> lTableData=new java.util.ArrayList<java.lang.Byte>();                                            
                
            if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"3.ReadAllTables");
            
            lTableData.addAll(readTable(controllerRead,0,1));
            
            if (controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"4.ReadAllTables");
            
            // Tables 1 to 9 are read with subcontroller 0. Their bytes come first in the buffer,
            // ahead of the per-subcontroller tables.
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
            // Reads table 15 for subcontrollers 1 to 4 and stops at the first reply of 5 bytes or
            // fewer, so only consecutive subcontrollers starting at 1 are counted. For example, if
            // subcontrollers 1 and 2 return long replies and 3 returns a short one,
            // numberOfSubcontrollers is 2 and 4 is never asked.
            for(int i=0;i<4;i++){
                java.util.List<java.lang.Byte> ldata=readTable(controllerRead,i+1,15);
                if (ldata.size()>5){
                    lTableData.addAll(ldata);
                    numberOfSubcontrollers++;
                }else{
                    i=4;
                }
            }            
                   
            // Tables 16 to 27 are read table by table, and within each table subcontroller by
            // subcontroller. Changing this order changes the byte layout handed to load.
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
            // A failure while reading table 28 is ignored. Any table 28 data read before the
            // failure stays in the buffer and the configuration is still loaded.
            try{
                for(int i=0;i<numberOfSubcontrollers;i++){        
                    lTableData.addAll(readTable(controllerRead,i+1,28));                        
                }  
            }catch(java.lang.Exception e){
                
            }
            
            // Copies the boxed bytes into a primitive array in read order, as load expects.
            byte[] result=new byte[lTableData.size()];
            for(int i=0;i<result.length;i++){
                result[i]=lTableData.get(i);
            }
            
            M_ControllerReader m_ControllerReader = new M_ControllerReader();
            M_ControllerConfiguration controllerConfiguration = m_ControllerReader.load(result);
            
            // A plan's cycle time is the sum of its phase times plus the times of every intergreen
            // whose number matches an assignment in the plan's transitions table. For example,
            // phases 20, 5 and 25 with one matching intergreen of 3 and 2 give 55.
            for(M_SubcontrollerConfiguration subcontrollerConfiguration:controllerConfiguration.lsubcontroller){
                for(M_Plan m_plan: subcontrollerConfiguration.lplan){//por cada plan
                    int cycleTime=0;
                    for(Integer duration:m_plan.lPhaseTime){
                        cycleTime+=duration.intValue();
                    }
                    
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
        }catch(java.lang.Exception e){
            // The stack is printed only for the shared connection, but the exception is rethrown
            // in both cases.
            if (controller.getDeviceInformation().type!=0){//shared connection                                                
                art.servers.colorsserver.Shared.printstack(name,e);
            }         
            throw e;
        }finally{        
            if (controller.getDeviceInformation().type==0){//by socket                                                                                 
                try{controllerRead.disconnect();}catch(java.lang.Exception e){}
            }
        }
    }

    /**
     * Returns the data bytes of one table. Subcontroller 0 addresses controller-wide tables, and 1
     * to 4 address a single subcontroller. The method throws if no valid reply arrives.
     */
    public java.util.List<java.lang.Byte> readTable(ControllerConnection controllerRead,int controller,int tableCode) throws art.servers.ServerException, java.lang.Exception{
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"1.ReadTable: "+controller+" - "+tableCode);
        
        
        M_Message message = M_ProtocolConstructor.readTableMessage(controller, tableCode,hasCRC);
        
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"2.ReadTable: "+controller+" - "+tableCode);
        
        M_Request request = new M_Request();
        request.controller=this;
        request.request=message;                                        
        // The request goes through the connection returned by getControllerConnection(), whichever
        // connection was passed in.
        getControllerConnection().addM_Request(request);                                                                                 
        request.waitResponse(this.controller.getDeviceInformation().timeout);
        M_Message response = request.response; 
        
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"3.ReadTable: "+controller+" - "+tableCode+" - "+response);
        
        
        if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"4.ReadTable: "+controller+" - "+tableCode+" - "+response);
        
        
        {
            boolean salir=false;
            // The response is checked at most six times. Each time the reply is not the expected
            // table, the same message is queued again and the code waits for a new response. After
            // that the method throws, so a caller never receives an unchecked reply.
            for(int retries=0;!salir && retries<6;retries++){                
                 if (M_ProtocolAnalyser.isReadTableMessage(this.controller,response, controller, tableCode)){
                     if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"5.ReadTable: "+controller+" - "+tableCode+" - "+response);
                     
                    java.util.List<java.lang.Byte> lTableData = M_ProtocolAnalyser.analyseReadTable(response, tableCode,hasCRC);
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"6.ReadTable: "+controller+" - "+tableCode+" - "+lTableData.size());
                    
                    // The ack is sent only after the table data has been extracted. If
                    // analyseReadTable throws, no ack is sent and the exception propagates.
                    controllerRead.ack();
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"7.ReadTable: "+controller+" - "+tableCode+" - "+lTableData.size());
                    
                    return lTableData;
                }else {
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"8.ReadTable: "+controller+" - "+tableCode+" - "+retries);
                    
                    
                    request = new M_Request();
                    request.controller=this;
                    request.request=message;                                        
                    getControllerConnection().addM_Request(request);                                                                                 
                    request.waitResponse(this.controller.getDeviceInformation().timeout);            
                    response = request.response;
                    
                    if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"9.ReadTable: "+controller+" - "+tableCode+" - "+retries);
                    
                     if (this.controller.getIdentifier().equalsIgnoreCase("controller-almeria-00740"))Shared.println(name,"10.ReadTable: "+controller+" - "+tableCode+" - "+retries);
            
                }                         
            }
        }
        throw new java.lang.Exception("Error reading table "+controller+" - "+tableCode);                 
    }    
}
