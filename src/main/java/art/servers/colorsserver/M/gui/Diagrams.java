/*
 * Renders a controller configuration into RGB images with Java 2D: a timeline of each group over a
 * plan's cycle, the phase boxes of one path, a matrix of group conflicts and a timetable with one
 * row per day type. Each public method makes its own image and gets a prepared Graphics2D from
 * create. It draws, then disposes the graphics and returns the image. groups fixes the row order
 * of the plan timeline, and bar paints one run of seconds that wraps at the cycle length. Calls
 * share no state apart from the colour constants.
 */
package art.servers.colorsserver.M.gui;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the diagrams of a controller's configuration as images: the groups of a plan over its
 * cycle, the phases of one path of a plan, the conflicts between groups and the timetable.
 */
public class Diagrams
{
	/**
	 * Stage colours for green, amber and red; the timetable also takes them into its plan palette.
	 */
	private static final Color AMBER = new Color(255, 176, 0);
	private static final Color GREEN = new Color(0, 160, 60);
	private static final Color RED = new Color(210, 30, 30);
	
	/**
	 * A new TYPE_INT_RGB image starts black, so the whole image is painted white first. The caller
	 * owns the returned graphics and must dispose it.
	 */
	private static Graphics2D create(BufferedImage image)
	{
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		return g;
	}
	
