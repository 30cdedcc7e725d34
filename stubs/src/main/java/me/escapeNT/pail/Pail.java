// Stand-in for the Pail plug-in (a window for the server; no registry serves it): a window of
// tabs, shown only where there is a display; without one the tabs are still loaded.
package me.escapeNT.pail;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.bukkit.plugin.java.JavaPlugin;

public class Pail extends JavaPlugin {
	public final JTabbedPane tabs = new JTabbedPane();
	private JFrame mainWindow;

	public void onEnable() {
		if (!GraphicsEnvironment.isHeadless()) {
			mainWindow = new JFrame("Pail");
			mainWindow.add(tabs);
			mainWindow.setSize(800, 600);
			mainWindow.setVisible(true);
		}
	}

	public void onDisable() {
		if (mainWindow != null) {
			mainWindow.dispose();
		}
	}

	/** A component loaded again under the same name replaces its tab. */
	public void loadInterfaceComponent(String name, JPanel panel) {
		int index = tabs.indexOfTab(name);
		if (index >= 0) {
			tabs.removeTabAt(index);
		}
		tabs.addTab(name, panel);
	}

	public JFrame getMainWindow() {
		return mainWindow;
	}
}
