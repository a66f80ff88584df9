package art.servers.colorsserver.controller;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.tables.M_ControllerWriter;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.M.protocol.M_ProtocolWriter;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDevice;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Device driver for the M protocol. It writes the configuration inside a recording session and
 * polls counting detectors once a minute. All requests go through the shared connection for
 * address:portM.
 */
public class ControllerController extends ControllerDevice {

    protected M_Controller controller = null;

    // if true, every request from or to the controller has a CRC
    public boolean hasCRC = false;

    /**
     * This method write all the configuration in the controller using tables
     */
    public void writeAllTables(M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {

        ControllerConnection controllerWrite = null;

        try {

            // This connection is opened for the session and closed in the finally block. The table
            // requests themselves are queued on the shared connection from
            // getControllerConnection.
            controllerWrite = new ControllerConnection(controller.getDeviceInformation().address, controller.getDeviceInformation().portM, controller.getDeviceInformation().timeout, hasCRC);
            controllerWrite.connect();

            // Start recording
            startRecordingTables(controllerWrite, controllerConfiguration);

            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x01);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x02);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x03);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x04);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x05);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x06);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x07);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x08);
            writeTable(controllerWrite,     0, controllerConfiguration, null, 0x09);

            // Tables 0x41 to 0x45 are sent only for device type 0. Any failure among them is
            // swallowed, so the session goes on with the subcontroller tables.
            try {
                if (controller.getDeviceInformation().type == 0)
                {
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x41);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x42);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x43);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x44);
                    writeTable(controllerWrite,     0, controllerConfiguration, null, 0x45);
                }
            } catch (Exception ex) {}

            // After the loop this holds the number of the last subcontroller in list order, not
            // the highest number.
            int number = 0;
            for (M_SubcontrollerConfiguration subcontrollerConfiguration: controllerConfiguration.lsubcontroller)
            {
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x0F);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x10);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x11);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x12);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x13);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x14);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x15);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x16);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x17);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x18);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x19);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x1A);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x1B);
                writeTable(controllerWrite,     subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 0x1C);

                number = subcontrollerConfiguration.number;
            }

            // Slots after the last configured subcontroller, up to 4, get all 14 tables written
            // empty. For example, if the last number is 2, slots 3 and 4 get 28 empty tables. With
            // an empty list, number stays 0 and nothing is emptied.
            if (number > 0) {
                number++;
                for (int i = number; i <= 4; i++) {
                    writeEmptyTable(controllerWrite, i, 0x0F);
                    writeEmptyTable(controllerWrite, i, 0x10);
                    writeEmptyTable(controllerWrite, i, 0x11);
                    writeEmptyTable(controllerWrite, i, 0x12);
                    writeEmptyTable(controllerWrite, i, 0x13);
                    writeEmptyTable(controllerWrite, i, 0x14);
                    writeEmptyTable(controllerWrite, i, 0x15);
                    writeEmptyTable(controllerWrite, i, 0x16);
                    writeEmptyTable(controllerWrite, i, 0x17);
                    writeEmptyTable(controllerWrite, i, 0x18);
                    writeEmptyTable(controllerWrite, i, 0x19);
                    writeEmptyTable(controllerWrite, i, 0x1A);
                    writeEmptyTable(controllerWrite, i, 0x1B);
                    writeEmptyTable(controllerWrite, i, 0x1C);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {

            // An exception thrown here replaces any exception from the try block, as Java does for
            // a finally block.
            endRecordingTables(controllerWrite, controllerConfiguration);
            // Disconnect errors are ignored so they do not hide the outcome of the session.
            try { controllerWrite.disconnect(); } catch (Exception ex) {}
        }
    }

    /**
     * This method writes in the controller the table of the subcontroller number because of the controllerConfiguration
     */
    public void writeTable(ControllerConnection controllerWrite, int controller, M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration subcontrollerConfiguration, int tableCode) throws ServerException, Exception {

        List<Byte> lTableContent = null;
        // With no subcontroller the table is built from the controller configuration alone,
        // otherwise from the given subcontroller.
        if (subcontrollerConfiguration == null) lTableContent = M_ControllerWriter.getTableController       (controllerConfiguration, tableCode);
        else                                    lTableContent = M_ControllerWriter.getTableSubcontroller    (controllerConfiguration, subcontrollerConfiguration, tableCode);
        // Empty content means the configuration has nothing for this table code, and no request is
        // sent.
        if (lTableContent.size() <= 0) return;

        // The message is addressed with the controller parameter, which shadows the field. The
        // field is still reached through this.controller for the timeout.
        M_Message message = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(this.controller.getDeviceInformation().timeout);

        M_Message response = request.response;
        boolean salir = false;

        // The same message is resent up to 6 more times. ACK returns and NACK throws. Any other
        // response, including none within the timeout, causes a resend.
        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            if (M_ProtocolAnalyser.isACKMessage(response) == true)
            {
                // No analisis necesario
                // writeTable success
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Register error response
                throw new Exception (Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", "" + tableCode));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(this.controller.getDeviceInformation().timeout);
            response = request.response;
        }
    }

    /**
     * This method writes in the controller an empty table of the tableCode
     */
    public void writeEmptyTable(ControllerConnection controllerWrite, int controller, int tableCode) throws ServerException, Exception {
        // An empty table frame holds only STX, the controller number, the table code, EOB12 and
        // ETX, with no fields.
        List<Byte> lTableContent = new ArrayList<Byte>();
        M_TableWriter writer = new M_TableWriter();
        writer.STX();
        writer.write(controller);
        writer.write(tableCode);
        writer.EOB12();
        writer.ETX();

        byte[] content = writer.toByteArray();
        // The frame bytes are copied into the List<Byte> form that writeTableMessage takes.
        for (int i = 0; i < content.length; i++) lTableContent.add(new Byte(content[i]));

        M_Message message = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(this.controller.getDeviceInformation().timeout);
        M_Message response = request.response;
        boolean salir = false;

        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            if (M_ProtocolAnalyser.isACKMessage(response) == true)
            {
                // No analisis necesario
                // writeTable success
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Register error response
                throw new Exception (Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", "" + tableCode));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(this.controller.getDeviceInformation().timeout);
            response = request.response;
        }
        // Reached when six resends brought neither ACK nor NACK.
        throw new Exception (Shared.getMessage("Error sending table %1 (invalid)").replaceAll("%1", "" + tableCode));
    }

    /**
     * Start recording tables
     */
    protected void startRecordingTables(ControllerConnection controllerWrite, M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {

        // Addressed to controller 0 and carrying the configuration code and controller number from
        // the propietary section.
        M_Message message = M_ProtocolConstructor.startRecordingTablesMessage(0, controllerConfiguration.propietary.configurationCode, controllerConfiguration.propietary.controllerNumber, hasCRC);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(this.controller.getDeviceInformation().timeout);
        M_Message response = request.response;
        boolean salir = false;

        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            if (M_ProtocolAnalyser.isStartRecordingResponse(response) == true)
            {
                // No analisis necesario
                // Recording started
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Register error response
                throw new Exception (Shared.getMessage("Error starting recording (nack)"));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(this.controller.getDeviceInformation().timeout);
            response = request.response;
        }

        throw new Exception (Shared.getMessage("Error starting recording (invalid)"));
    }

    /**
     * End recording tables
     */
    protected void endRecordingTables(ControllerConnection controllerWrite, M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {

        M_Message message = M_ProtocolConstructor.endRecordingTablesMessage(0, hasCRC);

        // This sets 60 s on the session connection. The waits below still use the device timeout.
        controllerWrite.setTimeout(60000);

        M_Request request = new M_Request();
        request.controller = this;
        request.request = message;
        getControllerConnection().addM_Request(request);
        request.waitResponse(controller.getDeviceInformation().timeout);
        M_Message response = request.response;
        boolean salir = false;

        for (int retries = 0; salir == false && retries < 6; retries++)
        {
            if (M_ProtocolAnalyser.isEndRecordingResponse(response) == true)
            {
                // End Recording
                M_ProtocolAnalyser.analyseEndRecordingResponse(response);
                return;
            }
            else if (M_ProtocolAnalyser.isNACKMessage(response) == true)
            {
                // Fallo
                // Nack end recording tables
                throw new Exception (Shared.getMessage("End recording response is NACK"));
            }

            request = new M_Request();
            request.controller = this;
            request.request = message;
            getControllerConnection().addM_Request(request);
            request.waitResponse(controller.getDeviceInformation().timeout);
            response = request.response;
        }
    }

    /**
     * Get the traffic records between from and to
     */
    public M_ControllerRealtimeCountingDetector[][] getTrafficDataPeriod (long from, long to) throws ServerException, Exception
    {
        // Always throws. Callers must expect this for every period.
        throw new ServerException("Not supported");
    }

    /*
     * Remove the subcontroller update when it is equal to the current subcontroller status
     */
    private void removeSubcontrollerUpdate(M_Controller controllerclone, int subcontroller)
    {
        // Removes at most one pending update: the first whose number matches and that serialises
        // equal to the current status. Any exception, such as a missing status, leaves the list
        // unchanged.
        try
        {
            // Obtener el estado actual del subcontrolador
            M_ControllerStatusSubcontroller statusSubcontroller = controllerclone.getDeviceStatus().getStatusSubcontroller(subcontroller);

            Iterator iterator = controllerclone.getDeviceStatus().lsubcontrollerUpdate.iterator();
            M_ControllerStatusSubcontroller updateSubcontroller;
            while (iterator.hasNext() == true)
            {
                updateSubcontroller = (M_ControllerStatusSubcontroller) iterator.next();
                if (updateSubcontroller.number == statusSubcontroller.number &&
                    Serialization.equals(statusSubcontroller, updateSubcontroller) == true)
                {
                    // Coincide alguno, quitarlo y retornar
                    controllerclone.getDeviceStatus().lsubcontrollerUpdate.remove(updateSubcontroller);
                    // Returning right after the removal means the iterator is never advanced over
                    // the modified list.
                    return;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Check whether the subcontroller states are different or not
     */
    private boolean stateSubcontrollerDifferent (M_ControllerStatusSubcontroller currentStatus, M_ControllerStatusSubcontroller updateStatus)
    {
        try
        {
            // A value of -1 in the update means the field is not set, and it is skipped in the
            // comparison.
            if (updateStatus.adaptativeDetectors != -1 && updateStatus.adaptativeDetectors != currentStatus.adaptativeDetectors) return true;
            if (updateStatus.centralizedMode != -1 && updateStatus.centralizedMode != currentStatus.centralizedMode) return true;
            if (updateStatus.colorsMode != -1 && updateStatus.colorsMode != currentStatus.colorsMode) return true;
            if (updateStatus.controlComputerDirectGroups != -1 && updateStatus.controlComputerDirectGroups != currentStatus.controlComputerDirectGroups) return true;
            // A coordination mode change counts only when both plan selections are non-zero.
            if (updateStatus.coordinationMode != -1 && updateStatus.coordinationMode != currentStatus.coordinationMode)
                if (currentStatus.planSelection != 0 && updateStatus.planSelection != 0)
                    return true;
            if (updateStatus.emergency != -1 && updateStatus.emergency != currentStatus.emergency) return true;
            if (updateStatus.operationMode != -1 && updateStatus.operationMode != currentStatus.operationMode) return true;
            if (updateStatus.planSelection != -1 && updateStatus.planSelection != currentStatus.planSelection) return true;
        }
        catch (Exception ex) {}
        // Also returned when a comparison throws, so errors read as no difference.
        return false;
    }

    /**
     * Get the M_Controller connection
     * @return the ControllerConnection for M protocol
     */
    public ControllerConnection getControllerConnection()
    {
        // The key is address:portM, so devices on the same endpoint share one connection.
        return Shared.getControllerConnection(controller.getDeviceInformation().address + ":" + controller.getDeviceInformation().portM);
    }

    /**
     * Builds a sample traffic demand response, starting at calendarStart
     */
    private M_Message generateExampleResponse (int subcontroller, Calendar calendarStart, Calendar calendarEnd, boolean hasCRC)
    {
        // If building fails, an empty M_Message is returned instead of null.
        M_Message response = new M_Message();

        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendarStart.getTimeInMillis());

            M_ProtocolWriter writer = new M_ProtocolWriter();
            writer.STX();
            writer.write(subcontroller);
            writer.write(0x3C); // message type 0x3C
            int numDemands = 10;
            for (int i = 0; i < numDemands; i++)
            {
                int line = i + 1;
                // Each value goes as two 7-bit bytes, high then low. For example, 200 becomes 1
                // and 72. Here the largest value, delay 60 at i = 9, gives 0 and 60.
                int trackAngle = (i + 1) * 5;
                int vehicle = (i + 2) * 5;
                int delay = (i + 3) * 5;
                writer.write(line);
                writer.write((trackAngle >> 7) & 0x7F);
                writer.write((trackAngle >> 0) & 0x7F);
                writer.write((vehicle >> 7) & 0x7F);
                writer.write((vehicle >> 0) & 0x7F);
                writer.write((delay >> 7) & 0x7F);
                writer.write((delay >> 0) & 0x7F);

                writer.write(calendar.get(Calendar.DATE));
                writer.write(calendar.get(Calendar.MONTH) + 1);
                // The year goes as two digits counted from 2000, so 2023 becomes 23.
                writer.write(calendar.get(Calendar.YEAR) - 2000);
                writer.write(calendar.get(Calendar.HOUR_OF_DAY));
                writer.write(calendar.get(Calendar.MINUTE));
                writer.write(calendar.get(Calendar.SECOND));

                // The end time is start plus (i + 1) minutes, and the next demand starts at that
                // end. The intervals chain as 1, 2, ... 10 minutes, 55 minutes in all.
                long millis = (i + 1) * 60 * 1000;
                calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);
                writer.write(calendar.get(Calendar.DATE));
                writer.write(calendar.get(Calendar.MONTH) + 1);
                writer.write(calendar.get(Calendar.YEAR) - 2000);
                writer.write(calendar.get(Calendar.HOUR_OF_DAY));
                writer.write(calendar.get(Calendar.MINUTE));
                writer.write(calendar.get(Calendar.SECOND));

                // Even demands are granted (0x01, 0x00). Odd demands are refused with reason bit
                // 2^(i % 5): i = 1, 3, 5, 7, 9 give 2, 8, 1, 4, 16.
                boolean granted = (i % 2 == 0);
                if (granted == true)
                {
                    writer.write(0x01);
                    writer.write(0x00);
                }
                else
                {
                    writer.write(0x00);
                    int reason = (i % 5);
                    reason = (int) Math.pow(2, reason);
                    writer.write(reason);
                }

                // EOB14 separates demands but does not follow the last one. EOB12 closes the
                // block.
                if (i < numDemands - 1) writer.EOB14();
            }

            writer.EOB12();
            writer.ETX(hasCRC);

            response = writer.createMessage(subcontroller);
        }
        catch (Exception ex)
        {
        }

        return response;
    }

    /**
     * This class is responsible for collecting traffic data from the controller
     */
    public class ControllerTrafficData extends Controller
    {
        /**
         * Polls every 100 ms and reads the counting detectors once in each minute, at second 0.
         */
        public void run ()
        {
            final int delay = 100;

            boolean second0Found = false;
            boolean query = false;

            while (exit == false)
            {
                try
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The latch is cleared only when the second is not 0 and no query is pending.
                    // This makes the several polls inside second 0 trigger one read.
                    if (calendar.get(Calendar.SECOND) != 0 && query == false) second0Found = false;
                    else if (second0Found == false)
                    {
                        second0Found = true;
                        query = true;
                        // Obtener los datos de trafico instantaneo
                        if (ControllerController.this.controller.getDeviceConfiguration().lstrategicalDetector.size() > 0)
                        {
                            ControllerController.this.getCurrentCountingDetectors(ControllerController.this.controller);
                            query = false;
                        }
                    }
                }
                catch (Exception ex) { }
                // The short sleep keeps at least one poll inside every second-0 window.
                try { sleep(delay); } catch (Exception ex) {}
            }
        }
    }

}
