package art.servers;

import art.library.gui.FlatGUI;
import art.library.gui.flat.FlatDialog;
import art.library.interop.serialization.Serialization;
import art.library.utils.licence.Licence;
import art.servers.colorsserver.M.protocol.Test;
import art.servers.colorsserver.configuration.Configuration;
import art.servers.colorsserver.configuration.ConfigurationDetail;
import art.servers.colorsserver.controller.ListenerImplementation;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ColorsServer extends Server {

	public static boolean ACTIVATE_REALTIME = false;
	public static boolean REQUEST_RTAC = true;
	public static boolean LOG_TIME = false;
	public static boolean TEST_SPTP = false;
	public static boolean LOG_TRACE = false;

	public static void main(String[] args) {
		try {
			System.out.println(Licence.encrypt("Administrador"));
			System.out.println(Licence.encrypt(""));
			System.out.println(Licence.encrypt("test"));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println(Licence.decrypt(""));
			System.out.println("");
			System.out.println("");
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
			System.out.println(Licence.decrypt("") + " / " + Licence.decrypt(""));
		} catch (Exception e) {
		}
		try {
			ACTIVATE_REALTIME = existParameter(args, "-activaterealtime");
			REQUEST_RTAC = !existParameter(args, "-nortac");
			LOG_TIME = existParameter(args, "-logtime");
			TEST_SPTP = existParameter(args, "-testsptp");
			LOG_TRACE = existParameter(args, "-logtrace");
			if (existParameter(args, "-ipcontrollerlog")) {
				art.servers.colorsserver.Shared.ipcontrollerlog = getParameter(args, "-ipcontrollerlog");
			}
			if (existParameter(args, "-portcontrollerlog")) {
				art.servers.colorsserver.Shared.portcontrollerlog = Integer.parseInt(getParameter(args, "-portcontrollerlog"));
			}
			if (existParameter(args, "-reboot")) {
				try {
					(new Test()).start();
				} catch (Exception e) {
				}
			}
			FlatGUI.initialise();
			art.servers.colorsserver.Shared.setApplicationCode("");
			art.servers.colorsserver.Shared.setApplicationName("art.servers.colorsserver");
			preinitialise(args, Configuration.class);
			art.servers.colorsserver.Shared.model = new art.servers.colorsserver.Model(art.servers.colorsserver.Shared.configuration);
			postinitialise(args);
			ListenerImplementation listenerImplementation = new ListenerImplementation();
			if (art.servers.colorsserver.Shared.controllerListenerHttps != null) {
				art.servers.colorsserver.Shared.controllerListenerHttps.setListenerImplementation(listenerImplementation);
			}
			if (art.servers.colorsserver.Shared.controllerListener != null) {
				art.servers.colorsserver.Shared.controllerListener.setListenerImplementation(listenerImplementation);
			}
			try {
				ConfigurationDetail configurationDetail = (ConfigurationDetail) Serialization.deserialize(ConfigurationDetail.class,
						new File(art.servers.colorsserver.Shared.getApplicationName() + ".detail.json"));
				((Configuration) art.servers.colorsserver.Shared.configuration).detail = configurationDetail;
			} catch (Exception e) {
				e.printStackTrace();
			}
			art.servers.colorsserver.Shared.createControllers();
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			FlatDialog.showDialog(null, art.servers.colorsserver.Shared.getMessage("Error"), e.getMessage() + "\n\n" + sw.toString(), true,
					(byte) 0);
			System.exit(0);
		}
	}
}
