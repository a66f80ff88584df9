/*
 * Creates and starts the polling thread that matches a colors controller's type code. When the
 * device has no subcontrollers, its configuration is first replaced from a JSON file named after
 * the device number. Any controller already registered under the same identifier is removed from
 * the shared list, and the new one is added and started. Types 1 and 4 both use the Telvent-style
 * poller, without and with CRC. An unlisted type, or any exception, leaves the result null.
 */
package art.servers.colorsserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.servers.Shared;
import art.servers.controller.ControllerDevice;

import java.io.File;

public class FactoryController extends art.servers.controller.FactoryController
{
    public art.servers.controller.ControllerDevice addController(Device device)
    {
        art.servers.controller.ControllerDevice controller = null;
        try
        {
            M_Controller controllerCS = (M_Controller)device;
            // Only a device with an empty subcontroller list loads its configuration from disk,
            // for example configs/12.json for device number 12; a null result keeps the existing
            // configuration.
            if(controllerCS.getDeviceConfiguration().lsubcontroller.size() == 0)
            {
                try
                {
                    M_ControllerConfiguration configuration = (M_ControllerConfiguration)Serialization.deserialize(M_ControllerConfiguration.class, new File("configs/"+controllerCS.getDeviceInformation().number+".json"));
                    if(configuration != null)controllerCS.configuration = configuration;
                }
                catch(Exception e){e.printStackTrace();}
            }
            try
            {
                ControllerController controllerController = (ControllerController)Shared.getDeviceController(device.getIdentifier());
                // The old controller is removed before the new one is added, so the replaced
                // device is not polled by two threads from the shared list.
                if(controllerController != null)Shared.lcontroller.remove(controllerController);
            }
            catch(Exception e){}
            if(controllerCS.getDeviceInformation().type == 0)
            {
                // The boolean passed to each constructor is the CRC flag used in the messages that
                // controller builds.
                controller = new ControllerDynamicController(controllerCS, false);
                Shared.lcontroller.add(controller);
                controller.start();
                Shared.println("Factory", "ADD: "+controllerCS.getIdentifier()+" - DYNAMIC");
            }
            else if(controllerCS.getDeviceInformation().type == 1)
            {
                controller = new ControllerTelventController(controllerCS, false);
                Shared.lcontroller.add(controller);
                controller.start();
                Shared.println("Factory", "ADD: "+controllerCS.getIdentifier()+" - RMY");
            }
            else if(controllerCS.getDeviceInformation().type == 2)
            {
                controller = new ControllerRtacController(controllerCS, true);
                Shared.lcontroller.add(controller);
                controller.start();
                Shared.println("Factory", "ADD: "+controllerCS.getIdentifier()+" - RTAC");
            }
            else if(controllerCS.getDeviceInformation().type == 4)
            {
                controller = new ControllerTelventController(controllerCS, true);
                Shared.lcontroller.add(controller);
                controller.start();
                Shared.println("Factory", "ADD: "+controllerCS.getIdentifier()+" - CMY");
            }
        }catch(Exception exception){}
        return controller;
    }
    public void removeController(art.servers.controller.ControllerDevice controller)
    {
        
    }
}
