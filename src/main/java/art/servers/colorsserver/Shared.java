package art.servers.colorsserver;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatus;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.servers.colorsserver.controller.ControllerConnection;
import art.servers.colorsserver.controller.ControllerDynamicController;
import art.servers.colorsserver.controller.ControllerRtacController;
import art.servers.colorsserver.controller.ControllerTelventController;
import art.servers.controller.ControllerDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Shared extends art.servers.Shared {

	public static String ipcontrollerlog = "-";
	public static int portcontrollerlog = -1;
	private static HashMap<String, ControllerConnection> hcontrollerConnection = new HashMap<String, ControllerConnection>();
	private static HashMap<String, ControllerConnection> hcontrollerConnectionReadTables = new HashMap<String, ControllerConnection>();
	private static HashMap<String, ControllerConnection> hcontrollerConnectionGroupsRealtime = new HashMap<String, ControllerConnection>();
	private static HashMap<String, ControllerConnection> hcontrollerConnectionCurrentPlan = new HashMap<String, ControllerConnection>();

	public static Model getModel() {
		return (Model) model;
	}

	public static ControllerConnection getControllerConnectionReadTables(String key) {
		return hcontrollerConnectionReadTables.get(key);
	}

	public static ControllerConnection getControllerConnectionGroupsRealtime(String key) {
		return hcontrollerConnectionGroupsRealtime.get(key);
	}

	public static ControllerConnection getControllerConnectionCurrentPlan(String key) {
		return hcontrollerConnectionCurrentPlan.get(key);
	}

	public static ControllerConnection getControllerConnection(String key) {
		return hcontrollerConnection.get(key);
	}

	public static void addControllerConnection(String key, ControllerConnection controller) {
		hcontrollerConnection.putIfAbsent(key, controller);
	}

	public static void addControllerConnectionCurrentPlan(String key, ControllerConnection controller) {
		hcontrollerConnectionCurrentPlan.putIfAbsent(key, controller);
	}

	public static void addControllerConnectionReadTables(String key, ControllerConnection controller) {
		hcontrollerConnectionReadTables.putIfAbsent(key, controller);
	}

	public static void addControllerConnectionGroupsRealtime(String key, ControllerConnection controller) {
		hcontrollerConnectionGroupsRealtime.putIfAbsent(key, controller);
	}

	public static DeviceAction[] responseError(M_Controller device, InteropParameters parameters, Exception exception)
			throws SerializationException, Exception {
		List<DeviceAction> result = new ArrayList<DeviceAction>();
		String language = (String) parameters.getParameterValue("language");
		M_ControllerCommands m_controllerCommands = (M_ControllerCommands) parameters
				.getBodyContentValue(M_ControllerCommands.class);
		if (m_controllerCommands.operationMode != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.operationMode = m_controllerCommands.operationMode;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.userControlManual != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.userControlManual = m_controllerCommands.userControlManual;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.shiftPhase == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.shiftPhase = m_controllerCommands.shiftPhase;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.userControlPlan != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.userControlPlan = m_controllerCommands.userControlPlan;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.recordablePlan != null) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.recordablePlan = m_controllerCommands.recordablePlan;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.localPlan != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.localPlan = m_controllerCommands.localPlan;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.clearAlarms == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.clearAlarms = m_controllerCommands.clearAlarms;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.colorsMode != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.colorsMode = m_controllerCommands.colorsMode;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.updateTime == 1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.updateTime = m_controllerCommands.updateTime;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.realtime != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.realtime = m_controllerCommands.realtime;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		if (m_controllerCommands.emergency != -1) {
			M_ControllerCommands command = new M_ControllerCommands();
			command.emergency = m_controllerCommands.emergency;
			DeviceAction action = new DeviceAction(device, parameters, command);
			action.actionName = command.getActionName();
			DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
			action.setResult(actionResult);
			result.add(action);
		}
		return result.toArray(new DeviceAction[result.size()]);
	}

	public static void createControllers() throws Exception {
		HashMap<String, List<M_Controller>> hcontrollers = new HashMap<String, List<M_Controller>>();
		Device[] ldevice = model.getDevices();
		for (Device device : ldevice) {
			try {
				M_Controller m_controller = (M_Controller) device;
				if (m_controller.getDeviceConfiguration().lsubcontroller.size() == 0) {
					try {
						m_controller.status = new M_ControllerStatus();
						M_ControllerConfiguration configuration = (M_ControllerConfiguration) Serialization.deserialize(
								M_ControllerConfiguration.class,
								new File("configs/" + m_controller.getDeviceInformation().number + ".json"));
						if (configuration != null) {
							m_controller.configuration = (DeviceConfiguration) Serialization.clone(configuration);
						}
					} catch (Exception e) {
						printstack("Shared: " + m_controller.getIdentifier(), e);
					}
				}
				List<M_Controller> lcontrollers = hcontrollers
						.get(m_controller.getDeviceInformation().address + ":" + m_controller.getDeviceInformation().portM);
				if (lcontrollers == null) {
					boolean hasCRC = false;
					if (m_controller.getDeviceInformation().type == 2
							|| m_controller.getDeviceInformation().type == 4) {
						hasCRC = true;
					}
					ControllerConnection controllerConnection = new ControllerConnection(
							m_controller.getDeviceInformation().address, m_controller.getDeviceInformation().portM,
							m_controller.getDeviceInformation().timeout, hasCRC);
					Shared.addControllerConnection(
							m_controller.getDeviceInformation().address + ":" + m_controller.getDeviceInformation().portM,
							controllerConnection);
					controllerConnection.start();
					lcontrollers = new ArrayList<M_Controller>();
					hcontrollers.put(
							m_controller.getDeviceInformation().address + ":" + m_controller.getDeviceInformation().portM,
							lcontrollers);
				}
				lcontrollers.add(m_controller);
			} catch (Exception e) {
				printstack("Shared", e);
			}
		}
		Collection<List<M_Controller>> lvalues = hcontrollers.values();
		Iterator<List<M_Controller>> iterator = lvalues.iterator();
		while (iterator.hasNext()) {
			List<M_Controller> lcontroller = iterator.next();
			if (lcontroller.size() == 1) {
				M_Controller m_controller = lcontroller.get(0);
				if (m_controller.getDeviceInformation().timeout < 100) {
					m_controller.getDeviceInformation().timeout = 15000;
				}
				M_ControllerStatus status = m_controller.getDeviceStatus();
				if (status.lsubcontroller != null && status.lsubcontroller.size() == 0) {
					M_ControllerStatusSubcontroller statussubcontroller = new M_ControllerStatusSubcontroller();
					statussubcontroller.number = m_controller.getDeviceInformation().subcontroller;
					status.lsubcontroller.add(statussubcontroller);
				}
				if (m_controller.getDeviceInformation().type == 0) {
					ControllerDevice controller = new ControllerDynamicController(m_controller, false);
					Shared.lcontroller.add(controller);
					controller.start();
				} else if (m_controller.getDeviceInformation().type == 1) {
					ControllerDevice controller = new ControllerTelventController(m_controller, false);
					Shared.lcontroller.add(controller);
					controller.start();
				} else if (m_controller.getDeviceInformation().type == 2) {
					ControllerDevice controller = new ControllerRtacController(m_controller, true);
					Shared.lcontroller.add(controller);
					controller.start();
				} else if (m_controller.getDeviceInformation().type == 4) {
					ControllerDevice controller = new ControllerTelventController(m_controller, true);
					Shared.lcontroller.add(controller);
					controller.start();
				}
			} else {
				M_Controller m_controller = null;
				for (M_Controller m_controllerSub : lcontroller) {
					M_ControllerStatus status = m_controllerSub.getDeviceStatus();
					if (status.lsubcontroller != null && status.lsubcontroller.size() == 0) {
						M_ControllerStatusSubcontroller statussubcontroller = new M_ControllerStatusSubcontroller();
						statussubcontroller.number = m_controllerSub.getDeviceInformation().subcontroller;
						status.lsubcontroller.add(statussubcontroller);
					}
					if (m_controller == null) {
						m_controller = (M_Controller) Serialization.clone(m_controllerSub);
					} else {
						m_controller.getDeviceConfiguration().lsubcontroller
								.addAll(m_controllerSub.getDeviceConfiguration().lsubcontroller);
						m_controller.getDeviceStatus().lsubcontroller
								.addAll(m_controllerSub.getDeviceStatus().lsubcontroller);
						m_controller.getDeviceStatus().lsubcontrollerUpdate
								.addAll(m_controllerSub.getDeviceStatus().lsubcontrollerUpdate);
					}
				}
				String currentIdentifier = m_controller.getDeviceInformation().getIdentifier();
				String identifier = currentIdentifier.substring(0, currentIdentifier.length() - 1);
				identifier += "0";
				m_controller.getDeviceInformation().setIdentifier(identifier);
				if (m_controller.getDeviceInformation().type == 0) {
					ControllerDevice controller = new ControllerDynamicController(m_controller, lcontroller, false);
					Shared.lcontroller.add(controller);
					controller.start();
				} else if (m_controller.getDeviceInformation().type == 1) {
					ControllerDevice controller = new ControllerTelventController(m_controller, lcontroller, false);
					Shared.lcontroller.add(controller);
					controller.start();
				} else if (m_controller.getDeviceInformation().type == 2) {
					ControllerDevice controller = new ControllerRtacController(m_controller, lcontroller, true);
					Shared.lcontroller.add(controller);
					controller.start();
				} else if (m_controller.getDeviceInformation().type == 4) {
					ControllerDevice controller = new ControllerTelventController(m_controller, lcontroller, true);
					Shared.lcontroller.add(controller);
					controller.start();
				}
			}
		}
	}

}
