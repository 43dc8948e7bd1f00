/*
 * Writes each message with a timestamp prefix, to the system console when one exists and otherwise
 * to System.err for errors or System.out for information. The two-argument error appends the
 * exception's full stack trace to the message.
 */
package it.brarolia.ipmonitor;

import java.io.Console;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class Logger {
	public static String stringStackTrace(Throwable error) {
		StringWriter sw = new StringWriter();
		error.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public void error(String message, Throwable e) {
		error(message + "\n" + stringStackTrace(e));
	}

	void error(String message) {
		print(System.err, message);
	}

	void info(String message) {
		print(System.out, message);
	}

	private void print(PrintStream out, String message) {
		Console cons = System.console();
		String msg = String.format("%s - %s%n", new Date(), message);

		if (cons != null) {
			cons.printf("%s", msg);
		} else {
			out.print(msg);
		}
	}
}
