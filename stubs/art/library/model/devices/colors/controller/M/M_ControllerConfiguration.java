package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's configuration of an M controller, as its tables hold it: groups
 * with their incompatibilities, strategical detectors, and one configuration per subcontroller.
 */
public class M_ControllerConfiguration extends DeviceConfiguration
{
    public Propietary propietary = new Propietary();
    public List<M_TrafficGroup> ltrafficGroup = new ArrayList<M_TrafficGroup>();
    public List<M_PhysicalDetectorStrategical> lstrategicalDetector = new ArrayList<M_PhysicalDetectorStrategical>();
    public List<M_SubcontrollerConfiguration> lsubcontroller = new ArrayList<M_SubcontrollerConfiguration>();

    /** The codes that a recording session of the tables sends. */
    public static class Propietary
    {
        public String configurationCode = "";
        public String controllerNumber = "";
    }

    public M_SubcontrollerConfiguration getSubcontroller(int number)
    {
        for (M_SubcontrollerConfiguration subcontroller : lsubcontroller)
        {
            if (subcontroller.number == number) return subcontroller;
        }
        return null;
    }

    /** Works out every plan in the phases and links of its structure, and its number of paths. */
    public void toAluvisa() throws Exception
    {
        for (M_SubcontrollerConfiguration subcontroller : lsubcontroller)
        {
            for (M_Plan plan : subcontroller.lplan)
            {
                plan.numberOfPaths = plan.toAluvisaPlan(subcontroller).getPaths().size();
            }
        }
    }
}
