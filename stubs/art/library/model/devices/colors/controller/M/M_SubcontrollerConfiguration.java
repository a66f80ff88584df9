package art.library.model.devices.colors.controller.M;

import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.servers.ServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's configuration of one subcontroller: stable phases (the groups
 * green in each), intergreens between phases, structures (cyclic order of phases), which times
 * table each intergreen uses, the times tables, minimum times, plans and timetable.
 */
public class M_SubcontrollerConfiguration
{
    public int number = 0;
    public List<PhaseStable> lphaseStable = new ArrayList<PhaseStable>();
    public List<M_Intergreen> lintergreen = new ArrayList<M_Intergreen>();
    public List<Structure> lstructure = new ArrayList<Structure>();
    public List<M_IntergreenToTimeTable> lintergreenToTimeTable = new ArrayList<M_IntergreenToTimeTable>();
    public List<M_IntergreensPositionTimes> lintergreensPositionTimes = new ArrayList<M_IntergreensPositionTimes>();
    public List<M_MinimumExtension> lminimumExtension = new ArrayList<M_MinimumExtension>();
    public List<M_Plan> lplan = new ArrayList<M_Plan>();
    public List<Timetable> ltimetable = new ArrayList<Timetable>();

    public static class PhaseStable
    {
        public int number = 0;
        public List<Integer> lgroup = new ArrayList<Integer>();
    }

    public static class Structure
    {
        public int number = 0;
        public List<Integer> lphase = new ArrayList<Integer>();
    }

    /** From this day type (0 every day, 1..7 Monday..Sunday) and time, the plan runs. */
    public static class Timetable
    {
        public int dayType = 0;
        public int hour = 0;
        public int minute = 0;
        public int plan = 0;
    }

    public PhaseStable getPhaseStable(int number)
    {
        for (PhaseStable phase : lphaseStable) if (phase.number == number) return phase;
        return null;
    }

    public Structure getStructure(int number) throws ServerException
    {
        for (Structure structure : lstructure) if (structure.number == number) return structure;
        throw new ServerException("Structure " + number + " does not exist");
    }

    public M_Plan getMPlan(int number) throws ServerException
    {
        for (M_Plan plan : lplan) if (plan.number == number) return plan;
        throw new ServerException("Plan " + number + " does not exist");
    }

    public ALUVISA_Plan getPlan(int number) throws Exception
    {
        return getMPlan(number).toAluvisaPlan(this);
    }

    public ALUVISA_Plan getAluvisaPlan(int number) throws Exception
    {
        return getPlan(number);
    }

    public M_Intergreen getIntergreen(int origin, int destination)
    {
        for (M_Intergreen intergreen : lintergreen)
        {
            if (intergreen.origin == origin && intergreen.destination == destination) return intergreen;
        }
        return null;
    }

    public M_Intergreen getIntergreenPositionsTime(ALUVISA_Link link) throws ServerException
    {
        M_Intergreen intergreen = getIntergreen(link.origin, link.destination);
        if (intergreen == null) throw new ServerException("Intergreen " + link.origin + "-" + link.destination + " does not exist");
        return intergreen;
    }

    /** The first times table that holds times for the intergreen. */
    public M_IntergreensPositionTimes getIntergreensPositionTimes(M_Intergreen intergreen) throws ServerException
    {
        for (M_IntergreensPositionTimes table : lintergreensPositionTimes)
        {
            if (table.getTimes(intergreen.number) != null) return table;
        }
        throw new ServerException("Intergreen " + intergreen.number + " has no times");
    }

    public M_IntergreensPositionTimes getIntergreensPositionTimes(int number) throws ServerException
    {
        for (M_IntergreensPositionTimes table : lintergreensPositionTimes) if (table.number == number) return table;
        throw new ServerException("Transition times table " + number + " does not exist");
    }

    public M_IntergreenToTimeTable getIntergreenToTimeTable(int number) throws ServerException
    {
        for (M_IntergreenToTimeTable table : lintergreenToTimeTable) if (table.number == number) return table;
        throw new ServerException("Transitions to times table " + number + " does not exist");
    }

    public M_MinimumExtension getMinimumExtension(int number) throws ServerException
    {
        for (M_MinimumExtension table : lminimumExtension) if (table.number == number) return table;
        throw new ServerException("Minimum and extension times table " + number + " does not exist");
    }

    public M_MinimumExtension getMinimumExtension(ALUVISA_Plan plan) throws ServerException
    {
        return getMinimumExtension(plan.minimumAndExtensionTimesTable);
    }

    /** Times of an intergreen by the times table that the given assignments table gives it. */
    public List<Integer> getIntergreenTimes(int transitionsToTimesTable, int intergreen) throws ServerException
    {
        M_IntergreenToTimeTable assignments = getIntergreenToTimeTable(transitionsToTimesTable);
        for (art.library.model.devices.colors.controller.M.configuration.M_Assignment assignment : assignments.lAssignment)
        {
            if (assignment.intergreen != intergreen) continue;
            M_IntergreenPositionTimes times = getIntergreensPositionTimes(assignment.timetable).getTimes(intergreen);
            if (times != null) return times.times;
        }
        return new ArrayList<Integer>();
    }
}
