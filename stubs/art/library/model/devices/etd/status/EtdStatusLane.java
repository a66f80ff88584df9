package art.library.model.devices.etd.status;

/**
 * Stand-in for the framework's traffic data of one lane.
 */
public class EtdStatusLane
{
    public int number = 0;
    public int status = 0;
    public int totalMeasurements = 0;
    public int correctMeasurements = 0;
    public int counting = 0;
    public int occupancy = 0;
    public int[] lengths = null;
    public int[] speeds = null;
}
