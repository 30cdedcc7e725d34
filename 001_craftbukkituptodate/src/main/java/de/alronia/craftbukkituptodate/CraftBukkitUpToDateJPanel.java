/*
 * Builds the Swing tabs shown in the Pail window: a log view with buttons that start update
 * checks, a plugin list with reload and command-info buttons, and a settings form. One instance is
 * shared through getInstance, and the Server may be supplied later by the overload that takes one.
 * The settings form reads its starting values from the helper, and the Save listener writes them
 * back and persists them, so createSettings must run before Save can fire. log() writes to the
 * text area only after createLog has built it.
 */
package de.alronia.craftbukkituptodate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import me.escapeNT.pail.Util.Util;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class CraftBukkitUpToDateJPanel {
    public static final Logger log = Logger.getLogger("Minecraft");

    /**
     * The log view built by createLog; it is null until then, which log() checks for.
     */
    private JTextArea textAreaLog;
    /**
     * The server used by the plugin list and by the reload and command buttons; it may be null
     * when the instance comes from getInstance().
     */
    private Server server;

    /**
     * The shared instance, created lazily under the class lock in either getInstance method.
     */
    private static volatile CraftBukkitUpToDateJPanel craftBukkitJPanel;
    private JCheckBox downloadUpdateCheckBox;
    private JCheckBox broadCastCheckBox;
    private JCheckBox broadcastOnlyToOpsCheckBox;
    private JTextField broadCastPeriodText;
    private JCheckBox recommendedBuildCheckBox;
    private JTextField downloadFolderText;
    private JCheckBox pluginLogCheckBox;
    private JCheckBox craftBukkitUpdateCheckCheckBox;
    private JCheckBox downloadReadyFileCheckBox;
    private JCheckBox automaticUpdatePluginsCheckBox;
    private JCheckBox usePermissionsCheckBox;
    private JTextField craftBukkitNameText;


    /**
     * Creates the instance without a server when none exists; createPlugins and the buttons need a
     * server set later through getInstance(Server).
     */
    public static CraftBukkitUpToDateJPanel getInstance() {
        synchronized(CraftBukkitUpToDateJPanel.class) {
            if (craftBukkitJPanel == null) {
                craftBukkitJPanel = new CraftBukkitUpToDateJPanel(null);
            }
            return craftBukkitJPanel;
        }
    }

    /**
     * Fills in the server only while the instance still has none, so the first non-null server
     * passed in is kept.
     */
    public static CraftBukkitUpToDateJPanel getInstance(Server server) {
        synchronized(CraftBukkitUpToDateJPanel.class) {
            if (craftBukkitJPanel == null) {
                craftBukkitJPanel = new CraftBukkitUpToDateJPanel(server);
            } else {
                if (craftBukkitJPanel.server == null) {
                    craftBukkitJPanel.server = server;
                }
            }

            return craftBukkitJPanel;
        }
    }

    /**
     * The constructor is private so that instances come only from getInstance.
     */
    private CraftBukkitUpToDateJPanel(Server server)
    {
        this.server = server;
    }

    /**
     * Stores the text area in a field so log() can append to it; calling this again replaces the
     * area that log() writes to.
     */
    public JPanel createLog()
    {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.PAGE_AXIS));

        textAreaLog = new JTextArea(25, 30);
        textAreaLog.setLineWrap(true);
        textAreaLog.setWrapStyleWord(true);
        textAreaLog.setEditable(false);
        JScrollPane fScroller = new JScrollPane(textAreaLog);
        fScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        fScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jPanel.add(fScroller);


        JPanel jPanel2 = new JPanel();
        jPanel2.setLayout(new BoxLayout(jPanel2,BoxLayout.X_AXIS));
        final JButton updateCheckButton = new JButton("UpdateCheck");
        updateCheckButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Each click starts a new update thread with no sender, using the server known at
                // the moment of the click.
                Thread thread = new UpdateThread(null, server);
                thread.start();
            }
        });



        jPanel2.add(updateCheckButton);

        jPanel2.setLayout(new BoxLayout(jPanel2,BoxLayout.X_AXIS));
        // The second button in the same row starts a plugin check instead of a CraftBukkit check.
        final JButton pluginUpdateCheckButton = new JButton("PluginUpdateCheck");
        pluginUpdateCheckButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Starts the helper's plugin check with no sender and no arguments.
                CraftBukkitUpToDateHelper.getInstance().startPluginCheck(null, null, 1L);
            }
        });
        jPanel2.add(pluginUpdateCheckButton);
        // The button row sits below the scrolling log in the vertical layout.
        jPanel.add(jPanel2);
        return jPanel;
    }

    /**
     * Reloads a plugin looked up by name when clicked, then confirms in a dialog over the main
     * window.
     */
    public class ReloadButton implements ActionListener {
        private final String name;
        public ReloadButton(String name)
        {
            this.name = name;
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            Plugin p = CraftBukkitUpToDateJPanel.this.server.getPluginManager().getPlugin(name);
            // Disable comes before enable, so the plugin runs its disable steps and then its
            // enable steps.
            CraftBukkitUpToDateJPanel.this.server.getPluginManager().disablePlugin(p);
            CraftBukkitUpToDateJPanel.this.server.getPluginManager().enablePlugin(p);
            JOptionPane.showMessageDialog(Util.getPlugin().getMainWindow(),  name + " reloaded.", "Reload",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }


    /**
     * Shows a plugin's declared commands in a scrollable dialog.
     */
    public class CommandButton implements ActionListener {
        private final String name;
        public CommandButton(String name)
        {
            this.name = name;
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            Plugin p = CraftBukkitUpToDateJPanel.this.server.getPluginManager().getPlugin(name);
            // A raw cast reads the description's command map as command name to a map of that
            // command's keys; only usage and aliases are shown.
            Map<String, Map<String, ArrayList<String>>> commands = (Map) p.getDescription().getCommands();
            StringBuilder infos = new StringBuilder();
            if (commands != null) {
                for (Map.Entry<String, Map<String, ArrayList<String>>> entry : commands.entrySet()) {
                    // For example, a command home with usage /home and no aliases gives Command
                    // home:, Usage:, /home and then a blank line.
                    infos.append("Command " + entry.getKey() + ":" +  "\n");
                    if (entry.getValue().get("usage") != null) {
                        infos.append("Usage:" +  "\n" + entry.getValue().get("usage") + "\n");
                    }
                    if (entry.getValue().get("aliases") != null) {
                        infos.append("Aliases:" +  "\n" + entry.getValue().get("aliases") + "\n");
                    }
                    infos.append("\n");
                }
            } else {
                // Shown when the description returns no command map at all.
                infos.append("The plugin has no registered commands.");
            }

            // A read-only, wrapping text area inside a scroll pane keeps long command lists within
            // the dialog.
            JTextArea textArea = new JTextArea(infos.toString(), 25, 30);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setEditable(false);
            JScrollPane fScroller = new JScrollPane(textArea);
            fScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            fScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            JOptionPane.showMessageDialog(Util.getPlugin().getMainWindow(), fScroller, "Command", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Lists the plugins loaded at the time of the call, one row each; plugins loaded later need a
     * new call.
     */
    public JPanel createPlugins()
    {
        Plugin[] plugins = server.getPluginManager().getPlugins();

        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BoxLayout(jPanel,BoxLayout.PAGE_AXIS));

        JPanel jPanel2 = new JPanel();
        jPanel2.setLayout(new BoxLayout(jPanel2,BoxLayout.PAGE_AXIS));

        for (Plugin p : plugins) {
            JPanel jPanel3 = new JPanel();
            jPanel3.setLayout(new BoxLayout(jPanel3,BoxLayout.LINE_AXIS));

            // The label shows the full name, while the buttons get the short name used for lookup
            // in the plugin manager.
            final JLabel jLabel = new JLabel(p.getDescription().getFullName());
            jPanel3.add(jLabel);


            JButton jButton = new JButton("reload");
            jButton.addActionListener(new ReloadButton(p.getDescription().getName()));
            jPanel3.add(jButton);


            JButton jButton2 = new JButton("commands");
            jButton2.addActionListener(new CommandButton(p.getDescription().getName()));
            jPanel3.add(jButton2);

            jPanel2.add(jPanel3);
        }


        // Scrolls only vertically; the list of rows is wrapped in the scroll pane, which is the
        // panel's only child.
        JScrollPane fScroller = new JScrollPane(jPanel2);
        fScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        fScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jPanel.add(fScroller);
        
        return jPanel;
    }

    /**
     * Copies every settings widget into the helper, then saves the config; the widget fields are
     * set by createSettings, which must have run first.
     */
    public class Save implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ev) {
            CraftBukkitUpToDateHelper.getInstance().setAutomaticUpdatePlugins(CraftBukkitUpToDateJPanel.this.automaticUpdatePluginsCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setBroadcast(CraftBukkitUpToDateJPanel.this.broadCastCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setBroadcastOnlyToOps(CraftBukkitUpToDateJPanel.this.broadcastOnlyToOpsCheckBox.isSelected());
            // Text that is not a whole number, such as 10s, throws; the field is reset to the
            // current period and the other settings are still applied.
            try {
                CraftBukkitUpToDateHelper.getInstance().setBroadCastPeriod(Long.valueOf(CraftBukkitUpToDateJPanel.this.broadCastPeriodText.getText()));
            } catch (Exception ex) {
                CraftBukkitUpToDateJPanel.this.broadCastPeriodText.setText(String.valueOf(CraftBukkitUpToDateHelper.getInstance().getBroadCastPeriod()));
            }
            CraftBukkitUpToDateHelper.getInstance().setCraftBukkitName(CraftBukkitUpToDateJPanel.this.craftBukkitNameText.getText());
            CraftBukkitUpToDateHelper.getInstance().setCraftBukkitUpdateCheck(CraftBukkitUpToDateJPanel.this.craftBukkitUpdateCheckCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setDownloadFolder(CraftBukkitUpToDateJPanel.this.downloadFolderText.getText());
            CraftBukkitUpToDateHelper.getInstance().setDownloadReadyFile(CraftBukkitUpToDateJPanel.this.downloadReadyFileCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setDownloadUpdate(CraftBukkitUpToDateJPanel.this.downloadUpdateCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setPluginLog(CraftBukkitUpToDateJPanel.this.pluginLogCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setRecommendedBuild(CraftBukkitUpToDateJPanel.this.recommendedBuildCheckBox.isSelected());
            CraftBukkitUpToDateHelper.getInstance().setUsePermissions(CraftBukkitUpToDateJPanel.this.usePermissionsCheckBox.isSelected());


            try {
                // The confirmation appears only when saving succeeds; a failure is only logged.
                CraftBukkitUpToDateHelper.getInstance().saveConfig();
                JOptionPane.showMessageDialog(Util.getPlugin().getMainWindow(), "CButD config saved.", "Saved",
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                log.log(Level.WARNING, "CraftBukkitUpToDate a Error:", ex);
            }



        }
    }
    
    /**
     * Builds the form from the helper's current values and reassigns the widget fields, so Save
     * reads the form built most recently.
     */
    public JPanel createSettings()
    {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BoxLayout(jPanel,BoxLayout.PAGE_AXIS));

        // Each checkbox starts checked when the matching helper flag is true.
        downloadUpdateCheckBox = new JCheckBox("Download CraftBukkit-Update", CraftBukkitUpToDateHelper.getInstance().isDownloadUpdate() );
        jPanel.add(downloadUpdateCheckBox);

        broadCastCheckBox = new JCheckBox("Broadcast CraftBukkit-Updates", CraftBukkitUpToDateHelper.getInstance().isBroadcast() );
        jPanel.add(broadCastCheckBox);

        broadcastOnlyToOpsCheckBox = new JCheckBox("Broadcast only to Ops, else updates also write to the Server-Console", CraftBukkitUpToDateHelper.getInstance().isBroadcastOnlyToOps() );
        jPanel.add(broadcastOnlyToOpsCheckBox);

        JLabel jLabel = new JLabel("Broadcast-Period (ms):");
        jPanel.add(jLabel);

        // The period is shown as plain milliseconds; Save parses it back with Long.valueOf.
        broadCastPeriodText = new JTextField(String.valueOf(CraftBukkitUpToDateHelper.getInstance().getBroadCastPeriod()));
        jPanel.add(broadCastPeriodText);

        recommendedBuildCheckBox = new JCheckBox("Download only recommended builds, else it download every stable build", CraftBukkitUpToDateHelper.getInstance().isRecommendedBuild() );
        jPanel.add(recommendedBuildCheckBox);

        jLabel = new JLabel("Download-Folder, were the updates saved after the download:");
        jPanel.add(jLabel);

        // Doubled slashes are collapsed for display, so plugins//Downloads/ shows as
        // plugins/Downloads/, and that text is what Save stores.
        downloadFolderText = new JTextField(CraftBukkitUpToDateHelper.getInstance().getDownloadFolder().replaceAll("//", "/"));
        jPanel.add(downloadFolderText);

        jLabel = new JLabel("CraftBukkitName, the CraftBukkit-Updates-Filename automatic change to this:");
        jPanel.add(jLabel);

        craftBukkitNameText = new JTextField(CraftBukkitUpToDateHelper.getInstance().getCraftBukkitName());
        jPanel.add(craftBukkitNameText);

        pluginLogCheckBox = new JCheckBox("Log every plugin-Update, else it only prints a short message at the end", CraftBukkitUpToDateHelper.getInstance().isPluginLog() );
        jPanel.add(pluginLogCheckBox);

        craftBukkitUpdateCheckCheckBox = new JCheckBox("Check at StartUp for CraftBukkitUpdates", CraftBukkitUpToDateHelper.getInstance().isCraftBukkitUpdateCheck() );
        jPanel.add(craftBukkitUpdateCheckCheckBox);

        downloadReadyFileCheckBox = new JCheckBox("create Ready-Files after plugin- and CraftBukkit-Updates, this needed for some automatic update-Scripts", CraftBukkitUpToDateHelper.getInstance().isDownloadReadyFile() );
        jPanel.add(downloadReadyFileCheckBox);

        automaticUpdatePluginsCheckBox = new JCheckBox("Check at StartUp for Plugin-Updates", CraftBukkitUpToDateHelper.getInstance().isAutomaticUpdatePlugins() );
        jPanel.add(automaticUpdatePluginsCheckBox);


        usePermissionsCheckBox = new JCheckBox("use Permissions, else the OP-System used", CraftBukkitUpToDateHelper.getInstance().isUsePermissions() );
        jPanel.add(usePermissionsCheckBox);


        final JButton saveButton = new JButton("save");
        // Save reads the fields when clicked, so it sees whatever these widgets hold at that
        // moment.
        saveButton.addActionListener(new Save());

        jPanel.add(saveButton);
        
        return jPanel;
    }
    
    /**
     * Adds one line and moves the caret to the end so the view scrolls to the newest text; before
     * createLog has run it does nothing.
     */
    public void log(String text)
    {

    	if (this.textAreaLog != null) {
		    this.textAreaLog.append(text + "\n");
		    this.textAreaLog.setCaretPosition(this.textAreaLog.getDocument().getLength());
    	}
    }
}
