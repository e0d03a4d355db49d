// Stand-in for the maker's release-info library: the release values of a part, shown by
// JReleaseInfoViewer.
package com.lanbelor.releaseinfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class ReleaseInfo {

	public abstract Date getBuildDate();

	public abstract String getProject();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getVersion();

	public abstract String getCompany();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getHome();

	/**
	 * Null where a part does not give its revision.
	 */
	public String getBuildRevision() {
		return null;
	}

	/**
	 * Shows every release value (each public getter without arguments) of a ReleaseInfo class.
	 */
	public static class JReleaseInfoViewer {

		private final Class<? extends ReleaseInfo> infoClass;

		public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) {
			this.infoClass = infoClass;
		}

		/**
		 * The name and value of each release value, sorted by name.
		 */
		public String[][] values() throws Exception {
			ReleaseInfo info = infoClass.getDeclaredConstructor().newInstance();
			Method[] getters = Arrays.stream(infoClass.getMethods())
					.filter(m -> m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class)
					.sorted(Comparator.comparing(Method::getName)).toArray(Method[]::new);
			String[][] values = new String[getters.length][];
			for (int i = 0; i < getters.length; i++) {
				values[i] = new String[] { getters[i].getName().substring(3), String.valueOf(getters[i].invoke(info)) };
			}
			return values;
		}

		public void showText() throws Exception {
			for (String[] v : values()) {
				System.out.println(v[0] + ": " + v[1]);
			}
		}

		/**
		 * Shows the values in a window.
		 */
		public void showInfo() throws Exception {
			JTable table = new JTable(values(), new String[] { "Name", "Value" });
			JOptionPane.showMessageDialog(null, new JScrollPane(table), infoClass.getName(), JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
