package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's plan as the controller's table holds it: a structure, the
 * tables it uses, its offset and one green time per phase of the structure.
 */
public class M_Plan
{
    public int number = 0;
    public int structure = 0;
    public int transitionsToTimesTable = 0;
    public int minimumAndExtensionTimesTable = 0;
    public int offset = 0;
    public int controlMode = 0;
    public List<Integer> lPhaseTime = new ArrayList<Integer>();
    public int cycleTime = 0;
    public int numberOfPaths = 0;

    public ALUVISA_Plan toAluvisaPlan(M_SubcontrollerConfiguration subcontroller) throws Exception
    {
        ALUVISA_Plan plan = new ALUVISA_Plan();
        plan.initialise(subcontroller, this);
        return plan;
    }
}
