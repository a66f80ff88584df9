/*
 * Handles the interop requests of a traffic signal controller server by resolving the target
 * controller and passing work to it or to local files and renderers. Most handlers read the device
 * identifier from "controller", then "identifier", then "device". They replace its last character
 * with "0" to look up the ControllerController registered in Shared, and many parse that last
 * character as a subcontroller number. Commands, bus demands and traffic counts go to the
 * controller. Maps are SVG files under the application's data maps folder, always resolved through
 * getMapsFile. Diagrams are rendered to PNG and reports to spreadsheet formats from the controller
 * configuration after toAluvisa has run. Failures become SerializationException with a message
 * localized through Shared.getMessage and the "language" parameter.
 */
package art.servers.colorsserver.controller;

import aluvisa.applications.teddy.reports.ReportGeneralController;
import aluvisa.applications.teddy.reports.ReportSubcontroller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.types.SPTP.M_SPTP_Demand_Result;
import art.servers.ServerException;
import art.servers.colorsserver.M.gui.Diagrams;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.configuration.Configuration;
import art.servers.controller.ControllerDevice;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Overrides the generic controller listener's request entry points. It holds no state of its own:
 * every call looks up its controller again through Shared, so handlers see whichever controllers
 * are registered at that moment.
 */
public class ListenerImplementation extends art.servers.controller.ListenerImplementation {

