package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple Parcelable container for information about code lines which caused the crash/bug.
 * 
 */
public class DebugInfo implements Parcelable {

	/**
	 * Defaults are empty strings and line 0, so toTree never stores nulls for an instance built
	 * with the short constructors.
	 */
	private String stacktrace = "";
	private String file = "";
	private int line = 0;
	private String function = "";

	/*******************************
	 * Creators
	 *******************************/

	public DebugInfo() {
		
	}
	
	public DebugInfo(String file) {
		this.file = file;
	}
	
	public DebugInfo(String file, int line) {
		this.file = file;
		this.line = line;
	}

	public DebugInfo(String file, int line, String function) {
		this.file = file;
		this.line = line;
		this.function = function;
	}

	public DebugInfo(String file, int line, String function, String stacktrace) {
		this.file = file;
		this.line = line;
		this.function = function;
		this.stacktrace = stacktrace;
	}

	/*******************************
	 * Getters
	 *******************************/

	public String getStacktrace() {
		return stacktrace;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public String getFunction() {
		return function;
	}

	/*******************************
	 * Auxiliary methods **
	 *******************************/

	public Tree toTree() {
		Tree di = new Tree();
		di.setValue("stacktrace",	stacktrace);
		di.setValue("file",			file);
		di.setValue("line",			line);
		di.setValue("function",		function);
		return di;
	}

	public static DebugInfo fromStacktrace(String stacktrace) {
		DebugInfo di = new DebugInfo();
		di.stacktrace = stacktrace;
		return di;
	}

	/**
	 * A null array gives null, and an empty one gives a DebugInfo whose stacktrace is "(empty)".
	 * Otherwise file, line and function come from the first frame.
	 */
	public static DebugInfo fromStacktrace(StackTraceElement[] stacktrace) {
		DebugInfo di = null;
		if (stacktrace == null) {
			di = null;
		} else if (stacktrace.length == 0){
			di = DebugInfo.fromStacktrace("(empty)");
		} else { 
			StackTraceElement tip = stacktrace[0];
			String file = tip.getFileName();
			int line = tip.getLineNumber();
			String function = tip.getClassName() + "." + tip.getMethodName(); 
			di = new DebugInfo(file, line, function, stacktraceToString(stacktrace));
		}
		return di;
	}
	
	/**
	 * Slightly longer version of {@link #fromStacktrace(StackTraceElement[])} which
	 * marks in the trace where each cause's own trace begins; a cause whose trace does not begin
	 * there follows the trace with its own frames.
	 * 
	 * @param ex an exception to convert
	 */
	public static DebugInfo fromThrowable(Throwable ex) {
		// First retrieve header; an empty trace gives the "(empty)" stacktrace
		if (ex.getStackTrace().length == 0) return fromStacktrace(ex.getStackTrace());
		StackTraceElement tip = ex.getStackTrace()[0];
		String file = tip.getFileName();
		int line = tip.getLineNumber();
		String function = tip.getClassName() + "." + tip.getMethodName();
		
		// In-situ construction of stacktrace
		StringBuilder stacktrace = new StringBuilder();
		Throwable cause = ex.getCause();
		for (StackTraceElement ste : ex.getStackTrace()) {
			// Causes are matched in chain order only. A cause whose first frame never appears, as
			// when it was thrown in a deeper call, or whose trace is empty, is left with all later
			// causes to follow the trace.
			if (cause != null && cause.getStackTrace().length > 0) {
				// A cause's trace is assumed to start at a frame that also appears in the outer
				// trace. When the frame matches, a "--- caused by" marker is inserted and the next
				// cause in the chain is awaited.
				StackTraceElement causeTip = cause.getStackTrace()[0];
				if (ste.equals(causeTip)) {
					stacktrace.append(causedBy(cause));
					cause = cause.getCause();
				}
			}
			stacktrace.append(stacktraceElementToString(ste));
		}
		for (; cause != null; cause = cause.getCause()) {
			stacktrace.append(causedBy(cause));
			stacktrace.append(stacktraceToString(cause.getStackTrace()));
		}
		return new DebugInfo(file, line, function, stacktrace.toString());
	}

	private static String causedBy(Throwable cause) {
		return "--- caused by " + cause.getClass().getName() + " (" + cause.getMessage() + ")\n";
	}

	private static String stacktraceToString(StackTraceElement[] stacktrace) {
		if (stacktrace != null) {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement ste : stacktrace) {
				sb.append(stacktraceElementToString(ste));
			}
			return sb.toString();
		}
		return null;
	}

	private static String stacktraceElementToString(StackTraceElement ste) {
		String method = ste.getClassName() + "." + ste.getMethodName();
		// Each frame renders as "Class.method (File.java:42)" followed by a newline.
		String location = " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
		return method + location + "\n";
	}

	/*******************************
	 * Parcelable methods **
	 *******************************/

	public DebugInfo(Parcel src) {
		readFromParcel(src);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(stacktrace);
		dest.writeString(file);
		dest.writeInt(line);
		dest.writeString(function);
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them: stacktrace, file, line,
	 * function.
	 */
	public final void readFromParcel(Parcel src) {
		this.stacktrace = src.readString();
		this.file = src.readString();
		this.line = src.readInt();
		this.function = src.readString();
	}

	public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo>() {
		@Override
		public DebugInfo[] newArray(int size) {
			return new DebugInfo[size];
		}

		@Override
		public DebugInfo createFromParcel(Parcel source) {
			return new DebugInfo(source);
		}
	};

}
