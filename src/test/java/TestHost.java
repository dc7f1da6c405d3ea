/*
 * Reads the applet's parameters from the param elements of colorbig.jnlp in the web folder into a
 * map, which getParameter then answers. Tests may overwrite map entries before the applet starts.
 * The web folder's URL serves as both document base and code base. showDocument records each
 * request in a list instead of opening anything, and most other context queries answer empty or
 * null.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The host's small part in the tests: the stub and context an applet container hands the applet. */
class TestHost implements AppletStub, AppletContext {
	/**
	 * A later param with the same name replaces an earlier one, and a name that is absent gives
	 * null from getParameter.
	 */
	final Map<String, String> params = new HashMap<>();
	/**
	 * Each entry is the URL's text, a space and the target, in call order.
	 */
	final List<String> shown = new ArrayList<>();
	final URL base;

	/** Serves the web folder and answers the parameters its start file gives. */
	TestHost(File web) throws Exception {
		base = web.toURI().toURL();
		// A missing or malformed start file makes the constructor throw.
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(web, "colorbig.jnlp")).getElementsByTagName("param");
		for (int i = 0; i < list.getLength(); i++) {
			Element param = (Element) list.item(i);
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	/**
	 * Without a target, the request is recorded with "_self".
	 */
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