	/**
	 * Delegates the command set to the controller for one subcontroller. Unlike the other handlers
	 * it does not throw on failure; it first tries to answer with an error response built by
	 * Shared.responseError. For example, identifier "1234" targets controller "1230" with
	 * subcontroller 4, and "1230" targets controller "1230" with subcontroller 1.
	 */
	@Override
	public InteropResponse sendCommands(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");
		// Declared outside the try so the catch block can pass it to responseError; it is still
		// null there if the failure happens before the controller is resolved.
		M_Controller device = null;
		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			// For example, "A12" becomes "A1" and then "A10". A null identifier, meaning none of
			// the three parameters was given, or an empty one makes the substring call throw, and
			// that lands in the catch below.
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			// The last character must be a digit, otherwise parseInt throws. An identifier ending
			// in "0" therefore names both the controller and its subcontroller 1.
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			// Set before delegating so that if sendCommands fails, the error response refers to
			// this controller.
			device = controller.controller;
			return new InteropResponse(controller.sendCommands(subcontroller, parameters));
		} catch (final Exception exception) {
			try {
				// A second failure while building the error response falls through to the inner
				// catch.
				return new InteropResponse(Shared.responseError(device, parameters, exception));
			} catch (final Exception error) {
				// Uses the first exception's message and cause, not those of the error raised
				// while building the response.
				throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
			}
		}
	}

	/**
	 * Lets the controller fill a fresh M_SPTP_Demand_Result with the bus demands for the request
	 * and returns it. ServerException messages are localized without a cause and without a stack
	 * print. Any other exception is printed under "Listener" and wrapped with its cause.
	 */
	@Override
	public InteropResponse getBusDemands(final InteropParameters parameters) throws SerializationException {
		System.currentTimeMillis();
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			if (identifier == null) {
				// A SerializationException is not a ServerException, so this one is caught by the
				// generic handler below, which prints it and wraps it again.
				throw new SerializationException(Shared.getMessage(language, "Not controller supplied"));
			}

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);		
			// Created here and filled in place by the controller rather than returned by it.
			final M_SPTP_Demand_Result result = new M_SPTP_Demand_Result();
			controller.getBusDemands(parameters, result);
			return new InteropResponse(result);
		} catch (final ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		} catch (final Exception exception) {
			Shared.printstack("Listener", exception);
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Forwards the request parameters to the controller to add bus demands. It answers true once
	 * addBusDemands returns without throwing, and uses the same error handling as getBusDemands.
	 */
	@Override
	public InteropResponse addBusDemands(final InteropParameters parameters) throws SerializationException {
		System.currentTimeMillis();
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			if (identifier == null) {
				throw new SerializationException(Shared.getMessage(language, "Not controller supplied"));
			}

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);

			controller.addBusDemands(parameters);
			return new InteropResponse(Boolean.valueOf(true));
		} catch (final ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		} catch (final Exception exception) {
			Shared.printstack("Listener", exception);
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Returns detector counts for a time window. "from" must be a plain decimal long, while "to"
	 * goes through getTimestamp and defaults to the current time when absent. With a "controller"
	 * parameter it returns that controller's two-dimensional counts; without one it returns one
	 * such array per registered controller.
	 */
	@Override
	public InteropResponse getTrafficDataPeriod(final InteropParameters parameters) throws SerializationException {
		System.currentTimeMillis();
		final String language = (String) parameters.getParameterValue("language");

		try {
			final long from = Long.parseLong(((String) parameters.getParameterValue("from")));
			final long to;
			if (parameters.hasParameter("to")) {
				to = getTimestamp(((String) parameters.getParameterValue("to")));
			} else {
				to = System.currentTimeMillis();
			}

			// The "identifier" and "device" fallbacks below only take effect if "controller" is
			// present but holds null, because this branch is entered only when that parameter
			// exists.
			if (parameters.hasParameter("controller")) {
				String identifier = (String) parameters.getParameterValue("controller");
				if (identifier == null) {
					identifier = (String) parameters.getParameterValue("identifier");
				}
				if (identifier == null) {
					identifier = (String) parameters.getParameterValue("device");
				}

				// The device Identifier comes as a valid identifier
				// We need to put a zero on it
				String newIdentifier = identifier.substring(0, identifier.length() - 1);
				newIdentifier = newIdentifier + "0";

				final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
				return new InteropResponse(controller.getTrafficDataPeriod(from, to));
			} else {
				final List<ControllerController> lcontrollers = this.getControllers();
				// The outer index follows the order of getControllers, so slot 0 holds the first
				// registered controller's counts. With no controllers the response is an empty
				// array.
				final M_ControllerRealtimeCountingDetector[][][] counting = new M_ControllerRealtimeCountingDetector[lcontrollers
						.size()][][];
				int index = 0;
				for (final ControllerController controller : lcontrollers) {
					counting[index++] = controller.getTrafficDataPeriod(from, to);
				}
				return new InteropResponse(counting);
			}
		} catch (final ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		} catch (final Exception exception) {
			Shared.printstack("Listener", exception);
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Reads only the "identifier" parameter, not the "controller" or "device" fallbacks used
	 * elsewhere. "timestamp" must be a decimal long string; a missing one makes parseLong throw,
	 * which is wrapped below.
	 */
	@Override
	public InteropResponse getRealtimeTrafficData(final InteropParameters parameters) throws SerializationException {
		System.currentTimeMillis();
		final String language = (String) parameters.getParameterValue("language");

		try {
			final String identifier = (String) parameters.getParameterValue("identifier");

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			// The resolved controller alone answers; no subcontroller is parsed here.
			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			final long timestamp = Long.parseLong((String) parameters.getParameterValue("timestamp"));
			return new InteropResponse(controller.getRealtimeTrafficData(timestamp));
		} catch (final ServerException exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()));
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Lists the SVG map names stored for one subcontroller. The folder path uses the full
	 * identifier, not the zeroed controller identifier, so "1231" reads maps/1231/1 and "1230"
	 * reads maps/1230/1. A missing folder yields the localized "No maps" error.
	 */
	@Override
	public InteropResponse listMaps(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			// The lookup result is not used further here, but the call still runs before the
			// folder is read.
			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			final List<String> maps = new ArrayList<String>();
			// The path goes through getMapsFile, so an identifier containing ".." that would climb
			// out of the maps folder raises an IOException.
			File folder = getMapsFile(identifier + "/" + subcontroller);
			if (!folder.exists()) {
				throw new SerializationException(Shared.getMessage(language, "No maps"));
			}
			for (final File file : folder.listFiles()) {
				// Every occurrence of ".svg" in the name is removed, so "plan.svg" is listed as
				// "plan". Entries are returned in listFiles order, and any subfolders are listed
				// too.
				maps.add(file.getName().replace(".svg", ""));
			}
			InteropResponse response = new InteropResponse(maps.toArray(new String[maps.size()]));

			return response;
		} catch (final SerializationException exception) {
			throw exception;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Returns the raw bytes of one stored SVG map with the SVG mime type. The file is
	 * maps/<identifier>/<subcontroller>/<name>.svg, using the same folder layout as listMaps.
	 */
	@Override
	public InteropResponse getMap(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final String name = (String) parameters.getParameterValue("name");

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			// "name" comes from the caller; getMapsFile rejects any name that resolves outside the
			// maps folder, such as one starting with "../../".
			final File file = getMapsFile(identifier + "/" + subcontroller + "/" + name + ".svg");
			if (!file.exists()) {
				throw new SerializationException(Shared.getMessage(language, "Map does not exists"));
			}

			// The buffer is sized from the file length cast to int.
			byte[] data = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(file);
			fis.read(data);
			fis.close();

			InteropResponse response = new InteropResponse(data);
			// Sets the mime type so the caller serves the bytes as SVG instead of serializing
			// them.
			response.mime = "image/svg+xml";

			return response;
		} catch (final SerializationException exception) {
			throw exception;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Stores the request body as maps/<identifier>/<subcontroller>/<name>.svg and answers true.
	 * Any exception, including a path rejected by getMapsFile, is wrapped with a localized
	 * message.
	 */
	@Override
	public InteropResponse addMap(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final String name = (String) parameters.getParameterValue("name");

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			// Expected to be the raw uploaded bytes; a value of any other type makes the cast
			// throw.
			byte[] data = (byte[]) parameters.getParameterValue("body-content");

			final File file = getMapsFile(identifier + "/" + subcontroller + "/" + name + ".svg");
			// Creates the identifier and subcontroller folders on the first upload for that
			// subcontroller; mkdirs does nothing if they already exist.
			file.getParentFile().mkdirs();
			// FileOutputStream truncates an existing file, so uploading a map with an existing
			// name replaces it.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(data);
			bos.close();

			return new InteropResponse(new Boolean(true));
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Deletes one stored map and answers with the boolean returned by File.delete. A map that does
	 * not exist gives the localized "Map does not exists" error instead of false.
	 */
	@Override
	public InteropResponse deleteMap(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final String name = (String) parameters.getParameterValue("name");

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}
			final File file = getMapsFile(identifier + "/" + subcontroller + "/" + name + ".svg");
			if (!file.exists()) {
				throw new SerializationException(Shared.getMessage(language, "Map does not exists"));
			}

			return new InteropResponse(new Boolean(file.delete()));
		} catch (final SerializationException exception) {
			throw exception;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Renders the plan diagram of one subcontroller as a PNG. "plan", "width" and "height" default
	 * to 0 when absent and must otherwise be decimal integers. The configuration is converted with
	 * toAluvisa before the subcontroller and plan are read from it.
	 */
	@Override
	public InteropResponse getDiagramPlan(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");

		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final int plan = parameters.hasParameter("plan") ? Integer.parseInt((String) parameters.getParameterValue("plan")) : 0;
			final int width = parameters.hasParameter("width") ? Integer.parseInt((String) parameters.getParameterValue("width")) : 0;
			final int height = parameters.hasParameter("height") ? Integer.parseInt((String) parameters.getParameterValue("height")) : 0;

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			final M_ControllerConfiguration configuration = controller.controller.getDeviceConfiguration();
			// Runs on the configuration object returned by the controller, before getSubcontroller
			// and getPlan are called on it.
			configuration.toAluvisa();
			final M_SubcontrollerConfiguration subcontrollerConfiguration = configuration.getSubcontroller(subcontroller);
			final ALUVISA_Plan aluvisaPlan = subcontrollerConfiguration.getPlan(plan);
			// The final false argument is passed through to the renderer unchanged.
			final BufferedImage image = Diagrams
					.getDiagramPlan(width, height, configuration, subcontrollerConfiguration, aluvisaPlan, false);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Encoded in memory, so no temporary file is written; flush then releases the image's
			// cached resources once the bytes are taken.
			ImageIO.write(image, "png", bos);
			byte[] data = bos.toByteArray();
			bos.close();
			image.flush();
			bos = null;

			InteropResponse response = new InteropResponse(data);
			response.mime = "image/png";
			return response;
		} catch (final SerializationException exception) {
			throw exception;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Renders the phase diagram for one path of one plan as a PNG. "path" counts from 1 and is
	 * passed to the renderer as path - 1. The check only rejects paths greater than the plan's
	 * numberOfPaths. For example, with 3 paths, path 4 is rejected and path 3 draws index 2.
	 */
	@Override
	public InteropResponse getDiagramPhases(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");
		
		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final int plan = parameters.hasParameter("plan") ? Integer.parseInt((String) parameters.getParameterValue("plan")) : 0;
			final int width = parameters.hasParameter("width") ? Integer.parseInt((String) parameters.getParameterValue("width")) : 0;
			final int height = parameters.hasParameter("height") ? Integer.parseInt((String) parameters.getParameterValue("height")) : 0;
			final int path = parameters.hasParameter("path") ? Integer.parseInt((String) parameters.getParameterValue("path")) : 0;

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			final M_ControllerConfiguration configuration = controller.controller.getDeviceConfiguration();
			configuration.toAluvisa();
			final M_SubcontrollerConfiguration subcontrollerConfiguration = configuration.getSubcontroller(subcontroller);
			final ALUVISA_Plan aluvisaPlan = subcontrollerConfiguration.getPlan(plan);
			// Reads the M plan with the same plan number as the ALUVISA plan above, to know how
			// many paths it has.
			if (subcontrollerConfiguration.getMPlan(plan).numberOfPaths < path) {

				throw new SerializationException(Shared.getMessage(language, "Path does not exist"));
			}
			final BufferedImage image = Diagrams.getDiagramALUVISAPhases(width, height, configuration, subcontrollerConfiguration, aluvisaPlan, path-1);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bos);
			byte[] data = bos.toByteArray();
			bos.close();
			image.flush();
			bos = null;

			InteropResponse response = new InteropResponse(data);
			response.mime = "image/png";
			return response;
		} catch (final SerializationException exception) {
			throw exception;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Renders the conflict diagram for the whole controller as a PNG. No subcontroller is parsed,
	 * so the last digit of the identifier only helps locate the controller. "width" and "height"
	 * default to 0.
	 */
	@Override
	public InteropResponse getDiagramConflicts(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");
		
		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final int width = parameters.hasParameter("width") ? Integer.parseInt((String) parameters.getParameterValue("width")) : 0;
			final int height = parameters.hasParameter("height") ? Integer.parseInt((String) parameters.getParameterValue("height")) : 0;

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			final M_ControllerConfiguration configuration = controller.controller.getDeviceConfiguration();
			configuration.toAluvisa();
			final BufferedImage image = Diagrams.getDiagramConflicts(width, height, configuration);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bos);
			byte[] data = bos.toByteArray();
			bos.close();
			image.flush();
			bos = null;

			InteropResponse response = new InteropResponse(data);
			response.mime = "image/png";
			return response;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Renders the timetable diagram of one subcontroller as a PNG. It follows the same steps as
	 * getDiagramPlan but needs no plan number; a final digit of 0 again selects subcontroller 1.
	 */
	@Override
	public InteropResponse getDiagramTimetable(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");
		
		try {
			String identifier = (String) parameters.getParameterValue("controller");
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("identifier");
			}
			if (identifier == null) {
				identifier = (String) parameters.getParameterValue("device");
			}
			final int width = parameters.hasParameter("width") ? Integer.parseInt((String) parameters.getParameterValue("width")) : 0;
			final int height = parameters.hasParameter("height") ? Integer.parseInt((String) parameters.getParameterValue("height")) : 0;

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));
			if (subcontroller == 0) {
				subcontroller = 1;
			}

			final M_ControllerConfiguration configuration = controller.controller.getDeviceConfiguration();
			configuration.toAluvisa();
			final M_SubcontrollerConfiguration subcontrollerConfiguration = configuration.getSubcontroller(subcontroller);
			final BufferedImage image = Diagrams.getDiagramTimetable(width, height, configuration, subcontrollerConfiguration);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bos);
			byte[] data = bos.toByteArray();
			bos.close();
			image.flush();
			bos = null;

			InteropResponse response = new InteropResponse(data);
			response.mime = "image/png";
			return response;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Builds a configuration report from a spreadsheet template and returns it as a named
	 * download. Only the "device" parameter is read. The subcontroller is the raw last digit,
	 * without the 0-to-1 mapping used elsewhere. The template is
	 * data/<application>/templates/<report>.<language>.xlsx, so each language needs its own
	 * template file.
	 */
	@Override
	public InteropResponse print(final InteropParameters parameters) throws SerializationException {
		final String language = (String) parameters.getParameterValue("language");

		try {
			final String reportName = (String) parameters.getParameterValue("report");
			final String format = (String) parameters.getParameterValue("format");
			final String identifier = (String) parameters.getParameterValue("device");

			// The device Identifier comes as a valid identifier
			// We need to put a zero on it
			String newIdentifier = identifier.substring(0, identifier.length() - 1);
			newIdentifier = newIdentifier + "0";

			final ControllerController controller = (ControllerController) Shared.getDeviceController(newIdentifier);
			final int subcontroller = Integer.parseInt(identifier.substring(identifier.length() - 1));

			final M_ControllerConfiguration configuration = controller.controller.getDeviceConfiguration();
			configuration.toAluvisa();

			final byte[] data;
			String name = null;
			// Report names match case-insensitively. The download name gets the current time in
			// milliseconds, for example "teddy-config-general-<millis>".
			if (reportName.equalsIgnoreCase("teddy-config-general")) {
				name = "teddy-config-general" + "-" + System.currentTimeMillis();
				final String fileNameTemplate = "data/" + Shared.getApplicationName() + "/templates/" + "teddy-config-general" + "." + language
						+ ".xlsx";
				final ReportGeneralController report = new ReportGeneralController(language, configuration, fileNameTemplate,
						((Configuration) Shared.configuration).detail.binaryPath);
				data = report.generate(format);
				// Closed only after generate has returned the bytes.
				report.close();
			} else if (reportName.equalsIgnoreCase("teddy-config-subregulador")) {
				// The subcontroller report also puts the subcontroller number in the name, for
				// example "teddy-config-subregulador-2-<millis>" for subcontroller 2.
				name = "teddy-config-subregulador" + "-" + subcontroller + "-" + System.currentTimeMillis();
				final String fileNameTemplate = "data/" + Shared.getApplicationName() + "/templates/" + "teddy-config-subregulador" + "." + language
						+ ".xlsx";
				final ReportSubcontroller report = new ReportSubcontroller(language, subcontroller, configuration, fileNameTemplate,
						((Configuration) Shared.configuration).detail.binaryPath);
				data = report.generate(format);
				report.close();
			} else {
				data = null;
			}

			final InteropResponse response = new InteropResponse(data);
			// The mime type is chosen from the requested format ignoring case; a format other than
			// these four leaves the mime type unset.
			if (format.equalsIgnoreCase("xlsx")) {
				response.mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			}
			if (format.equalsIgnoreCase("xlsm")) {
				response.mime = "application/vnd.ms-excel.sheet.macroEnabled.12";
			}
			if (format.equalsIgnoreCase("pdf")) {
				response.mime = "application/pdf";
			}
			if (format.equalsIgnoreCase("csv")) {
				response.mime = "application/csv";
			}

			// The extension is the requested format as given, so "PDF" gives "<name>.PDF".
			response.name = name + "." + format;

			return response;
		} catch (final Exception exception) {
			throw new SerializationException(Shared.getMessage(language, exception.getMessage()), exception);
		}
	}

	/**
	 * Resolves a path relative to data/<application>/maps and refuses any result outside that
	 * folder. Both sides are canonicalized, so ".." segments and links are resolved before the
	 * prefix test. For example, "1230/1/../../../x.svg" resolves beside the maps folder and raises
	 * "Invalid map path".
	 */
	private static File getMapsFile(final String relativePath) throws IOException {
		final File base = new File("data/" + Shared.getApplicationName() + "/maps");
		final File file = new File(base, relativePath);
		// The trailing separator stops a sibling folder from passing the prefix test: without it,
		// data/<application>/maps2/x would start with data/<application>/maps. The maps folder
		// itself also fails, since its canonical path lacks the separator.
		final String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid map path");
		}
		return file;
	}

	/**
	 * Applies the same rule as the handlers, replacing the last character with "0", then fetches
	 * and casts the registered controller. An identifier that is not registered surfaces whatever
	 * Shared.getDeviceController does for it.
	 */
	private ControllerController getControllerController(final String identifier) throws ServerException {
		String newIdentifier = identifier.substring(0, identifier.length() - 1);
		newIdentifier = newIdentifier + "0";

		return (ControllerController) Shared.getDeviceController(newIdentifier);
	}

	/**
	 * Copies the registered devices into a typed list in Shared's order. The cast throws
	 * ClassCastException if any registered device is not a ControllerController.
	 */
	private List<ControllerController> getControllers() throws ServerException {
		final List<ControllerController> result = new ArrayList<ControllerController>();
		final List<ControllerDevice> controllers = Shared.getDeviceControllers();
		for (final ControllerDevice controller : controllers) {
			result.add((ControllerController) controller);
		}
		return result;
	}

}
