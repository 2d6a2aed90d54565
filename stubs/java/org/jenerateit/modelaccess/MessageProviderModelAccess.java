package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host program's MessageProviderModelAccess: the base of a model access that the
 * host drives (init, open, load, close) and that keeps the messages of its loads.
 */
public abstract class MessageProviderModelAccess {

	public enum Severity { ERROR, WARNING, INFO }

	/**
	 * A message of a model access with its severity.
	 */
	public static class Message {
		public final Severity severity;
		public final String text;

		public Message(Severity severity, String text) {
			this.severity = severity;
			this.text = text;
		}

		@Override
		public String toString() {
			return severity + ": " + text;
		}
	}

	private final List<Message> messages = new ArrayList<Message>();

	public abstract void init(ModelAccessOptions options);

	public abstract Object open();

	public abstract boolean isOpen();

	public abstract void close();

	public abstract boolean isProgram();

	public abstract void selectElements(Collection<?> elements);

	public abstract String getName();

	public abstract String getDescription();

	protected abstract Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;

	/**
	 * The host loads a model input through this method.
	 */
	public Collection<?> load(InputStream input, ModelAccessOptions options) throws ModelAccessException {
		return loadElements(input, options);
	}

	public List<Message> getMessages() {
		return messages;
	}

	protected void addError(String message) {
		messages.add(new Message(Severity.ERROR, message));
	}

	protected void addWarning(String message) {
		messages.add(new Message(Severity.WARNING, message));
	}

	protected void addInfo(String message) {
		messages.add(new Message(Severity.INFO, message));
	}
}
