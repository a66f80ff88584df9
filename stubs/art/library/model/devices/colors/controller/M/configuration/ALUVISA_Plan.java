package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's worked-out plan: the phases of its structure in order with
 * their times, and the links between consecutive phases with the steps of their intergreens.
 */
public class ALUVISA_Plan
{
    public int number = 0;
    public int structure = 0;
    public int controlMode = 0;
    public int offset = 0;
    public int transitionsToTimesTable = 0;
    public int minimumAndExtensionTimesTable = 0;
    public List<ALUVISA_Phase> lPhase = new ArrayList<ALUVISA_Phase>();
    public List<ALUVISA_Link> lLink = new ArrayList<ALUVISA_Link>();

    public void initialise(M_SubcontrollerConfiguration subcontroller, M_Plan plan) throws Exception
    {
        number = plan.number;
        structure = plan.structure;
        controlMode = plan.controlMode;
        offset = plan.offset;
        transitionsToTimesTable = plan.transitionsToTimesTable;
        minimumAndExtensionTimesTable = plan.minimumAndExtensionTimesTable;
        lPhase.clear();
        lLink.clear();
        List<Integer> lphase = subcontroller.getStructure(plan.structure).lphase;
        for (int i = 0; i < lphase.size(); i++)
        {
            ALUVISA_Phase phase = new ALUVISA_Phase();
            phase.number = lphase.get(i);
            if (i < plan.lPhaseTime.size()) phase.maximumTime = plan.lPhaseTime.get(i);
            M_SubcontrollerConfiguration.PhaseStable stable = subcontroller.getPhaseStable(phase.number);
            if (stable != null) phase.lgroup.addAll(stable.lgroup);
            lPhase.add(phase);
        }
        for (int i = 0; i < lPhase.size(); i++)
        {
            ALUVISA_Phase origin = lPhase.get(i);
            ALUVISA_Phase destination = lPhase.get((i + 1) % lPhase.size());
            ALUVISA_Link link = new ALUVISA_Link();
            link.origin = origin.number;
            link.destination = destination.number;
            M_Intergreen intergreen = subcontroller.getIntergreen(link.origin, link.destination);
            if (intergreen != null)
            {
                for (Integer time : subcontroller.getIntergreenTimes(plan.transitionsToTimesTable, intergreen.number))
                {
                    // During a step the groups green in both phases stay green.
                    ALUVISA_Phase step = new ALUVISA_Phase();
                    step.maximumTime = time;
                    for (Integer group : origin.lgroup) if (destination.lgroup.contains(group)) step.lgroup.add(group);
                    link.lTransition.add(step);
                }
            }
            lLink.add(link);
        }
    }

    /** Each path is the order of phases that the cycle runs through. */
    @JsonIgnore
    public List<List<Integer>> getPaths()
    {
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        if (lPhase.size() == 0) return result;
        List<Integer> path = new ArrayList<Integer>();
        for (ALUVISA_Phase phase : lPhase) path.add(phase.number);
        result.add(path);
        return result;
    }

    @JsonIgnore
    public int getTransitionsTime()
    {
        int result = 0;
        for (ALUVISA_Link link : lLink) for (ALUVISA_Phase step : link.lTransition) result += step.maximumTime;
        return result;
    }

    @JsonIgnore
    public int getCycleTime()
    {
        int result = getTransitionsTime();
        for (ALUVISA_Phase phase : lPhase) result += phase.maximumTime;
        return result;
    }

    /** Scales the phase times so the cycle lasts the given seconds; false when they can't fit. */
    public boolean changeCycle(int cycle)
    {
        int green = cycle - getTransitionsTime();
        int current = getCycleTime() - getTransitionsTime();
        if (lPhase.size() == 0 || green < lPhase.size() || current <= 0) return false;
        float[] split = new float[lPhase.size()];
        for (int i = 0; i < split.length; i++) split[i] = 100f * lPhase.get(i).maximumTime / current;
        return setGreen(green, split);
    }

    /** Shares the present green time among the phases by the given percentages (sum 100). */
    public boolean changeSplitPercentages(float[] split)
    {
        if (split.length != lPhase.size()) return false;
        float sum = 0;
        for (float value : split) sum += value;
        if (Math.abs(sum - 100f) > 1f) return false;
        return setGreen(getCycleTime() - getTransitionsTime(), split);
    }

    private boolean setGreen(int green, float[] split)
    {
        int[] times = new int[split.length];
        int given = 0;
        for (int i = 0; i < split.length - 1; i++)
        {
            times[i] = Math.round(green * split[i] / 100f);
            given += times[i];
        }
        times[split.length - 1] = green - given;
        for (int time : times) if (time < 1) return false;
        for (int i = 0; i < times.length; i++) lPhase.get(i).maximumTime = times[i];
        return true;
    }
}
