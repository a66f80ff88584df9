package art.library.model.devices.colors.controller.M.types.SPTP;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's page of bus demands with the total that matched.
 */
public class M_SPTP_Demand_Result
{
    public int total = 0;
    public List<M_SPTP_Demand> demands = new ArrayList<M_SPTP_Demand>();
}
