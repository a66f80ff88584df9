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
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP_OperationMode;
import art.servers.ColorsServer;
import art.servers.ServerException;
import art.servers.colorsserver.M.protocol.M_Message;
import art.servers.colorsserver.M.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.M.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.M.protocol.M_Request;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes commands on the subcontrollers of one controller. Every outcome becomes a DeviceAction
 * that is stored through Shared.model.addAction and also returned to the caller.
 */
public class ControllerController extends ControllerDevice {
    protected M_Controller controller = null;
    /**
     * Passed to every M_ProtocolConstructor call, so all messages built here follow the same CRC
     * setting.
     */
    public boolean hasCRC = false;
    protected String name = null;

    /**
     * Last state requested for each subcontroller number. The loop in setStateSubcontroller
     * updates an existing entry before adding one, so a number appears at most once.
     */
    protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>();

    /**
     * Builds and sends one set-state message for a subcontroller. In the command, -1 means a field
     * was not requested. Each requested field gets its own action: result 1 when the message was
     * sent, 2 with a message when that field was rejected or sending failed, and 3 when another
     * field's rejection stopped the send. The checks run in a fixed order: subcontroller exists,
     * colors mode, operation mode. The first failure returns without sending anything.
     */
    public List<DeviceAction> setStateSubcontroller(
            int subcontroller,
            int adaptative,
            int adaptativeDetectors,
            int centralizedMode,
            int controlComputerDirectGroups,
            int coordinationMode,
            int planSelectionReceived,
            InteropParameters parameters,
            M_ControllerCommands command) throws SerializationException {
        // The language is used only to name the emergency action when operation mode is rejected.
        String language=(String)parameters.getParameterValue("language");

        List<DeviceAction> laction=new ArrayList<DeviceAction>();

        try {

        DeviceActionResult actionResult;
        DeviceAction action;
        M_ControllerCommands specificCommand;

        int colorsMode = command.colorsMode;
        int operationMode = command.operationMode;
        int userControlManual = command.userControlManual;
        int emergency = command.emergency;

        // Uses the same -1 "not requested" marker as the other fields, so it can be merged with
        // the stored status below.
        int sptpOperationMode = -1;
        if (command.sptp != null && command.sptp.operationMode != null)
            sptpOperationMode = command.sptp.operationMode.mode;

        M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
        M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);
        // For an unconfigured subcontroller, every requested field is reported as failed and no
        // message is sent.
        if (subcontrollerConfiguration == null) {
            if (command.colorsMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.colorsMode = command.colorsMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.operationMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.operationMode = command.operationMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return (laction);
        }

        M_ControllerStatusSubcontroller subcontrollerStatus = controller.getDeviceStatus().getStatusSubcontroller(subcontroller);

        // A value of -1 means "not requested": the current subcontroller status is kept
        boolean allNothing = true;
        if (colorsMode == -1) colorsMode = subcontrollerStatus.colorsMode;
        else allNothing = false;
        if (userControlManual == -1) userControlManual = subcontrollerStatus.userControlManual;
        else allNothing = false;
        if (operationMode == -1) operationMode = subcontrollerStatus.operationMode;
        else allNothing = false;
        if (emergency == -1) emergency = subcontrollerStatus.emergency;
        else allNothing = false;
        if (sptpOperationMode == -1) sptpOperationMode = subcontrollerStatus.sptpOperation;
        else allNothing = false;

        // A negative plan selection falls back to the stored value, then to 3. For example,
        // received -1 with stored -1 gives 3, and received -1 with stored 5 gives 5.
        int planSelection = planSelectionReceived;
        if (planSelection < 0) {
            planSelection = subcontrollerStatus.planSelection;
            if (planSelection < 0)
                planSelection = 3;
        }

        // Check if colors mode value is valid
        if (colorsMode < 0 || colorsMode > 2) {
            specificCommand = new M_ControllerCommands();
            specificCommand.colorsMode = command.colorsMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Colors mode value is not valid"));
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
            // Other requested fields get result 3, not 2, because they were not themselves
            // invalid. They were simply never sent.
            if (command.operationMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.operationMode = command.operationMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return (laction);
        }

        // Check if operation mode value is valid
        if (operationMode < 0 || operationMode > 2) {
            if (command.colorsMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.colorsMode = command.colorsMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            specificCommand = new M_ControllerCommands();
            specificCommand.operationMode = command.operationMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Operation mode value is not valid"));
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);

            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                // For 0 and 1 the generic action name is replaced with localized text. Any other
                // emergency value keeps the name from getActionName.
                switch (command.emergency) {
                    case 0:
                        action.actionName = Shared.getMessage(language, "Emergency (off)");
                        break;
                    case 1:
                        action.actionName = Shared.getMessage(language, "Emergency (on)");
                        break;
                }
                actionResult = new DeviceActionResult((byte) 3);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return (laction);
        }

        // Out-of-range values here are clamped to a default instead of rejecting the command:
        // centralized mode becomes 1, the other three become 0.
        if (centralizedMode < 0 || centralizedMode > 1)
            centralizedMode = 1;

        if (userControlManual < 0 || userControlManual > 1)
            userControlManual = 0;

        if (controlComputerDirectGroups < 0 || controlComputerDirectGroups > 1)
            controlComputerDirectGroups = 0;

        if (emergency < 0 || emergency > 1)
            emergency = 0;

        // The cached entry for this subcontroller is overwritten with the merged values, or a new
        // entry is added. This happens before the send, so the cache holds the requested state
        // even if sending then throws.
        boolean found = false;
        for (M_ControllerStatusSubcontroller statusSubcontroller : lsubcontrollerUpdate) {
            if (statusSubcontroller.number == subcontroller) {
                found = true;
                statusSubcontroller.adaptativeDetectors = adaptativeDetectors;
                statusSubcontroller.centralizedMode = centralizedMode;
                statusSubcontroller.colorsMode = colorsMode;
                statusSubcontroller.controlComputerDirectGroups = controlComputerDirectGroups;
                statusSubcontroller.coordinationMode = coordinationMode;
                statusSubcontroller.emergency = emergency;
                statusSubcontroller.userControlManual = userControlManual;
                statusSubcontroller.operationMode = operationMode;
                statusSubcontroller.planSelection = planSelection;
                statusSubcontroller.number=subcontroller;
            }
        }
        if (!found) {
            M_ControllerStatusSubcontroller statusSubcontroller = new M_ControllerStatusSubcontroller();
            statusSubcontroller.number = subcontroller;
            statusSubcontroller.adaptativeDetectors = adaptativeDetectors;
            statusSubcontroller.centralizedMode = centralizedMode;
            statusSubcontroller.colorsMode = colorsMode;
            statusSubcontroller.controlComputerDirectGroups = controlComputerDirectGroups;
            statusSubcontroller.coordinationMode = coordinationMode;
            statusSubcontroller.emergency = emergency;
            statusSubcontroller.userControlPlan = userControlManual;
            statusSubcontroller.operationMode = operationMode;
            statusSubcontroller.planSelection = planSelection;
            statusSubcontroller.number=subcontroller;

            lsubcontrollerUpdate.add(statusSubcontroller);
        }

        // Every merged field goes into one message, so unrequested fields repeat the controller's
        // stored state.
        M_Message request = M_ProtocolConstructor.setState(subcontroller, colorsMode, planSelection, adaptative, adaptativeDetectors, coordinationMode, centralizedMode, userControlManual, controlComputerDirectGroups, operationMode, sptpOperationMode, emergency, hasCRC);

        // Hex trace of the outgoing bytes. Bytes 0x02 and (byte)0xA0 are written as " 02 A0",
        // because %X on a Byte adds 256 to negative values.
        if (ColorsServer.TEST_SPTP) {
            String s = "Set State >> ";
            byte[] data = request.toByteArray();
            for (int i = 0; i < data.length; i++) {
                s += String.format(" %02X", data[i]);
            }
            Shared.traceInformation(name, s);
        }

        // No reply is awaited. The result 1 recorded below means the bytes were handed to the
        // connection, not that the controller applied them.
        getControllerConnection().send(request.toByteArray());

        if (command.colorsMode != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.colorsMode = command.colorsMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.operationMode != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.operationMode = command.operationMode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.userControlManual != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.userControlManual = command.userControlManual;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        if (command.emergency != -1) {
            specificCommand = new M_ControllerCommands();
            specificCommand.emergency = command.emergency;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        // The SPTP action is reported only on success. The failure paths above do not add one.
        if (command.sptp != null && command.sptp.operationMode != null) {
            specificCommand = new M_ControllerCommands();
            specificCommand.sptp = new M_ControllerCommands_SPTP();
            specificCommand.sptp.operationMode = new M_ControllerCommands_SPTP_OperationMode();
            specificCommand.sptp.operationMode.mode = command.sptp.operationMode.mode;
            action = new DeviceAction(controller, parameters, specificCommand);
            action.actionName = specificCommand.getActionName();
            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            laction.add(action);
        }

        return (laction);

        } catch (Exception exception) {

            Shared.printstack(name, exception);
            DeviceAction action;
            DeviceActionResult actionResult;
            M_ControllerCommands specificCommand;

            if (command.colorsMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.colorsMode = command.colorsMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            if (command.operationMode != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.operationMode = command.operationMode;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            if (command.userControlManual != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.userControlManual = command.userControlManual;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            if (command.emergency != -1) {
                specificCommand = new M_ControllerCommands();
                specificCommand.emergency = command.emergency;
                action = new DeviceAction(controller, parameters, specificCommand);
                action.actionName = specificCommand.getActionName();
                actionResult = new DeviceActionResult((byte) 2, exception);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                laction.add(action);
            }

            return (laction);
        }

    }

    /**
     * Records the command without contacting the controller.
     */
    public DeviceAction shiftPhase(
            InteropParameters parameters,
            M_ControllerCommands command) throws SerializationException {
        String language=(String)parameters.getParameterValue("language");

        DeviceAction action = new DeviceAction(controller, parameters, command);
        DeviceActionResult actionResult;
        action.actionName = command.getActionName();

        try {

            // Shift phase is not sent to the controller; the result is reported as unknown
            actionResult = new DeviceActionResult((byte) 3);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);

        } catch (Exception exception) {
            // Only the exception message is kept here, while setStateSubcontroller stores the
            // exception itself.
            actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);
        }

    }

    /**
     * Sends a clear-alarms message and records result 1 once it is handed to the connection. No
     * reply is awaited.
     */
    public DeviceAction clearAlarms(
            InteropParameters parameters,
            M_ControllerCommands command) throws SerializationException {
        String language=(String)parameters.getParameterValue("language");

        DeviceAction action = new DeviceAction(controller, parameters, command);
        DeviceActionResult actionResult;
        action.actionName = command.getActionName();

        try {

            // Clear alarms
            M_Message request = M_ProtocolConstructor.clearAlarms(0, hasCRC);
            getControllerConnection().send(request.toByteArray());

            actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);

        } catch (Exception exception) {
            actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return (action);
        }

    }

    /**
     * Fills the subcontroller status of the given controller clone. If the list is empty it is
     * created; otherwise each entry is queried in turn, one request at a time. Each query waits up
     * to the device timeout before its response is analysed into that entry.
     */
    protected void getCurrentSubcontrollersState(M_Controller m_controllerClone) throws ServerException, Exception {

        if (m_controllerClone.getDeviceStatus().lsubcontroller.size() == 0)
            createStatusSubcontrollers(m_controllerClone);
        else {
            int number = 1;
            for (M_ControllerStatusSubcontroller m_controllerStatusSubcontroller : m_controllerClone.getDeviceStatus().lsubcontroller) {
                // Numbers are reassigned from list position, starting at 1. Any number already
                // stored in an entry is overwritten, so the list order decides which subcontroller
                // each entry queries.
                m_controllerStatusSubcontroller.number = (number++);
                M_Message command = M_ProtocolConstructor.getCurrentState(m_controllerStatusSubcontroller.number, hasCRC);
                M_Request request = new M_Request();
                request.controller = this;
                request.request = command;
                // The request must be queued before waiting, because waitResponse blocks on the
                // response tied to this request object.
                this.getControllerConnection().addM_Request(request);
                request.waitResponse(m_controllerClone.getDeviceInformation().timeout);
                M_ProtocolAnalyser.analyseCurrentStateResponse(m_controllerStatusSubcontroller, request.response, m_controllerStatusSubcontroller.number);
            }
        }

    }

}
