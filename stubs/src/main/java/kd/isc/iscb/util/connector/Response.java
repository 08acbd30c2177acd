// Stand-in for the platform: the outcome of saving one record (its id, what was done, or the error).
package kd.isc.iscb.util.connector;

public class Response {

	private final Object id;
	private final SaveDataType type;
	private final String errorMessage;

	public Response(Object id, SaveDataType type, String errorMessage) {
		this.id = id;
		this.type = type;
		this.errorMessage = errorMessage;
	}

	public Object getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return type + "(" + id + ")" + (errorMessage == null ? "" : ": " + errorMessage);
	}
}
