/*
 * Shows the monitor's settings in a modal dialog and hands them back to the caller. The caller
 * fills every field through the setters, then calls setVisible(true), which blocks until OK or
 * Cancel disposes the dialog. It then checks isSave and reads the fields back through the getters.
 * The "Main" tab holds the access token and an editable list of MonitoredHost objects. The
 * "Advanced" tab holds the ping mode, three integer timings and the notification message template.
 * The Aggiungi button resolves a typed address before it adds a host, so only resolvable addresses
 * enter the list.
 */
package it.brarolia.ipmonitor;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ConfigurationDialog extends JDialog {

	private static final long serialVersionUID = 2221457098952665360L;
	private final JPanel mainPanel = new JPanel();
	private JTextField authTokenField;
	/**
	 * Only the OK button sets this to true. Cancel and closing the window both leave it false, so
	 * the caller keeps its old settings.
	 */
	protected boolean save = false;
	private DefaultListModel<MonitoredHost> listModel;
	private JList<MonitoredHost> list;
	private JFormattedTextField pingTimeoutField;
	private JFormattedTextField sleepDelayField;
	private JFormattedTextField remindTimeoutField;
	private JRadioButton rdbtnSi;
	private JRadioButton rdbtnNo;
	private JTextPane textPane;

	public ConfigurationDialog() {
		// With no owner and application modality, setVisible(true) does not return until the
		// dialog is disposed or hidden. main in IpMonitor relies on this to read the results right
		// after the call.
		super(null, Dialog.ModalityType.APPLICATION_MODAL);
		setTitle("IpMonitor - configuration");
		setBounds(100, 100, 450, 300);
		getContentPane().setLayout(new BorderLayout());

		JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
		tabbedPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.addTab("Main", null, mainPanel, null);

		JPanel advancedPanel = new JPanel();
		tabbedPane.addTab("Advanced", null, advancedPanel, null);
		// In FormLayout the constraint strings such as "2, 4" are 1-based column and row indexes
		// into these spec arrays. The odd entries are gaps and the components sit in the even
		// ones. Adding a row means inserting a gap spec and a value spec, then renumbering every
		// later constraint.
		advancedPanel.setLayout(new FormLayout(
				new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.RELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("default:grow"), },
				new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.UNRELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("default:grow"), }));

		JLabel lblUsaPing = new JLabel("Usa ping:");
		advancedPanel.add(lblUsaPing, "2, 2, right, default");

		rdbtnSi = new JRadioButton("S\u00EC");
		rdbtnSi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The OS ping path in IpMonitor.hostIsPresent ignores the ping timeout, so the
				// field is greyed out while the first button is chosen.
				pingTimeoutField.setEnabled(false);
			}
		});
		advancedPanel.add(rdbtnSi, "4, 2");

		rdbtnNo = new JRadioButton("No");
		rdbtnNo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pingTimeoutField.setEnabled(true);
			}
		});
		advancedPanel.add(rdbtnNo, "6, 2");

		// The group keeps the two buttons mutually exclusive. Neither is selected until
		// setUseOSPing runs.
		ButtonGroup group = new ButtonGroup();
		group.add(rdbtnSi);
		group.add(rdbtnNo);

		JLabel lblPingTimeout = new JLabel("Ping timeout:");
		advancedPanel.add(lblPingTimeout, "2, 4, right, default");

		// An integer format makes getValue return a Number. It is an Integer after setValue(int)
		// and normally a Long after the user edits the field, which is why the getters cast to
		// Number and not to Integer.
		NumberFormat pingFormat = NumberFormat.getIntegerInstance();
		pingTimeoutField = new JFormattedTextField(pingFormat);
		// "4, 4, 3, 1" spans columns 4 to 6 on one row, so the field fills the width beside the
		// label.
		advancedPanel.add(pingTimeoutField, "4, 4, 3, 1, fill, default");
		pingTimeoutField.setColumns(10);

		JLabel lblSleepDelay = new JLabel("Sleep delay:");
		advancedPanel.add(lblSleepDelay, "2, 6, right, default");

		NumberFormat sleepFormat = NumberFormat.getIntegerInstance();
		sleepDelayField = new JFormattedTextField(sleepFormat);
		advancedPanel.add(sleepDelayField, "4, 6, 3, 1, fill, default");

		JLabel lblRemindTimeout = new JLabel("Reimind timeout:");
		advancedPanel.add(lblRemindTimeout, "2, 8, right, default");

		NumberFormat remindFormat = NumberFormat.getIntegerInstance();
		remindTimeoutField = new JFormattedTextField(remindFormat);
		advancedPanel.add(remindTimeoutField, "4, 8, 3, 1, fill, default");

		JLabel lblMessaggio = new JLabel("Messaggio:");
		advancedPanel.add(lblMessaggio, "2, 10");

		JScrollPane scrollPane = new JScrollPane();
		// Spans columns 2 to 6 in the last row, whose "default:grow" spec lets the message pane
		// take the remaining height.
		advancedPanel.add(scrollPane, "2, 12, 5, 1, fill, fill");

		textPane = new JTextPane();
		scrollPane.setViewportView(textPane);
		mainPanel.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"), }, new RowSpec[] {
				FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
				FormFactory.UNRELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				RowSpec.decode("default:grow"), }));

		JLabel lblAuthToken = new JLabel("Pushbullet Access Token:");
		mainPanel.add(lblAuthToken, "2, 2, right, default");

		authTokenField = new JTextField();
		mainPanel.add(authTokenField, "4, 2, 3, 1, fill, default");
		authTokenField.setColumns(10);

		JLabel lblServerList = new JLabel("Server list:");
		mainPanel.add(lblServerList, "2, 4");

		JScrollPane scrollPane1 = new JScrollPane();
		// Spans columns 2 to 4 and rows 6 to 10. The Aggiungi button (row 6) and the Rimuovi
		// button (row 8) stand beside the list, and the growing row 10 stretches it.
		mainPanel.add(scrollPane1, "2, 6, 3, 5, fill, fill");

		list = new JList<MonitoredHost>();
		// Single selection lets Rimuovi work from one getSelectedIndex value.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listModel = new DefaultListModel<MonitoredHost>();
		list.setModel(listModel);

		scrollPane1.setViewportView(list);

		JButton btnAggiungi = new JButton("Aggiungi");
		btnAggiungi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String addr = JOptionPane.showInputDialog("Indirizzo");
				// showInputDialog returns null when the prompt is cancelled. That case and blank
				// input add nothing.
				if (addr != null && !addr.trim().isEmpty()) {
					try {
						// The lookup only validates the address. The MonitoredHost constructor
						// resolves it again, and an UnknownHostException from either lookup lands
						// in the error message below.
						InetAddress.getByName(addr);
						String nome = JOptionPane.showInputDialog("Nome");
						listModel.addElement(new MonitoredHost(addr, nome));
					} catch (UnknownHostException e1) {
						JOptionPane.showMessageDialog(ConfigurationDialog.this, "L'indirizzo non è valido", "Errore",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		mainPanel.add(btnAggiungi, "6, 6");

		JButton btnRimuovi = new JButton("Rimuovi");
		btnRimuovi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getSelectedIndex gives -1 when nothing is selected, and the guard skips the
				// removal in that case.
				int index = list.getSelectedIndex();
				if (index >= 0) {
					listModel.removeElementAt(index);
				}
			}
		});
		mainPanel.add(btnRimuovi, "6, 8");

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// save must be set before dispose, because dispose lets the blocked
				// setVisible(true) in the caller return.
				save = true;
				dispose();
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPane.add(cancelButton);
	}

	/**
	 * Copies the model into a new list, so later edits to the dialog do not change what the caller
	 * received.
	 */
	public List<MonitoredHost> getAddresses() {
		List<MonitoredHost> list = new ArrayList<MonitoredHost>();

		for (int i = 0; i < listModel.getSize(); i++) {
			list.add(listModel.getElementAt(i));
		}

		return list;
	}

	public String getAuthToken() {
		return authTokenField.getText();
	}

	public String getMessage() {
		return textPane.getText();
	}

	/**
	 * This getter, like the other two integer getters, expects a value in the field. The caller
	 * provides one by calling the matching setter before showing the dialog.
	 */
	public int getPingTimeout() {
		return ((Number) pingTimeoutField.getValue()).intValue();
	}

	public int getRemindTimeout() {
		return ((Number) remindTimeoutField.getValue()).intValue();
	}

	public int getSleepDelay() {
		return ((Number) sleepDelayField.getValue()).intValue();
	}

	public boolean isSave() {
		return save;
	}

	/**
	 * True when the first radio button ("Sì") is selected.
	 */
	public boolean isUseOsPing() {
		return rdbtnSi.isSelected();
	}

	public void setAddresses(List<MonitoredHost> addresses) {
		// Replaces the whole list and keeps the caller's order.
		listModel.removeAllElements();
		for (MonitoredHost addr : addresses) {
			listModel.addElement(addr);
		}
	}

	public void setAuthToken(String authToken) {
		authTokenField.setText(authToken);
	}

	public void setMessage(String message) {
		textPane.setText(message);
	}

	public void setPingTimeout(int pingTimeout) {
		pingTimeoutField.setValue(pingTimeout);
	}

	public void setRemindTimeout(int remindTimeout) {
		remindTimeoutField.setValue(remindTimeout);
	}

	public void setSleepDelay(int sleepDelay) {
		sleepDelayField.setValue(sleepDelay);
	}

	public void setUseOSPing(boolean useOSPing) {
		rdbtnNo.setSelected(!useOSPing);
		rdbtnSi.setSelected(useOSPing);
		// setSelected fires no ActionEvent, so the enabled state that the radio listeners normally
		// maintain has to be set here as well.
		pingTimeoutField.setEnabled(!useOSPing);
	}

}