	/**
	 * Row order for the plan diagram: the configured groups in configuration order, then each
	 * group named by a phase that is not yet listed. Example: configured groups 1 and 2, and
	 * phases holding 2 and 5, give rows 1, 2, 5.
	 */
	private static List<Integer> groups(M_ControllerConfiguration configuration, ALUVISA_Plan plan)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (M_TrafficGroup group : configuration.ltrafficGroup)	{	result.add(group.number);	}
		for (ALUVISA_Phase phase : plan.lPhase)
		{
			for (Integer group : phase.lgroup)	{	if (!result.contains(group))	{	result.add(group);	}	}
		}
		return result;
	}
	
	/**
	 * One bar per group over the cycle: green in the phases that give it way, amber in the first
	 * step of an intergreen that takes it away, red elsewhere. The seconds run along the bottom.
	 */
	public static BufferedImage getDiagramPlan(int width, int height, M_ControllerConfiguration configuration,
			M_SubcontrollerConfiguration subcontroller, ALUVISA_Plan plan, boolean offset)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = create(image);
		List<Integer> lgroup = groups(configuration, plan);
		// Clamped to 1 so that the scale and the modulo in bar never divide by zero.
		int cycle = Math.max(1, plan.getCycleTime());
		int left = 40, top = 20, bottom = height - 20;
		// Pixels per second; width 320 with a 100 s cycle gives (320 - 40 - 10) / 100 = 2.7.
		double scale = (double)(width - left - 10) / cycle;
		// The area between top and bottom is shared among the groups, with at least 1 pixel per
		// row; max(1, size) keeps an empty group list from dividing by zero.
		int row = Math.max(1, (bottom - top) / Math.max(1, lgroup.size()));
		g.setColor(Color.BLACK);
		g.drawString("Plan " + plan.number + " - " + cycle + " s", left, 14);
		for (int r = 0; r < lgroup.size(); r++)
		{
			int group = lgroup.get(r);
			int y = top + r * row;
			g.setColor(Color.BLACK);
			g.drawString("G" + group, 4, y + row / 2 + 4);
			// With offset set, drawing starts at plan.offset mod cycle, so every bar shifts right
			// and wraps; an offset of 130 on a 100 s cycle starts at second 30.
			int second = offset ? plan.offset % cycle : 0;
			for (int i = 0; i < plan.lPhase.size(); i++)
			{
				ALUVISA_Phase phase = plan.lPhase.get(i);
				// A group is green for the phase's maximum time if the phase holds it, and red
				// otherwise. bar returns the next second, so phases and their transitions are laid
				// end to end.
				second = bar(g, second, phase.maximumTime, phase.lgroup.contains(group) ? GREEN : RED, left, y, row, scale, cycle);
				// Links pair with phases by index, so link i is the transition after phase i.
				// Phases beyond the link list get no intergreen.
				if (i >= plan.lLink.size())	{	continue;	}
				List<ALUVISA_Phase> lstep = plan.lLink.get(i).lTransition;
				for (int s = 0; s < lstep.size(); s++)
				{
					ALUVISA_Phase step = lstep.get(s);
					// A group held by a step stays green. A group green in the phase but absent
					// from the first step shows amber for that step only, and red in later steps.
					// Example: a group in the phase and in no step goes green, then amber for step
					// 0, then red.
					Color color = step.lgroup.contains(group) ? GREEN : (s == 0 && phase.lgroup.contains(group)) ? AMBER : RED;
					second = bar(g, second, step.maximumTime, color, left, y, row, scale, cycle);
				}
			}
		}
		g.setColor(Color.BLACK);
		// Second labels every 10 s from 0 up to the cycle, placed with the same scale as the bars.
		for (int s = 0; s <= cycle; s += 10)	{	g.drawString("" + s, left + (int)(s * scale), height - 6);	}
		g.dispose();
		return image;
	}
	
	/**
	 * Fills one rectangle per second from second up to second + length - 1. Each second is taken
	 * mod cycle, so a run past the end wraps to the left edge. The width is ceil(scale) so
	 * fractional scales leave no gaps. Returns the unwrapped second after the run, which the
	 * caller chains into the next bar; a zero length draws nothing.
	 */
	private static int bar(Graphics2D g, int second, int length, Color color, int left, int y, int row, double scale, int cycle)
	{
		g.setColor(color);
		for (int s = second; s < second + length; s++)	{	g.fillRect(left + (int)((s % cycle) * scale), y + 2, (int)Math.ceil(scale), row - 4);	}
		return second + length;
	}
	
	/**
	 * The phases of the given path (from 0) as boxes with their groups and times, joined by the
	 * intergreen times.
	 */
	public static BufferedImage getDiagramALUVISAPhases(int width, int height, M_ControllerConfiguration configuration,
			M_SubcontrollerConfiguration subcontroller, ALUVISA_Plan plan, int path)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = create(image);
		// Paths are indexed from 0, so the label shows path + 1.
		List<Integer> lphase = plan.getPaths().get(path);
		// Each phase of the path gets an equal column; width 320 with 4 phases gives 80 pixels.
		int box = Math.max(1, width / Math.max(1, lphase.size()));
		g.setColor(Color.BLACK);
		g.drawString("Plan " + plan.number + ", path " + (path + 1), 4, 14);
		for (int i = 0; i < lphase.size(); i++)
		{
			ALUVISA_Phase phase = null;
			// Phases are looked up by number, not by position. Each number of the path must name a
			// phase of the plan, and if numbers repeat the last match wins.
			for (ALUVISA_Phase p : plan.lPhase)	{	if (p.number == lphase.get(i))	{	phase = p;	}	}
			int x = i * box + 8;
			g.setColor(GREEN);
			// The box is 24 pixels narrower than its column, which leaves room on its right for
			// the intergreen label.
			g.drawRect(x, 24, box - 24, height - 40);
			g.setColor(Color.BLACK);
			g.drawString("F" + phase.number + " " + phase.maximumTime + " s", x + 4, 40);
			int y = 56;
			// Groups are listed one per 14-pixel line below the title and are not clipped to the
			// box.
			for (Integer group : phase.lgroup)	{	g.drawString("G" + group, x + 4, y);	y += 14;	}
			// Each link whose origin is this phase prints the sum of its steps' maximum times;
			// steps of 3 and 2 give "> 5 s". Several links from one phase print at the same spot.
			for (ALUVISA_Link link : plan.lLink)
			{
				if (link.origin != phase.number)	{	continue;	}
				int time = 0;
				for (ALUVISA_Phase step : link.lTransition)	{	time += step.maximumTime;	}
				g.drawString("> " + time + " s", x + box - 22, height / 2);
			}
		}
		g.dispose();
		return image;
	}
	
	/**
	 * The matrix of groups, with a red cell where two groups conflict.
	 */
	public static BufferedImage getDiagramConflicts(int width, int height, M_ControllerConfiguration configuration)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = create(image);
		// n is the number of groups, at least 1. One extra row and column hold the labels, so a
		// cell is the smaller side divided by n + 1; 4 groups in 320x200 give 200 / 5 = 40 pixels.
		int n = Math.max(1, configuration.ltrafficGroup.size());
		int cell = Math.max(1, Math.min(width, height) / (n + 1));
		for (int i = 0; i < configuration.ltrafficGroup.size(); i++)
		{
			M_TrafficGroup row = configuration.ltrafficGroup.get(i);
			g.setColor(Color.BLACK);
			// The same label goes down the first column and across the first row, each shifted by
			// one cell.
			g.drawString("G" + row.number, 2, (i + 1) * cell + cell / 2 + 4);
			g.drawString("G" + row.number, (i + 1) * cell + 2, cell / 2 + 4);
			for (int j = 0; j < configuration.ltrafficGroup.size(); j++)
			{
				M_TrafficGroup column = configuration.ltrafficGroup.get(j);
				// A conflict is marked when either group lists the other, so one-sided
				// incompatibility lists still give a symmetric matrix.
				boolean conflict = row.lincompatibility.contains(column.number) || column.lincompatibility.contains(row.number);
				g.setColor(conflict ? RED : Color.WHITE);
				g.fillRect((j + 1) * cell, (i + 1) * cell, cell, cell);
				g.setColor(Color.GRAY);
				g.setStroke(new BasicStroke(1));
				g.drawRect((j + 1) * cell, (i + 1) * cell, cell, cell);
			}
		}
		g.dispose();
		return image;
	}
	
	/**
	 * One row per day type of the timetable, with the plan that runs from each time on.
	 */
	public static BufferedImage getDiagramTimetable(int width, int height, M_ControllerConfiguration configuration,
			M_SubcontrollerConfiguration subcontroller)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = create(image);
		// Day types in the order the timetable first mentions them, one row each.
		List<Integer> ldayType = new ArrayList<Integer>();
		for (M_SubcontrollerConfiguration.Timetable entry : subcontroller.ltimetable)
		{
			if (!ldayType.contains(entry.dayType))	{	ldayType.add(entry.dayType);	}
		}
		int left = 40;
		// The rows share the height less the 20 pixels kept for the hour labels.
		int row = Math.max(1, (height - 20) / Math.max(1, ldayType.size()));
		// Pixels per minute across a 1440-minute day.
		double scale = (width - left - 10) / 1440.0;
		// A plan picks its colour by plan mod 6, so plans 6 apart share a colour.
		Color[] colors = new Color[]{GREEN, AMBER, new Color(40, 90, 200), RED, new Color(130, 60, 170), Color.GRAY};
		for (int r = 0; r < ldayType.size(); r++)
		{
			int y = r * row;
			g.setColor(Color.BLACK);
			g.drawString("D" + ldayType.get(r), 4, y + row / 2 + 4);
			for (M_SubcontrollerConfiguration.Timetable entry : subcontroller.ltimetable)
			{
				if (entry.dayType != ldayType.get(r))	{	continue;	}
				// An entry runs until the earliest later start of the same day type, or until 1440
				// if there is none. Entries at 07:00 and 22:30 give minutes 420 to 1350 and 1350
				// to 1440; an entry at the same minute is not taken as an end.
				int start = entry.hour * 60 + entry.minute;
				int end = 1440;
				for (M_SubcontrollerConfiguration.Timetable next : subcontroller.ltimetable)
				{
					int minute = next.hour * 60 + next.minute;
					if (next.dayType == entry.dayType && minute > start && minute < end)	{	end = minute;	}
				}
				g.setColor(colors[entry.plan % colors.length]);
				// The width is at least 1 pixel, so very short slots still show.
				g.fillRect(left + (int)(start * scale), y + 2, Math.max(1, (int)((end - start) * scale)), row - 4);
				g.setColor(Color.WHITE);
				g.drawString("P" + entry.plan, left + (int)(start * scale) + 2, y + row / 2 + 4);
			}
		}
		g.setColor(Color.BLACK);
		// Hour labels at 0, 6, 12, 18 and 24.
		for (int h = 0; h <= 24; h += 6)	{	g.drawString(h + "h", left + (int)(h * 60 * scale), height - 4);	}
		g.dispose();
		return image;
	}
}
